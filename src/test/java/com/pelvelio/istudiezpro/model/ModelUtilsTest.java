/*
 * Checks that turning a date into a TDay and back through getCalendarForTDay gives the same year,
 * month and day. It also checks that the week holding each TDay starts on the app's first weekday
 * and spans the seven days from that start.
 */
package com.pelvelio.istudiezpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvelio.istudiezpro.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The TDay and week maths every schedule screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class ModelUtilsTest {
	@Test
	public void tdayRoundTripsThroughTheCalendarAndWeeksStartOnTheFirstWeekday() {
		// Months are zero-based as in Calendar, so { 2024, 1, 29 } is the leap day and { 2024, 2,
		// 1 } the day after it.
		int[][] dates = { { 1970, 0, 1 }, { 2023, 11, 31 }, { 2024, 1, 29 }, { 2024, 2, 1 }, { 2026, 11, 16 } };
		for (int[] d : dates) {
			int tday = ModelUtils.getTDay(d[0], d[1], d[2]);
			GregorianCalendar cal = ModelUtils.getCalendarForTDay(tday);
			assertEquals(d[0], cal.get(Calendar.YEAR));
			assertEquals(d[1], cal.get(Calendar.MONTH));
			assertEquals(d[2], cal.get(Calendar.DAY_OF_MONTH));

			int first = ModelUtils.getFirstTDayForWeek(ModelUtils.getWeekFromTDay(tday));
			assertTrue(first <= tday && tday < first + 7);
			assertEquals(App.getFirstDayOfWeek(), ModelUtils.getCalendarForTDay(first).get(Calendar.DAY_OF_WEEK));
		}
	}
}
