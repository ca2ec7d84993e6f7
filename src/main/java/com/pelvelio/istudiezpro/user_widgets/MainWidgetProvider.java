/*
 * Keeps one shared MainWidgetData behind a static weak reference and builds each main widget's
 * RemoteViews from it. createWidgetDataIfNeeded makes the data when it is absent or has been
 * collected, and finalizeWidgetData lets it finalize and drops the reference. On each timer tick,
 * onTimerUpdate asks the data whether anything changed and redraws the widgets only then.
 * updateSingleWidget points the list at MainWidgetService, whose factory reads the same data
 * through getWidgetData, and fills the empty view from the data's placeholder strings.
 */
package com.pelvelio.istudiezpro.user_widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainWidgetProvider extends BaseWidgetProvider {

    /**
     * Weak, so the data can be collected; every reader must handle a null referent.
     */
    static WeakReference<MainWidgetData> sWidgetData;

    /**
     * Null before the first creation or after collection; the list factory then reports zero rows.
     */
    public static MainWidgetData getWidgetData() {
        return (sWidgetData != null ? sWidgetData.get() : null);
    }
    
    @Override
    protected void createWidgetDataIfNeeded() {
        // Covers both first use and a referent that was collected while the reference object
        // remained.
        if (sWidgetData == null || sWidgetData.get() == null) {
            sWidgetData = new WeakReference<MainWidgetData>(new MainWidgetData());
        }
    }
    
    @Override
    protected void finalizeWidgetData() {
        if (sWidgetData != null) {
            MainWidgetData data = sWidgetData.get();
            if (data != null) {
                data.onFinalize();
            }
            sWidgetData.clear();
        }
        sWidgetData = null;
    }
    
    @Override
    protected void onTimerUpdate(Context ctx, AppWidgetManager mgr, int[] wids) {
        // updateIfNeeded returns false right after a day rollover, and true when the section
        // indexes moved or a Now section exists, so a running event's time label is redrawn on
        // each tick.
        MainWidgetData wdata = (sWidgetData != null ? sWidgetData.get() : null);
        if (wdata != null) {
            //- update the objects
            if (wdata.updateIfNeeded()) {
                /*
                 the data tells us the content changed - update the widgets
                 */
                updateWidgets(ctx);
            }
        }
    }
    
    @Override
    protected void updateSingleWidget(Context ctx, AppWidgetManager amgr, int wid) {
        
        RemoteViews view = new RemoteViews(ctx.getPackageName(), R.layout.widget_main);
        updateWidgetBackground(ctx, view);
        updateWidgetRefreshUI(ctx, view);
        
        //- activate App on click
        WidgetTimerReceiver.configureActivateAppArea(ctx, wid, view, R.id.widget_container);

        //- header
    	int tclr = ctx.getResources().getColor(R.color.actionbar_background);
        AndroidUtils.setWidgetViewBackground(view, R.id.widget_header_bgr, tclr);
        // Formats today with the default locale as full weekday, short month and day of month, for
        // example "Monday, Mar 4" in English.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, LLL d");
        view.setTextViewText(R.id.widget_label_main_title, sdf.format(new Date()));
        
        Intent wintent = new Intent(ctx, MainWidgetService.class);
        // The widget ID travels to MainWidgetService, which hands the intent to the factory it
        // creates.
        wintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        view.setRemoteAdapter(R.id.widget_list, wintent);
        
        //- single item clicks (use PendingIntentTemplate/FillInIntent with RV items)
        Intent iclk_intent = new Intent(ctx, getClass());
        // Rows cannot carry their own pending intents; each row's fill-in intent from the factory
        // is merged into this template, which broadcasts to this provider with the item-click
        // action.
        iclk_intent.setAction("com.pelvelio.istudiezpro.user_widget.on_item_click");
        PendingIntent p_intent = PendingIntent.getBroadcast(ctx, 0, iclk_intent, 0);
        view.setPendingIntentTemplate(R.id.widget_list, p_intent);
        
        view.setEmptyView(R.id.widget_list, R.id.widget_placeholder);
        
        // Makes the host call the factory's getCount and getViewAt again so rows match the freshly
        // cached data.
        amgr.notifyAppWidgetViewDataChanged(wid, R.id.widget_list);
        
        MainWidgetData wdata = sWidgetData.get();
        if (wdata != null) {
            //- placeholder texts for the empty view
            view.setTextViewText(R.id.widget_label_plch_title, wdata.mPlchTitle);
            view.setTextViewText(R.id.widget_label_plch_descr, wdata.mPlchDescr);
        }
        
        amgr.updateAppWidget(wid, view);
    }
}
