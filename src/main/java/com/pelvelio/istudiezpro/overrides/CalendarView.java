/*
 * Shows a month calendar as a pager of 2412 month pages, one per month from January 1900 to
 * December 2100. All pages share one selected date: setDate and a tap on a day change it, and each
 * page reads it while drawing to highlight the chosen cell. The page index and the year/month pair
 * convert both ways by the same formula in pageForDate and MonthsAdapter. Colours and text sizes
 * are read once in init and reused by every page.
 */
package com.pelvelio.istudiezpro.overrides;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Month calendar: one page per month in a ViewPager (swipe changes the month), a weekday header
 * and six week rows on each page. A tap on a day selects it and reports it to the listener; the
 * draw delegate decorates the day cells.
 */
public class CalendarView extends FrameLayout {

	public interface OnDateChangeListener {
		void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth);
		// monthView is null while the pager has not laid out its pages yet
		void onMonthViewSelected(CalendarView view, AbstractMonthView monthView);
	}

	/**
	 * dayOfs counts from the day before the first of the month passed to
	 * onCalendarViewDrawStarted, i.e. it equals the day of that month.
	 */
	public interface DrawDelegate {
		int getDayTextVertiocalOffset();
		void onCalendarViewDrawStarted(Context context, Calendar firstDisplayedDate, int dayWidth, int dayHeight);
		void onCalendarViewAdjustDayText(int dayOfs, TextPaint dayPaint);
		void onCalendarViewDayDrawn(Canvas c, int dayOfs, RectF dayBounds);
	}

	/**
	 * One month page.
	 */
	public static abstract class AbstractMonthView extends View {
		public AbstractMonthView(Context context) {
			super(context);
		}

		public abstract Calendar getFirstDayOfMonth();
	}

	/**
	 * MIN_YEAR and MAX_YEAR bound the page range: (2100 - 1900 + 1) * 12 = 2412 pages, indexed
	 * from 0.
	 */
	static final int MIN_YEAR = 1900;
	static final int MAX_YEAR = 2100;

	ViewPager mPager;
	DrawDelegate mDrawDelegate;
	OnDateChangeListener mListener;
	/**
	 * This single selection is shared by every page; it is changed in place so that pages read the
	 * new value on their next draw.
	 */
	final Calendar mSelectedDate = Calendar.getInstance();
	int mFirstDayOfWeek;
	String[] mWeekdays;
	int mHeaderHeight;
	int mTouchSlop;
	int mTextColor;
	final TextPaint mDayPaint = new TextPaint();
	final TextPaint mWeekdayPaint = new TextPaint();
	final Paint mSelectionPaint = new Paint();

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// same value App.getFirstDayOfWeek() caches
		mFirstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		// indexed by Calendar.DAY_OF_WEEK (1 to 7)
		mWeekdays = new DateFormatSymbols().getShortWeekdays();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary,
				android.R.attr.textColorSecondary, android.R.attr.colorAccent });
		mTextColor = a.getColor(0, 0xFF000000);
		mWeekdayPaint.setColor(a.getColor(1, 0xFF808080));
		mSelectionPaint.setColor(a.getColor(2, 0xFF3F51B5));
		a.recycle();
		// The alpha must be set after setColor, because setColor also replaces the alpha with that
		// of the theme colour.
		mSelectionPaint.setAlpha(0x50);

		// sp holds the pixel size of one scaled pixel, so the text and header sizes follow the
		// user's font scale.
		float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
		mDayPaint.setAntiAlias(true);
		mDayPaint.setTextAlign(Paint.Align.CENTER);
		mDayPaint.setTextSize(16 * sp);
		mWeekdayPaint.setAntiAlias(true);
		mWeekdayPaint.setTextAlign(Paint.Align.CENTER);
		mWeekdayPaint.setTextSize(12 * sp);
		mHeaderHeight = (int)(28 * sp);

		mPager = new ViewPager(context);
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPager.setAdapter(new MonthsAdapter());
		// mSelectedDate starts at the current time, so the pager opens on the current month
		// without animation.
		mPager.setCurrentItem(pageForDate(mSelectedDate), false);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mListener != null)
					mListener.onMonthViewSelected(CalendarView.this, (AbstractMonthView)mPager.findViewWithTag(position));
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content: about square day cells under the header
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode != MeasureSpec.EXACTLY) {
			// With no exact height, this gives the header plus six rows of cells as tall as they
			// are wide: a width of 700 gives the header height plus 600.
			int height = mHeaderHeight + MeasureSpec.getSize(widthMeasureSpec) * 6 / 7;
			if (mode == MeasureSpec.AT_MOST)
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setDrawDelegate(DrawDelegate delegate) {
		mDrawDelegate = delegate;
		invalidateCalendarViews();
	}

	public void setOnDateChangeListener(OnDateChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Selects the day and shows its month. The listener is not told of the day.
	 */
	public void setDate(long millis) {
		mSelectedDate.setTimeInMillis(millis);
		// No animation is used, so a jump across many years does not scroll through the months
		// between.
		mPager.setCurrentItem(pageForDate(mSelectedDate), false);
		// Redraws all live pages because the highlight may move to a different cell or page.
		invalidateCalendarViews();
	}

	/**
	 * Redraws the month pages, e.g. after day info changed.
	 */
	public void invalidateCalendarViews() {
		// Only the pages the pager currently holds are its children; pages made later draw the
		// current state anyway.
		for (int i = 0; i < mPager.getChildCount(); i++)
			mPager.getChildAt(i).invalidate();
	}

	static int pageForDate(Calendar cal) {
		// For example, March 2024 gives (2024 - 1900) * 12 + 2 = 1490, since Calendar.MONTH counts
		// from 0.
		return (cal.get(Calendar.YEAR) - MIN_YEAR) * 12 + cal.get(Calendar.MONTH);
	}

	class MonthsAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return (MAX_YEAR - MIN_YEAR + 1) * 12;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// This reverses pageForDate: position 1490 gives year 1900 + 124 = 2024 and month 2,
			// which is March.
			MonthView view = new MonthView(getContext(), MIN_YEAR + position / 12, position % 12);
			view.setTag(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	class MonthView extends AbstractMonthView {
		final Calendar mFirstDay;
		final int mFirstColumn;
		final int mDaysInMonth;
		final RectF mCell = new RectF();
		float mDownX, mDownY;

		MonthView(Context context, int year, int month) {
			super(context);
			mFirstDay = new GregorianCalendar(year, month, 1);
			// This is the column of the 1st counted from the week start; the + 7 keeps the value
			// non-negative. Example: the 1st is a Wednesday (4) and the week starts on Monday (2),
			// so (4 - 2 + 7) % 7 = 2.
			mFirstColumn = (mFirstDay.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7;
			mDaysInMonth = mFirstDay.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		@Override
		public Calendar getFirstDayOfMonth() {
			return (Calendar)mFirstDay.clone();
		}

		int dayWidth() {
			return getWidth() / 7;
		}

		int dayHeight() {
			// Six rows always fit: the worst case is 31 days starting in column 6, which ends at
			// cell 36, in row 5.
			return (getHeight() - mHeaderHeight) / 6;
		}

		boolean isSelected(int day) {
			return mSelectedDate.get(Calendar.DAY_OF_MONTH) == day
					&& mSelectedDate.get(Calendar.MONTH) == mFirstDay.get(Calendar.MONTH)
					&& mSelectedDate.get(Calendar.YEAR) == mFirstDay.get(Calendar.YEAR);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int dayW = dayWidth();
			int dayH = dayHeight();
			// Nothing is drawn before layout gives the view a size.
			if (dayW <= 0 || dayH <= 0)
				return;

			// This baseline centres the text vertically in the header; ascent is negative, so it
			// goes below the midpoint.
			float y = (mHeaderHeight - mWeekdayPaint.ascent() - mWeekdayPaint.descent()) / 2;
			for (int col = 0; col < 7; col++)
				canvas.drawText(mWeekdays[(mFirstDayOfWeek - 1 + col) % 7 + 1], dayW * col + dayW / 2f, y, mWeekdayPaint);

			int textOffset = 0;
			if (mDrawDelegate != null) {
				mDrawDelegate.onCalendarViewDrawStarted(getContext(), mFirstDay, dayW, dayH);
				textOffset = mDrawDelegate.getDayTextVertiocalOffset();
			}
			for (int day = 1; day <= mDaysInMonth; day++) {
				int pos = mFirstColumn + day - 1;
				// Cell number pos maps to column pos % 7 and row pos / 7 below the header: pos 9
				// lands in column 2, row 1.
				mCell.set(dayW * (pos % 7), mHeaderHeight + dayH * (pos / 7), dayW * (pos % 7 + 1), mHeaderHeight + dayH * (pos / 7 + 1));
				if (isSelected(day))
					canvas.drawRect(mCell, mSelectionPaint);

				// The colour is reset for each day because the delegate may have changed it for
				// the day before.
				mDayPaint.setColor(mTextColor);
				if (mDrawDelegate != null)
					mDrawDelegate.onCalendarViewAdjustDayText(day, mDayPaint);
				// The baseline centres the number in the cell, then the delegate's offset moves it
				// vertically.
				float baseline = mCell.centerY() + textOffset - (mDayPaint.ascent() + mDayPaint.descent()) / 2;
				canvas.drawText(Integer.toString(day), mCell.centerX(), baseline, mDayPaint);
				// The delegate draws after the number, so its decorations appear over the text.
				if (mDrawDelegate != null)
					mDrawDelegate.onCalendarViewDayDrawn(canvas, day, mCell);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDownX = event.getX();
					mDownY = event.getY();
					// The down event must be consumed, or the matching up event would not arrive
					// here.
					return true;
				case MotionEvent.ACTION_UP:
					// Only a touch that moved less than the touch slop counts as a tap, so swipes
					// between months do not select a day.
					if (Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop)
						onTap(event.getX(), event.getY());
					return true;
			}
			return super.onTouchEvent(event);
		}

		void onTap(float x, float y) {
			int dayW = dayWidth();
			int dayH = dayHeight();
			if (dayW <= 0 || dayH <= 0 || y < mHeaderHeight)
				return;
			// Width / 7 truncates, so the spare pixels at the right edge are clamped into the last
			// column.
			int col = Math.min((int)x / dayW, 6);
			int row = (int)(y - mHeaderHeight) / dayH;
			// This reverses the cell mapping: with mFirstColumn 2, row 1 and column 3, day = 7 + 3
			// - 2 + 1 = 9.
			int day = row * 7 + col - mFirstColumn + 1;
			// cells before the first and after the last day are empty
			if (day < 1 || day > mDaysInMonth)
				return;

			int year = mFirstDay.get(Calendar.YEAR);
			int month = mFirstDay.get(Calendar.MONTH);
			// The time-of-day fields keep their earlier values; only the date changes.
			mSelectedDate.set(year, month, day);
			// Every page is redrawn so the old highlight, which may sit on a neighbouring page, is
			// cleared.
			invalidateCalendarViews();
			if (mListener != null)
				mListener.onSelectedDayChange(CalendarView.this, year, month, day);
		}
	}
}
