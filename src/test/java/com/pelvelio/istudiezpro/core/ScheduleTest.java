/*
 * Checks schedule rules kept by the core: repeat rules on given days, a course's next class day,
 * and how one day's events are split into ranges at a given time. setUp starts a CoreTestHost and
 * commits a semester from MON to MON + 27 holding one course; every class a test builds goes under
 * that course. tearDown finishes the core after each test.
 */
package com.pelvelio.istudiezpro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Rules that only the core holds: repeat rules, the next class day, the ranges at a given time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleTest {
	static final int MON = Dates.tday(2026, 0, 5);
	/**
	 * Bits 1 and 3 set, 2 | 8 = 10; the rule tests below use this same one-bit-per-weekday layout.
	 */
	static final int MON_WED = (1 << 1) | (1 << 3);

	Entity course;

	@Before
	public void setUp() {
		CoreTestHost.start();
		Entity sem = Core.createNewObject(1, 0, 0);
		sem.setValue(Semester.START, MON, true);
		sem.setValue(Semester.END, MON + 27, true);
		sem.commit();
		course = Core.createNewObject(2, sem.handle(), 0);
		course.setValue(Course.NAME, "Algebra", false);
	}

	@After
	public void tearDown() {
		Core.finish();
	}

	/**
	 * Commits a class under the course that repeats on the given weekday bits from MON to MON +
	 * 60, between from and to given in seconds of the day, as in 9 * 3600.
	 */
	Occurrence weeklyClass(int weekdays, int from, int to) {
		Occurrence o = (Occurrence) Core.createNewObject(3, course.handle(), -1);
		o.setValue(Occurrence.START, MON, true);
		o.setValue(Occurrence.END, MON + 60, true);
		o.setValue(Occurrence.REPEAT_WEEKDAYS, weekdays, true);
		o.setValue(Occurrence.FROM, from, true);
		o.setValue(Occurrence.TO, to, true);
		o.commit();
		return o;
	}

	@Test
	public void nextClassDaySkipsACancelledInstance() {
		weeklyClass(MON_WED, 9 * 3600, 10 * 3600);
		// The MON instance is the first event of that day and is cancelled, so the next class day
		// from MON must be the Wednesday, MON + 2. From MON + 28, one day past the semester END of
		// MON + 27, null is expected even though the class's own END is MON + 60.
		DayEventData.cancel(Schedule.eventsForDays(MON, 1).get(0));
		assertEquals(MON + 2, (int) Schedule.nextClassDay((Course) course, MON));
		assertNull(Schedule.nextClassDay((Course) course, MON + 28));
	}

	@Test
	public void alternatingAndNumberedRulesGiveTheirDays() {
		// 62 sets bits 1 to 5, Monday through Friday in MON_WED's layout, so Saturday and Sunday
		// are not working days for the numbered rule below.
		ScheduleCalendar monToFri = new ScheduleCalendar(62, null);
		int none = ScheduleRule.NONE_START, end = ScheduleRule.NONE_END;
		// every 2 weeks on Tuesday, weeks starting on Monday
		ScheduleRule twoWeeks = new ScheduleRule(0, MON, MON + 100, ScheduleRule.WEEK, 2, 1 << 2, 2);
		assertTrue(twoWeeks.occursOn(MON + 1, monToFri, none, end));
		// MON + 8 is the Tuesday of the second week, which an every-2-weeks rule skips; MON + 15
		// is two weeks after MON + 1.
		assertFalse(twoWeeks.occursOn(MON + 8, monToFri, none, end));
		assertTrue(twoWeeks.occursOn(MON + 15, monToFri, none, end));
		// every 3 days
		ScheduleRule threeDays = new ScheduleRule(0, MON, MON + 100, ScheduleRule.DAY, 3, 0, 2);
		// MON + 6 is two steps of 3 days from MON; MON + 7 is not a whole number of steps away.
		assertTrue(threeDays.occursOn(MON + 6, monToFri, none, end));
		assertFalse(threeDays.occursOn(MON + 7, monToFri, none, end));
		// odd working days from the semester's start (Mon 1st, Wed 3rd, Fri 5th, next Tue 7th)
		ScheduleRule odd = new ScheduleRule(0, MON, MON + 100, ScheduleRule.ODD_WORKING, 1, 0, 2);
		assertTrue(odd.occursOn(MON + 2, monToFri, MON, MON + 27));
		// MON + 7 is the following Monday, the 6th working day and so even; MON + 5 is a Saturday,
		// outside monToFri, and does not count at all.
		assertFalse(odd.occursOn(MON + 7, monToFri, MON, MON + 27));
		assertTrue(odd.occursOn(MON + 8, monToFri, MON, MON + 27));
		assertFalse(odd.occursOn(MON + 5, monToFri, MON, MON + 27));
		// a single class meets on its day only
		ScheduleRule single = new ScheduleRule(1, MON + 3, MON + 3, ScheduleRule.WEEK, 1, 0x7f, 2);
		assertTrue(single.occursOn(MON + 3, monToFri, none, end));
		// Start and end are both MON + 3, so even with all seven weekday bits of 0x7f the same
		// weekday a week later is refused.
		assertFalse(single.occursOn(MON + 10, monToFri, none, end));
	}

	@Test
	public void rangesSplitTheDayIntoAllDayPastNowAndNext() {
		int today = Dates.today();
		for (int[] t : new int[][] { { 0, 8, 9 }, { 0, 10, 11 }, { 0, 12, 13 }, { 3, 9, 10 } }) {
			Entity o = Core.createNewObject(3, course.handle(), today);
			o.setValue(Occurrence.TYPE, t[0] == 0 ? Occurrence.TYPE_SINGLE : Occurrence.TYPE_SINGLE_ONLINE, true);
			o.setValue(Occurrence.FROM, t[1] * 3600, true);
			o.setValue(Occurrence.TO, t[2] * 3600, true);
			o.commit();
		}
		ArrayList<DayEvent> events = Schedule.eventsForDays(today, 1);
		int[] r = DayEventsList.ranges(events, today, today, 10 * 3600 + 1800);
		// events.get(2).start shows the order: the {3, 9, 10} row at index 0, then the 8, 10 and
		// 12 o'clock classes at 1 to 3. At 10:30 the array reads as (first index, count) pairs in
		// the test name's order: all-day, past, now, next.
		assertArrayEquals(new int[] { 0, 1, 1, 1, 2, 1, 3, 1 }, r);
		assertEquals(10 * 3600, events.get(2).start);
		// Index 2 ends at 11:00, and 11 * 3600 - (10 * 3600 + 1800) = 1800 s is shown as 30 min.
		// On another day, past and now come back as (-1, 0) and next spans indices 1 to 3.
		assertEquals("30 min", events.get(2).timeLeft(today, 10 * 3600 + 1800));
		// another day: no past or now
		assertArrayEquals(new int[] { 0, 1, -1, 0, -1, 0, 1, 3 }, DayEventsList.ranges(events, today, today + 1, 0));
	}

}
