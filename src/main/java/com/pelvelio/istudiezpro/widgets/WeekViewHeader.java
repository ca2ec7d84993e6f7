/*
 * Draws the header row for the week in mWeek: for each of the seven days from its first day, a
 * short weekday name with the day of month below it. Column starts use the same split as the event
 * grid, shifted by mTimeAreaWidth and widened by mEventsGap. setGlobalWeek swaps the week and
 * requests a redraw, while paints and weekday names are built once in init.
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
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WeekViewHeader extends View {

	TextPaint mWeekdayPaint;
	TextPaint mMonthdayPaint;
	String[] mWeekdays;
	Paint mSeparatorsPaint;
	/**
	 * Set to 0 in init, so the columns start at the left edge.
	 */
	int mTimeAreaWidth;
	int mEventsGap;
	int mSeparatorsWidth;
	int mWeek;

	public WeekViewHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WeekViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WeekViewHeader(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		// read other params
		Resources resources = context.getResources();
		mTimeAreaWidth = 0;
		mEventsGap = (int)resources.getDimension(R.dimen.weekview_events_gap);
		mSeparatorsWidth = (int)resources.getDimension(R.dimen.weekview_separator_width);

		// separators
		mSeparatorsPaint = new Paint();
		mSeparatorsPaint.setColor(resources.getColor(R.color.weekview_separator));
		mSeparatorsPaint.setStrokeWidth(mSeparatorsWidth);

		// weekday
		mWeekdayPaint = new TextPaint();
		mWeekdayPaint.setTextSize(resources.getDimension(R.dimen.weekview_weekday_text_size));
		mWeekdayPaint.setAntiAlias(true);
		mWeekdayPaint.setColor(AndroidUtils.getThemeColor(android.R.attr.textColorSecondary, context));

		// month day
		mMonthdayPaint = new TextPaint();
		mMonthdayPaint.setTextSize(resources.getDimension(R.dimen.weekview_monthday_text_size));
		mMonthdayPaint.setAntiAlias(true);
		mMonthdayPaint.setColor(AndroidUtils.getThemeColor(android.R.attr.textColorPrimary, context));

		// list of week days
		DateFormatSymbols calSymbols = new DateFormatSymbols();
		// The array is indexed by Calendar.DAY_OF_WEEK values (1 to 7), so the calendar field can
		// be used directly as the index below.
		mWeekdays = calSymbols.getShortWeekdays();
	}

	public void setGlobalWeek(int week) {
		mWeek = week;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// fixed values
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// draw week days: Mon, Tue, Wed...
		int BORDER = 10;
		int OFFSET = 2;
		float y = 0;
		int firstTDay = ModelUtils.getFirstTDayForWeek(mWeek);
		for (int i = 0; i < 7; ++i) {
			// calc abscissa
			int x = mTimeAreaWidth + ((w - mTimeAreaWidth + mEventsGap) * i) / 7;
			// firstTDay + i steps one day per column.
			GregorianCalendar theDate = ModelUtils.getCalendarForTDay(firstTDay + i);

			// draw week day short name
			y = mWeekdayPaint.getTextSize() + OFFSET;
			String weekDay = mWeekdays[theDate.get(Calendar.DAY_OF_WEEK)];
			canvas.drawText(weekDay, (float)x + BORDER, y, mWeekdayPaint);

			// draw month day
			Integer monthDay = theDate.get(Calendar.DAY_OF_MONTH);
			y += mMonthdayPaint.getTextSize() + OFFSET;
			canvas.drawText(monthDay.toString(), (float)x + BORDER, y, mMonthdayPaint);
		}
	}

}
