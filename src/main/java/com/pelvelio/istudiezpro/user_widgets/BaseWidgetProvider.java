/*
 * Shared behaviour for the app's widget providers. Timer ticks and bulk redraws go through
 * WidgetTimerReceiver, where each provider with widgets counts as a timer client. onUpdate makes
 * sure the subclass's data exists, then draws each widget ID. onReceive turns a tapped list row
 * into an action in the main activity. Subclasses fill the empty hooks for data creation,
 * finalization, timer updates and per-widget drawing.
 */
package com.pelvelio.istudiezpro.user_widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class BaseWidgetProvider extends AppWidgetProvider
{	
	final static String ACTION_ON_LIST_CLICK = "com.pelvelio.istudiezpro.user_widget.on_item_click";
	
	final static String ITEM_POSITION = "item_position";
	final static String ITEM_REP = "item_rep";
	
	public static void onStartup(Context context, Class... widgetsList) {
		WidgetTimerReceiver.initializeProviders(widgetsList, context);
	}
	
	public static void updateAllWidgets(Context context) {
		WidgetTimerReceiver.updateAllWidgets(context, false, null);
	}

	public static void updateWidgetsOfClass(Context context, Class widgetClass) {
		WidgetTimerReceiver.updateAllWidgets(context, false, widgetClass);
	}
	
	protected void updateWidgets(Context context) {
		updateWidgetsOfClass(context, getClass());
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// onEnabled fires for this provider's first widget and onDisabled after its last one is
		// removed, so the client count tracks providers with at least one widget.
		WidgetTimerReceiver.onAddTimerClient();
	}
	
	protected void createWidgetDataIfNeeded() { }
	
	protected void finalizeWidgetData() { }
	
	@Override
	public void onDisabled(Context context) {
		WidgetTimerReceiver.onRemoveTimerClient();
		super.onDisabled(context);
		// The data is finalized only after the timer client is removed, once no widget of this
		// provider remains.
		finalizeWidgetData();
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);

		String action = intent.getAction();
		if(action!=null && action.equals(ACTION_ON_LIST_CLICK)) {
			int position = intent.getIntExtra(ITEM_POSITION, -1);
			// -1 is the default for a missing position extra, so such broadcasts are ignored.
			if (position == -1) return;
			String itemRep = intent.getStringExtra(ITEM_REP);
			if(itemRep != null) {
				// Before KitKat a tap only brings the app to the front; from KitKat on, the item
				// representation goes to the main activity.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					MainActivity.bringAppToFront(context);
				} else
					MainActivity.processItemWithRep(context, itemRep);
			}
		}
	}
	
	protected void onTimerUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
		// A subclass might need to update its BaseWidgetData (if any) at the time of the timer update
	}
	
	protected void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int widgetId)	{ };
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
		super.onUpdate(context, appWidgetManager, widgetIds);
		// widgetIds may be null, so handle that case ourselves
		if (widgetIds != null) {									
			createWidgetDataIfNeeded();
			
			for(int appWidgetId : widgetIds) {
				updateSingleWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}
	
	protected void updateWidgetBackground(Context context, RemoteViews rv) {
		int bgrStyle = App.getSettings().widgetBackground();
		// Style 0 hides the full background and shows only the header bar. Style 1 paints the
		// light background and any other style the dark one, and both hide the header bar.
		if (bgrStyle == 0) {
			rv.setViewVisibility(R.id.widget_background, View.GONE);
			rv.setViewVisibility(R.id.widget_header_bgr, View.VISIBLE);
		} else {
			int widgetBgrColor = context.getResources().getColor(bgrStyle == 1 ? 
					R.color.widget_background_light : R.color.widget_background_dark);
			AndroidUtils.setWidgetViewBackground(rv, R.id.widget_background, widgetBgrColor);
			rv.setViewVisibility(R.id.widget_background, View.VISIBLE);
			rv.setViewVisibility(R.id.widget_header_bgr, View.GONE);
		}
		
		// Only style 1 gets on-light text, so style 0 and all other styles use on-dark text.
		int textColorForTheme = context.getResources().getColor(bgrStyle != 1 ? 
				R.color.widget_text_on_dark : R.color.widget_text_on_light);
		rv.setTextColor(R.id.widget_label_plch_title, textColorForTheme);
		rv.setTextColor(R.id.widget_label_plch_descr, textColorForTheme);
		rv.setTextColor(R.id.widget_label_main_title, textColorForTheme);
	}
	
	/**
	 * Makes a clickable area (R.id.widget_image_refresh) that updates the widget in real time
	 */
	protected void updateWidgetRefreshUI(Context context, RemoteViews rv) {
		// Special refresh intent
		Intent refreshIntent = new Intent(context, WidgetTimerReceiver.class);
		// The refresh tap is delivered to WidgetTimerReceiver, not to this provider.
		refreshIntent.setAction("com.pelvelio.istudiezpro.user_widget.on_refresh_click");
		PendingIntent piRefresh = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
		rv.setOnClickPendingIntent(R.id.widget_image_refresh, piRefresh);
		// Exactly one of the refresh icon and the progress indicator is visible; the indicator
		// shows while WidgetTimerReceiver reports an update in progress.
		rv.setViewVisibility(R.id.widget_image_refresh, WidgetTimerReceiver.isUpdating() ? View.GONE : View.VISIBLE);			
		rv.setViewVisibility(R.id.widget_progress_main, !WidgetTimerReceiver.isUpdating() ? View.GONE : View.VISIBLE);
	}
}
