/*
 * Hands the widget list host a new MainWidgetViewFactory, passing the intent that carries the
 * widget ID.
 */
package com.pelvelio.istudiezpro.user_widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.pelvelio.istudiezpro.App;

public class MainWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MainWidgetViewFactory(App.getAppContext(), intent);
    }
    
}
