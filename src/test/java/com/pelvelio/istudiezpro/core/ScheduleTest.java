package com.pelvelio.istudiezpro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The schedule as the glue of the day-event, week-view and reminder natives calls it (the
 * containers are the objects behind createDayEventsContainer / createWeekViewContainer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleTest {
	static final int MON = Dates.tday(2026, 0, 5);
	static final int MON_WED = (1 << 1) | (1 << 3);

	CoreTestHost host;
	Entity course;

	@Before
	public void setUp() {
		host = CoreTestHost.start();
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

	int countOn(int day) {
		DayEventsList list = new DayEventsList();
		list.setTDay(day);
		return list.count();
	}

	@Test
	public void weeklyClassShowsOnItsWeekdaysWithinTheSemester() {
		weeklyClass(MON_WED, 9 * 3600, 10 * 3600);
		assertEquals(1, countOn(MON));
		assertEquals(0, countOn(MON + 1));
		assertEquals(1, countOn(MON + 2));
		assertEquals(1, countOn(MON + 21));
		assertEquals(MON + 2, (int) Schedule.nextClassDay((Course) course, MON + 1));
		// the class runs past the semester's end: not after it
		assertEquals(0, countOn(MON + 28));
		assertEquals(0, countOn(MON - 5));
	}

	@Test
	public void alternatingAndNumberedRulesGiveTheirDays() {
		ScheduleCalendar monToFri = new ScheduleCalendar(62, null);
		int none = ScheduleRule.NONE_START, end = ScheduleRule.NONE_END;
		// every 2 weeks on Tuesday, weeks starting on Monday
		ScheduleRule twoWeeks = new ScheduleRule(0, MON, MON + 100, ScheduleRule.WEEK, 2, 1 << 2, 2);
		assertTrue(twoWeeks.occursOn(MON + 1, monToFri, none, end));
		assertFalse(twoWeeks.occursOn(MON + 8, monToFri, none, end));
		assertTrue(twoWeeks.occursOn(MON + 15, monToFri, none, end));
		// every 3 days
		ScheduleRule threeDays = new ScheduleRule(0, MON, MON + 100, ScheduleRule.DAY, 3, 0, 2);
		assertTrue(threeDays.occursOn(MON + 6, monToFri, none, end));
		assertFalse(threeDays.occursOn(MON + 7, monToFri, none, end));
		// odd working days from the semester's start (Mon 1st, Wed 3rd, Fri 5th, next Tue 7th)
		ScheduleRule odd = new ScheduleRule(0, MON, MON + 100, ScheduleRule.ODD_WORKING, 1, 0, 2);
		assertTrue(odd.occursOn(MON + 2, monToFri, MON, MON + 27));
		assertFalse(odd.occursOn(MON + 7, monToFri, MON, MON + 27));
		assertTrue(odd.occursOn(MON + 8, monToFri, MON, MON + 27));
		assertFalse(odd.occursOn(MON + 5, monToFri, MON, MON + 27));
		// a single class meets on its day only
		ScheduleRule single = new ScheduleRule(1, MON + 3, MON + 3, ScheduleRule.WEEK, 1, 0x7f, 2);
		assertTrue(single.occursOn(MON + 3, monToFri, none, end));
		assertFalse(single.occursOn(MON + 10, monToFri, none, end));
	}

	@Test
	public void holidayBlocksTheDayAndWithSetting122ShiftsTheSchedule() {
		Occurrence monday = weeklyClass(1 << 1, 9 * 3600, 10 * 3600);
		Occurrence tuesday = weeklyClass(1 << 2, 11 * 3600, 12 * 3600);
		Entity holiday = Core.createNewObject(8, MON + 7, 0);
		holiday.commit();

		assertEquals(0, countOn(MON + 7));
		assertSame(tuesday, Schedule.eventsForDays(MON + 8, 1).get(0).occurrence);

		Settings.set(122, true);
		assertEquals(0, countOn(MON + 7));
		// Tuesday plays the lost Monday, Wednesday the Tuesday
		assertSame(monday, Schedule.eventsForDays(MON + 8, 1).get(0).occurrence);
		assertSame(tuesday, Schedule.eventsForDays(MON + 9, 1).get(0).occurrence);
		assertTrue(Schedule.dayMarks(MON + 7).isHoliday);
		assertEquals("vacation", Schedule.placeholderStrings(MON + 7)[2]);
	}

	@Test
	public void examAppearsOnItsDayAndMarksIt() {
		Entity exam = Core.createNewObject(4, course.handle(), MON + 3);
		exam.commit();
		ArrayList<DayEvent> events = Schedule.eventsForDays(MON + 3, 1);
		assertEquals(1, events.size());
		assertSame(exam, events.get(0).exam);
		assertSame(events.get(0), Schedule.eventForExam((Exam) exam));
		assertEquals("Algebra", events.get(0).value(DayEvent.TITLE));
		Schedule.DayMarks marks = Schedule.dayMarks(MON + 3);
		assertTrue(marks.hasExams);
		assertEquals(1, marks.colors.length);
		assertFalse(Schedule.dayMarks(MON + 4).hasExams);
	}

	@Test
	public void notesAreKeptPerInstance() {
		weeklyClass(MON_WED, 9 * 3600, 10 * 3600);
		DayEvent monday = Schedule.eventsForDays(MON, 1).get(0);
		monday.setValue(DayEvent.NOTES, "Bring the calculator");
		String rep = monday.serialRepresentation();

		host.reopen();
		assertEquals("Bring the calculator", Schedule.eventForRep(rep).value(DayEvent.NOTES));
		assertNull(Schedule.eventsForDays(MON + 2, 1).get(0).value(DayEvent.NOTES));
	}

	@Test
	public void cancelledInstanceDisappearsAndConvertedOneBecomesAnExam() {
		weeklyClass(MON_WED, 9 * 3600, 10 * 3600);
		DayEventsList monday = new DayEventsList();
		monday.setTDay(MON);
		DayEventData.cancel(monday.at(0));
		Core.periodicTask();
		assertEquals(0, monday.count());
		assertEquals(1, countOn(MON + 7));

		final boolean[] done = new boolean[1];
		Schedule.convertToExam(Schedule.eventsForDays(MON + 2, 1).get(0), ok -> done[0] = ok);
		assertTrue(done[0]);
		ArrayList<DayEvent> wednesday = Schedule.eventsForDays(MON + 2, 1);
		assertEquals(1, wednesday.size());
		assertNotNull(wednesday.get(0).exam);
		assertEquals(9 * 3600, wednesday.get(0).start);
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
		assertArrayEquals(new int[] { 0, 1, 1, 1, 2, 1, 3, 1 }, r);
		assertEquals(10 * 3600, events.get(2).start);
		assertEquals("30 min", events.get(2).timeLeft(today, 10 * 3600 + 1800));
		// another day: no past or now
		assertArrayEquals(new int[] { 0, 1, -1, 0, -1, 0, 1, 3 }, DayEventsList.ranges(events, today, today + 1, 0));
	}

	@Test
	public void overlappingClassesAreLaidOutSideBySideAndFoundUnderAPoint() {
		weeklyClass(1 << 1, 9 * 3600, 11 * 3600);
		weeklyClass(1 << 1, 10 * 3600, 12 * 3600);
		WeekViewContainer week = new WeekViewContainer();
		week.setWeek((MON + 5 - 2) / 7);
		assertEquals(MON, week.firstDay());
		final ArrayList<int[]> rects = new ArrayList<>();
		week.render((x, y, w, h, bgr, border, text, t1, t2, exam) -> rects.add(new int[] { x, y, w, h }), 700, 1000, 0, 0);
		assertEquals(2, rects.size());
		int[] a = rects.get(0), b = rects.get(1);
		// Monday's column is 0..100: each class gets half of it
		assertEquals(0, a[0]);
		assertEquals(50, b[0]);
		assertEquals(50, a[2]);
		assertTrue(b[1] > a[1]);
		WeekViewLayout.Item hit = week.find(b[0] + 1, b[1] + 1, false);
		assertEquals(10 * 3600, ((DayEvent) hit.event).start);
		assertNull(week.find(650, 5, false));
		assertEquals(0, week.render(null, 300, 50, 0, 20));
	}

	@Test
	public void nextReminderAndItsDeliveryFollowTheSettings() {
		int today = Dates.today(), now = Schedule.nowSecs();
		Entity exam = Core.createNewObject(4, course.handle(), today + 1);
		exam.setValue(Exam.FROM, 10 * 3600, false);
		long expected = Notifications.epoch(today + 1, 9 * 3600) - System.currentTimeMillis() / 1000;
		assertEquals(expected, Notifications.nextTime(), 2);

		// a class starting in 5 minutes, reminded 10 minutes before: due now, then not again
		Entity o = Core.createNewObject(3, course.handle(), today);
		o.setValue(Occurrence.TYPE, Occurrence.TYPE_SINGLE, true);
		o.setValue(Occurrence.FROM, now + 300, true);
		o.setValue(Occurrence.TO, now + 3900, true);
		o.commit();
		final ArrayList<Notifications.Reminder> due = new ArrayList<>();
		Notifications.enumerateDue(r -> due.add(r), true);
		assertEquals(1, due.size());
		assertEquals(Notifications.TYPE_CLASS, due.get(0).type);
		assertEquals("Algebra", due.get(0).title);
		assertSame(o, ((DayEvent) Notifications.objectFor(2, due.get(0).uid)).occurrence);
		due.clear();
		Notifications.enumerateDue(r -> due.add(r), true);
		assertTrue(due.isEmpty());

		Settings.set(159, false);
		assertEquals(-1, Notifications.nextTime());
	}
}
