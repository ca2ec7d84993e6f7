/*
 * Provider for the assignments widget. It keeps one shared AssWidgetData behind a static weak
 * reference and builds each widget's RemoteViews: a header, an add button and a list fed by
 * AssWidgetService. It also handles the add broadcast. The timer asks the data whether its group
 * layout changed and redraws only this provider's widgets when it did.
 */
package com.pelvelio.istudiezpro.user_widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

import java.lang.ref.WeakReference;

public class AssWidgetProvider extends BaseWidgetProvider
{
    final static String ACTION_ADD_ASS = "com.pelvelio.istudiezpro.ass_widget.on_add";
	
	/**
	 * Weakly held, so the object may be gone; every reader checks for null, and
	 * createWidgetDataIfNeeded builds a new one.
	 */
	static WeakReference<AssWidgetData> sWidgetData;

	public static AssWidgetData getWidgetData() {
		return sWidgetData != null ? sWidgetData.get() : null;
	}

	@Override
	protected void createWidgetDataIfNeeded() {
		if (sWidgetData == null || sWidgetData.get() == null)
			sWidgetData = new WeakReference<AssWidgetData>(new AssWidgetData());
	}
	
	@Override
	protected void finalizeWidgetData()
	{
		// The data's listeners are removed before the reference is dropped, so a later onUpdate
		// starts with fresh data.
		if (sWidgetData != null) {
			AssWidgetData widgetData = sWidgetData.get();
			if (widgetData != null)
				widgetData.onFinalize();
			sWidgetData.clear();
		}
		sWidgetData = null;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class handles list row taps first. The add action then creates an assignment
		// dated today and hands it to the main activity.
		super.onReceive(context, intent);
		
		String action = intent.getAction();
		if(action!=null && action.equals(ACTION_ADD_ASS)) {
			int tDay = ModelUtils.getTDayForToday(); 
			AssignmentObject theItem = AssignmentObject.createAssignment(null, tDay);
			MainActivity.processItem(context, theItem);
		}
	}

	@Override
	protected void onTimerUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
		boolean bUpateWidget = false;
		AssWidgetData widgetData = sWidgetData != null ? sWidgetData.get() : null;
		if (widgetData != null)
			bUpateWidget = widgetData.updateIfNeeded();
		// Widgets are redrawn only when updateIfNeeded reports a changed group layout.
		if(bUpateWidget)
			updateWidgets(context);
	}

	@Override
	protected void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int widgetId)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ass);
		updateWidgetBackground(context, views);
		updateWidgetRefreshUI(context, views);
		
		AndroidUtils.setWidgetViewBackground(views, R.id.widget_header_bgr, context.getResources().getColor(R.color.actionbar_background));
		views.setTextViewText(R.id.widget_label_main_title, Global.getLocalizedString("Assignments"));

		WidgetTimerReceiver.configureActivateAppArea(context, widgetId, views, R.id.widget_container);
		
		// "Add" button
		Intent intentOnAdd = new Intent(context, getClass());
		// The add button broadcasts back to this provider, where onReceive recognises
		// ACTION_ADD_ASS.
		intentOnAdd.setAction(ACTION_ADD_ASS);
		intentOnAdd.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		PendingIntent piOnAdd = PendingIntent.getBroadcast(context, 0, intentOnAdd, 0);
		views.setOnClickPendingIntent(R.id.widget_image_add, piOnAdd);		
		
		// the list view
		Intent serviceIntent = new Intent(context, AssWidgetService.class);
		// Add the app widget ID to the intent extras. 
    	serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// List rows come from AssWidgetService's factory. The click template is merged with each
		// row's fill-in intent, which carries the row's position and item representation.
		views.setRemoteAdapter(R.id.widget_list, serviceIntent);
		// Click template for the list items
        Intent clickIntent = new Intent(context, getClass());
        clickIntent.setAction(ACTION_ON_LIST_CLICK);
        PendingIntent piOnClick = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
        views.setPendingIntentTemplate(R.id.widget_list, piOnClick);
		views.setEmptyView(R.id.widget_list, R.id.widget_placeholder);
		// Makes the factory re-read the count and rows, so the list follows the current caches.
		appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list);
		
		// On the onUpdate path the data was just created; the placeholder texts are set only while
		// it still exists.
		AssWidgetData wData = sWidgetData.get();
		if (wData != null) {
			views.setTextViewText(R.id.widget_label_plch_title, wData.mPlchTitle);
			views.setTextViewText(R.id.widget_label_plch_descr, App.getSettings().phraseAssignments());
		}
		appWidgetManager.updateAppWidget(widgetId, views);
	}
}
