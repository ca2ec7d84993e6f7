/*
 * Draws the grid lines and events of one week for a WeekView. The separators are drawn here, while
 * event layout is done by Global.weekViewContainerDoRender, which calls back renderEvent for each
 * event box while mCanvas holds the current canvas. With a null canvas the same call only lays
 * out, and the returned row count is turned into a pixel height for measuring. getEventAtPosition
 * asks the same container which event lies under a point.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.bridge.SingleEventInfo;
import com.pelvelio.istudiezpro.model.ModelUtils;

public class WeekViewRenderer {

	Paint mSeparatorsPaint;
	Paint mEventBgrPaint;
	TextPaint mTitlePaint;
	TextPaint mMsgPaint;
	int mEventsGap;
	int mSeparatorsWidth;
	int mExamMarkerColor;
	int mExamMarkerWidth;
	int mAllDayEventHeight;
	/**
	 * Non-null only for the duration of drawEvents, so renderEvent callbacks draw onto the canvas
	 * passed in; it is cleared in a finally block.
	 */
	Canvas mCanvas;
	final ObjectProxy mContainer;
	final int mWeek;
	/**
	 * True when today falls within the seven days that start at the week's first day.
	 */
	final boolean mIsToday;

	public WeekViewRenderer(Context context, int week, ObjectProxy container) {
		mSeparatorsPaint = new Paint();
		mEventBgrPaint = new Paint();
		mTitlePaint = new TextPaint();
		mMsgPaint = new TextPaint();
		mWeek = week;
		int today = ModelUtils.getTDayForToday();
		int thisWeek = ModelUtils.getFirstTDayForWeek(mWeek);
		// With a first day of 100, today 103 gives 103 < 107, so true; today 107 gives false;
		// today 99 skips to false.
		if (thisWeek <= today) {
			thisWeek += 7;
			mIsToday = today < thisWeek;
		}
		else {
			mIsToday = false;
		}
		mContainer = container;

		// read other params
		Resources resources = context.getResources();
		mTitlePaint.setTextSize(resources.getDimension(R.dimen.weekview_event_header_text_size));
		mTitlePaint.setAntiAlias(true);
		mMsgPaint.setTextSize(resources.getDimension(R.dimen.weekview_event_body_text_size));
		mMsgPaint.setAntiAlias(true);
		mExamMarkerWidth = (int)resources.getDimension(R.dimen.weekview_exam_marker_width);
		mExamMarkerColor = resources.getColor(R.color.weekview_exam_marker_color);
		mEventsGap = (int)resources.getDimension(R.dimen.weekview_events_gap);
		mSeparatorsWidth = (int)resources.getDimension(R.dimen.weekview_separator_width);
		mAllDayEventHeight = (int)resources.getDimension(R.dimen.weekview_allday_event_height);

		// separators
		mSeparatorsPaint.setColor(resources.getColor(R.color.weekview_separator));
		mSeparatorsPaint.setStrokeWidth(mSeparatorsWidth);
	}

	public SingleEventInfo getEventAtPosition(Point pos, boolean isAllDay) {
		return (SingleEventInfo)Global.findWeekViewEvent(mContainer.ptr(), pos.x, pos.y, isAllDay);
	}

	public int drawEvents(Canvas canvas, WeekView view, boolean isAllDay) {
		int result;
		mCanvas = canvas;
		int w, h;
		// With no view, as in WeekView's measuring call, a nominal 300x50 area is used.
		if (view != null) {
			w = view.getMeasuredWidth();
			h = view.getMeasuredHeight();
		} else {
			w = 300;
			h = 50;
		}

		// The timed branch draws without checking the canvas, so a null canvas is only passed in
		// all-day mode, as WeekView.onMeasure does.
		if (!isAllDay) {
			// draw horizontal separators (time marks only)
			int [] hours = Global.getWeekviewHours();
			int minHour = hours[0];
			int maxHour = hours[1]; 
			int hoursCovered = maxHour - minHour;
			if (hoursCovered < 1)
				hoursCovered = 1;
			int deltaH = h / hoursCovered;
			for (int i = 1; i < hoursCovered; ++i) {
				// Lines start at i=1, leaving the top and bottom edges bare; h=1200 over 8 hours
				// puts them at 150, 300 and so on up to 1050.
				float y = h * i / hoursCovered;
				canvas.drawLine(0, y, w, y, mSeparatorsPaint);
			}
		} else if (canvas != null && h > mSeparatorsWidth + 1){
			canvas.drawLine(0, h-mSeparatorsWidth, w, h-mSeparatorsWidth, mSeparatorsPaint);
		}

		// draw the events
		try {
			// Passing null instead of this when there is no canvas keeps renderEvent callbacks out
			// of the layout-only pass.
			result = Global.weekViewContainerDoRender(mContainer.ptr(), canvas == null ? null : this, w, h, 0, h,
				mEventsGap, isAllDay ? mAllDayEventHeight : 0);
		} finally {
			mCanvas = null;
		}
		// gaps
		if (result >= 0) {
			result = result * (mAllDayEventHeight + mEventsGap);
		}
		return result;
	}

	/**
	 * Callback for one event box; it does nothing outside drawEvents (mCanvas null) or for a
	 * zero-size box.
	 */
	public void renderEvent(int x, int y, int w, int h, int bgr, int bgrLight, int headerTxColor, String text1, String text2, boolean isExam) {

		// WARNING: this will call back from native code!

		if (h == 0 || w == 0)
			return;

		if (mCanvas == null)
			return;

		// fill background
		Rect bgrRect = new Rect(x, y, x + w, y + h);
		mEventBgrPaint.setStyle(Paint.Style.FILL);
		mEventBgrPaint.setColor(bgr);
		mCanvas.drawRect(bgrRect, mEventBgrPaint);
		
		// draw border
		if (!App.isDarkTheme()) {
			mEventBgrPaint.setStyle(Paint.Style.STROKE);
			mEventBgrPaint.setColor(bgrLight);
			mCanvas.drawRect(bgrRect, mEventBgrPaint);
		}

		// exam marker
		if (isExam) {
			Rect examRect = new Rect(x, y, x + mExamMarkerWidth, y + h);
			mEventBgrPaint.setStyle(Paint.Style.FILL);
			mEventBgrPaint.setColor(mExamMarkerColor);
			mCanvas.drawRect(examRect, mEventBgrPaint);
		}

		// margin due to exam marker
		if (isExam) {
			// Text starts after the exam strip, so the strip is never covered.
			x += mExamMarkerWidth;
			w -= mExamMarkerWidth;
		}

		// subtract margin
		x += 2;
		y += 2;

		// draw header
		if (text1 != null && text1.length() > 0 && h > mTitlePaint.getTextSize() + mMsgPaint.getTextSize() + 4) {
			mTitlePaint.setColor(headerTxColor);
			CharSequence ell = TextUtils.ellipsize(text1, mTitlePaint, w - 4, TextUtils.TruncateAt.END);
			mCanvas.drawText(ell, 0, ell.length(), x, y + mTitlePaint.getTextSize(), mTitlePaint);
			y += mTitlePaint.getTextSize() + 4;
		}

		// draw text
		if (text2 != null && text2.length() > 0) {
			w -= 4;
			// The body wraps to the inset width and is clipped to the event rectangle, so extra
			// lines don't spill into neighbouring events.
			StaticLayout textLayout = new StaticLayout(text2, mMsgPaint, w, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
			mCanvas.save();
			mCanvas.clipRect(bgrRect);
			mCanvas.translate(x, y + 2);
			textLayout.draw(mCanvas);
			mCanvas.restore();
		}
	}

}
