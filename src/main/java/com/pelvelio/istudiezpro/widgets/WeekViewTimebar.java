/*
 * Draws the time column beside the week grid: hour labels aligned with the renderer's separators,
 * a "position / total" label in the header area, and a vertical separator on the right edge.
 * adjustLabels copies the grid's scroll offset and the measured heights of the week view and
 * all-day strip, so it must run after those are measured and whenever scrolling changes. setWeek
 * stores position info without requesting a redraw.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.WeekPagerAdapter;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;

import java.text.DateFormat;
import java.util.Date;

public class WeekViewTimebar extends View {

	TextPaint mTimePaint;
	Paint mSeparatorsPaint;
	int mHeaderHeight;
	int mContentHeight;
	int mAllDayHeight;
	int mSeparatorsWidth;
	/**
	 * Vertical scroll of the grid; labels move up by this amount to follow the content.
	 */
	int mScrollPos;
	int mTimeMarkerR;
	/**
	 * Two numbers shown as "first / second" in the header; null until setWeek is called.
	 */
	int [] mPosInfo;

	public WeekViewTimebar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WeekViewTimebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WeekViewTimebar(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		
		mTimePaint = new TextPaint();
		mSeparatorsPaint = new Paint();
		Resources resources = context.getResources();
		mSeparatorsWidth = (int)resources.getDimension(R.dimen.weekview_separator_width);
		mHeaderHeight = (int)resources.getDimension(R.dimen.weekview_header_height);
		mTimeMarkerR = (int)resources.getDimension(R.dimen.weekview_timemarker_radius);
		mTimePaint.setTextSize(resources.getDimension(R.dimen.weekview_time_text_size));
		mTimePaint.setAntiAlias(true);
		mTimePaint.setTextAlign(Paint.Align.RIGHT);
		mTimePaint.setColor(AndroidUtils.getThemeColor(android.R.attr.textColorSecondary, context));
		mSeparatorsPaint.setColor(resources.getColor(R.color.weekview_separator));
		mSeparatorsPaint.setStrokeWidth(mSeparatorsWidth);
	}
	
	public void adjustLabels(WeekPagerAdapter.ViewHolder viewHolder) {
		mScrollPos = viewHolder.scrollView.getScrollY();
		mContentHeight = viewHolder.weekView.getMeasuredHeight();
		mAllDayHeight = viewHolder.weekViewAllday.getMeasuredHeight();
		invalidate();
	}
	
	public void setWeek(int weekIndex) {
		mPosInfo = ModelUtils.calcWeekPositionInfo(weekIndex);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			return;
		}
		
		// fixed
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// get number of hours to cover
		int [] hours = Global.getWeekviewHours();
		int minHour = hours[0];
		int maxHour = hours[1]; 
		int hoursCovered = maxHour - minHour;
		if (hoursCovered < 1)
			hoursCovered = 1;

		// labels
		canvas.save();
		// Clipping below the header and all-day strip stops scrolled labels from drawing over
		// them.
		canvas.clipRect(0, mHeaderHeight + mAllDayHeight, w, h);
		try {
			int y = mHeaderHeight + mAllDayHeight - mScrollPos;
			DateFormat sdf = FormatUtils.getTimeFormat();
			for (int i = 1; i < hoursCovered; ++i) {
				int clock = minHour + i;
				// Uses the renderer's i/hoursCovered split, so label i lines up with separator i;
				// content 1200, 8 hours, top 64 and scroll 300 put label 1 at 150+64-300 = -86,
				// which is clipped.
				long x = mContentHeight * i / hoursCovered;
				x += y;
				// Only the hour and minute of the date matter to the time format; the baseline
				// sits half a text size below the line, and the text ends 2px plus the marker
				// radius from the right edge.
				canvas.drawText(sdf.format(new Date(70, 1, 1, clock, 0)), w - 2 - mTimeMarkerR, x + mTimePaint.getTextSize() * 0.5f - 2, mTimePaint);
			}
		} finally {
			canvas.restore();
		}
		
		if (mPosInfo != null)
			canvas.drawText(Integer.valueOf(mPosInfo[0]).toString() + " / " + Integer.valueOf(mPosInfo[1]).toString(),
				w - 2 - mTimeMarkerR, (mHeaderHeight + mTimePaint.getTextSize()) * 0.5f, mTimePaint);

		// draw separators
		canvas.drawLine(w - mSeparatorsWidth, 0, w - mSeparatorsWidth, h, mSeparatorsPaint);
	}

}
