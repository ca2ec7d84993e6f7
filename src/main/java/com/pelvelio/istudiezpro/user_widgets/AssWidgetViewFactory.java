/*
 * Supplies the rows of the assignments widget list without holding any list data itself. The count
 * and every row are read on demand from the shared AssWidgetData, so onDataSetChanged has nothing
 * to reload. Each row position is first shifted past the completed group. It is then compared with
 * the cached group starts to decide whether a header goes above the row.
 */
package com.pelvelio.istudiezpro.user_widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class AssWidgetViewFactory implements RemoteViewsService.RemoteViewsFactory
{
	Context mContext;
	int mWidgetID;

	AssWidgetViewFactory(Context context, Intent intent) {
		mContext = context;
		// Falls back to INVALID_APPWIDGET_ID when the intent carries no widget ID; rows do not
		// depend on this value.
		mWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() { }

	@Override
	public void onDataSetChanged() {
		// this is triggered by calling
		// AppWidgetManager.notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId);
		// to invalidate data for a collection-based view for the specified widgets
	}

	@Override
	public int getCount() {
		// Zero rows once the shared data is released, which lets the widget's empty view show.
		int result = 0;
		AssWidgetData widgetData = AssWidgetProvider.getWidgetData();
		if (widgetData != null)
			result = widgetData.mCachedCount;
		return result;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_listitem_ass);
		AssWidgetData data = AssWidgetProvider.getWidgetData();
		if (data == null)
			return rv;
		// From here on, position is a container index, in the same space as mOverIdx, mTodayIdx
		// and mNextIdx.
		position = data.getCorrectedIndex(position);

		int color;
		int bgrStyle = App.getSettings().widgetBackground();
		// Style 1 takes the on-light text colour; any other style takes the on-dark one.
		if (bgrStyle == 1)
			color = App.getAppResources().getColor(R.color.widget_text_on_light);
		else
			color = App.getAppResources().getColor(R.color.widget_text_on_dark);
		
		String headerTitle = null;
		
		// A header appears only on a group's first row; for example, with group starts 3 and 5,
		// container index 5 gets the Today header.
		if (position == data.mOverIdx)
			headerTitle = "Overdue";
		else if (position == data.mTodayIdx)
			headerTitle = "Today";
		else if (position == data.mNextIdx)
			headerTitle = App.getSettings().assignmentsNextHeaderString();
		
		if (headerTitle != null) {
			rv.setTextViewText(R.id.widget_label_header, Global.getLocalizedString(headerTitle));
			rv.setViewVisibility(R.id.widget_label_header, View.VISIBLE);
			rv.setTextColor(R.id.widget_label_header, color);

		} else
			rv.setViewVisibility(R.id.widget_label_header, View.GONE);
		
		AssignmentObject theItem = data.getItemAtIndex(position);
		if(theItem != null) {
			rv.setViewVisibility(R.id.widget_bgr_spacer, bgrStyle != 0 ? View.VISIBLE : View.GONE);
			
			rv.setTextViewText(R.id.widget_label_course, theItem.getCourseName());
			rv.setTextViewText(R.id.widget_label_title, theItem.getDisplayTitle());
			rv.setTextViewText(R.id.widget_label_details, theItem.getDescription());
			rv.setTextColor(R.id.widget_label_start, color);
			
			String priorityText = null;
			// The value under key 10304 shows as "!" for 1, "!!" for 2 and nothing otherwise.
			Integer prioVal = (Integer)theItem.getValueNamed(10304);
			switch (prioVal) {
			case 1:
				priorityText = "!";
				break;
			case 2:
				priorityText = "!!";
				break;
			default:
				break;
			}
			rv.setTextViewText(R.id.widget_label_priority, priorityText);
			rv.setTextColor(R.id.widget_label_priority, color);
			
			String timeText;
			Integer dueDate = (Integer)theItem.getValueNamed(10303);
			// No due value shows "Someday"; otherwise the day value is turned into a calendar date
			// in the user's locale date format.
			if (dueDate == null)
				timeText = Global.getLocalizedString("Someday");
			else {
				timeText = DateFormat.getDateFormat(App.getAppContext())
						.format(ModelUtils.getCalendarForTDay(dueDate).getTime());
			}
			rv.setTextViewText(R.id.widget_label_time, timeText);
			rv.setTextColor(R.id.widget_label_time, color);

			int courseColor = theItem.getCourseColor();
			// A course colour of 0 counts as unset and is replaced by a fixed fallback colour.
			if(courseColor != 0) {
				AndroidUtils.setWidgetViewBackground(rv, R.id.widget_container_item, courseColor);
			} else
				AndroidUtils.setWidgetViewBackground(rv, R.id.widget_container_item, 0xff8899aa);
			
			Intent fillIn = new Intent();
			// BaseWidgetProvider.onReceive reads these extras on a tap; the position is the
			// corrected container index.
			fillIn.putExtra(BaseWidgetProvider.ITEM_POSITION, position);
			fillIn.putExtra(BaseWidgetProvider.ITEM_REP, theItem.serialRepresentation());
			rv.setOnClickFillInIntent(R.id.widget_container_item, fillIn);
		}
		return rv;
	}
	
	@Override
	public RemoteViews getLoadingView() { return null; }

	@Override
	public int getViewTypeCount() { return 1; }
	
	@Override
	public long getItemId(int position) {
		// Row IDs are plain positions, which is why hasStableIds returns false.
		return position;
	}

	@Override
	public boolean hasStableIds() { return false; }

	@Override
	public void onDestroy() { }
}
