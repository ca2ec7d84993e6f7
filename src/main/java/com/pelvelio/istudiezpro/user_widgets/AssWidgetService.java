/*
 * Gives each assignments widget list an AssWidgetViewFactory bound to the app context and the
 * requesting intent.
 */
package com.pelvelio.istudiezpro.user_widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.pelvelio.istudiezpro.App;

public class AssWidgetService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new AssWidgetViewFactory(App.getAppContext(), intent);
	}
}
