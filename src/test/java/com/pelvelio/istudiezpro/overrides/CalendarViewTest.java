/*
 * Exercises CalendarView inside a Robolectric activity: showCalendar lays the view out at a fixed
 * pixel size and idles the main looper so its month pages exist, and tap sends a down and up pair
 * at given coordinates. One test checks which date a tap reports to the date-change listener. The
 * other draws one month page and records what the draw delegate receives. restoreLocale undoes,
 * after each test, the default locale that test set.
 */
package com.pelvelio.istudiezpro.overrides;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarViewTest {

	/**
	 * Captured when the test instance is built, before a test changes the default locale.
	 */
	final Locale mLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(mLocale);
	}

	static void tap(View v, float x, float y) {
		// Down at time 0 and up at time 10 at the same point, so the view sees a tap rather than a
		// drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	static CalendarView showCalendar(long date) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarView view = new CalendarView(activity);
		view.setDate(date);
		// cells of 40x40 px under the 28 px weekday header (mdpi)
		activity.setContentView(view, new ViewGroup.LayoutParams(280, 268));
		// Runs posted layout work so the child pages exist before the test touches them.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void tapOnDayCellReportsThatDay() {
		// Monday first: 1 May 2024 (a Wednesday) sits in the third column of the first row
		Locale.setDefault(Locale.UK);
		CalendarView view = showCalendar(new GregorianCalendar(2024, 4, 2).getTimeInMillis());
		final List<int[]> reported = new ArrayList<>();
		view.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView v, int year, int month, int dayOfMonth) {
				reported.add(new int[] { year, month, dayOfMonth });
			}

			@Override
			public void onMonthViewSelected(CalendarView v, CalendarView.AbstractMonthView monthView) {
			}
		});

		// Column 20 / 40 = 0 and row (48 - 28) / 40 = 0 give the Monday before 1 May, so no day is
		// reported.
		tap(view, 20, 48);		// Monday before the 1st: empty
		assertEquals(0, reported.size());
		// Column 100 / 40 = 2 and row (128 - 28) / 40 = 2.5 give the third row, whose Wednesday is
		// 1 + 14 = 15 May.
		tap(view, 100, 128);	// third row, Wednesday
		assertEquals(1, reported.size());
		assertEquals(2024, reported.get(0)[0]);
		assertEquals(4, reported.get(0)[1]);
		assertEquals(15, reported.get(0)[2]);
	}

	@Test
	public void delegateGetsShownMonthAndDayOfMonthOffsets() {
		// CalendarDrawDelegate adds dayOfs to the tday of the day before the month's first
		CalendarView view = showCalendar(new GregorianCalendar(2024, 1, 10).getTimeInMillis());
		final List<Integer> dayOfs = new ArrayList<>();
		final Calendar[] first = new Calendar[1];
		view.setDrawDelegate(new CalendarView.DrawDelegate() {
			public int getDayTextVertiocalOffset() {
				return 0;
			}

			public void onCalendarViewDrawStarted(Context context, Calendar firstDisplayedDate, int dayWidth, int dayHeight) {
				first[0] = firstDisplayedDate;
			}

			public void onCalendarViewAdjustDayText(int ofs, TextPaint dayPaint) {
			}

			public void onCalendarViewDayDrawn(Canvas c, int ofs, RectF dayBounds) {
				dayOfs.add(ofs);
			}
		});
		// The first child holds the pages, each tagged with pageForDate of its month, so this
		// finds the page for February 2024.
		View page = ((ViewGroup)view.getChildAt(0)).findViewWithTag(CalendarView.pageForDate(new GregorianCalendar(2024, 1, 1)));
		page.draw(new Canvas(Bitmap.createBitmap(280, 268, Bitmap.Config.ARGB_8888)));

		assertEquals(2024, first[0].get(Calendar.YEAR));
		assertEquals(1, first[0].get(Calendar.MONTH));
		// February 2024 has 29 days, so the delegate gets one call per day with offsets 1 to 29.
		assertEquals(29, dayOfs.size());
		assertEquals(1, (int)dayOfs.get(0));
		assertEquals(29, (int)dayOfs.get(28));
	}
}
