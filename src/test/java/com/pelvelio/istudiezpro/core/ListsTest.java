package com.pelvelio.istudiezpro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvelio.istudiezpro.bridge.NativeEventCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists as the container glue in Global calls them (the proxies join once bridge/ and model/
 * compile); a plain Application while App's classes are not all written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListsTest {
	CoreTestHost host;
	int today;

	@Before
	public void setUp() {
		host = CoreTestHost.start();
		today = Dates.today();
	}

	@After
	public void tearDown() {
		Core.finish();
	}

	/** Creates and stores an entity: createNewObject, staged values (prop, value, ...), finalize. */
	static Entity make(int type, long a, long b, Object... values) {
		Entity e = Core.createNewObject(type, a, b);
		for (int i = 0; i < values.length; i += 2)
			e.setValue((Integer) values[i], values[i + 1], true);
		Model.finalizeChanges(e, null);
		return e;
	}

	static class Counter implements NativeEventCallback {
		int fired;

		public void onNativeEventFired(int evt) {
			fired++;
		}

		public String getListenerUUID() {
			return "counter";
		}
	}

	/** Group headers with their items' display values, e.g. "Today: B, A". */
	static List<String> layout(ListContainer c, int titleProp) {
		ArrayList<String> r = new ArrayList<>();
		int index = 0;
		for (int g = 0; g < Math.max(1, c.groupsCount()); g++) {
			StringBuilder sb = new StringBuilder();
			ListContainer.Group group = c.group(g);
			sb.append(group != null && group.header != null ? group.header : "").append(":");
			for (int i = 0; i < c.groupCount(g); i++, index++)
				sb.append(i == 0 ? " " : ", ").append(c.objectAt(index).get(titleProp));
			r.add(sb.toString());
		}
		return r;
	}

	@Test
	public void everyListShowsACreatedObjectAndDropsItWhenDeleted() {
		Entity sem = make(1, 0, 0);
		Entity course = make(2, sem.handle(), 0);
		SemestersListContainer semesters = new SemestersListContainer();
		CoursesListContainer courses = new CoursesListContainer(false);
		courses.setSemester((Semester) sem);
		CoursesListContainer picker = new CoursesListContainer(true);
		CourseItemsListContainer items = new CourseItemsListContainer();
		items.setCourse((Course) course);
		GradingScalesListContainer scales = new GradingScalesListContainer();
		scales.setCourse((Course) course);
		AssignmentsListContainer assignments = new AssignmentsListContainer();
		DayAssignmentsListContainer day = new DayAssignmentsListContainer();
		day.useCurrentDays();
		UpcomingExamsListContainer exams = new UpcomingExamsListContainer();
		SharedListContainer instructors = new SharedListContainer(7), holidays = new SharedListContainer(8);

		Object[][] cases = {
				{ semesters, new long[] { 1, 0, 0 } },
				{ courses, new long[] { 2, sem.handle(), 0 } },
				{ picker, new long[] { 2, sem.handle(), 0 } },
				{ items, new long[] { 3, course.handle(), today } },
				{ items, new long[] { 4, course.handle(), today } },
				{ scales, new long[] { 10, course.handle(), 0 } },
				{ assignments, new long[] { 6, 0, today } },
				{ day, new long[] { 6, course.handle(), today + 1 } },
				{ exams, new long[] { 4, 0, today + 2 } },
				{ instructors, new long[] { 7, 0, 0 } },
				{ holidays, new long[] { 8, today, 0 } },
		};
		for (Object[] c : cases) {
			ListContainer list = (ListContainer) c[0];
			long[] args = (long[]) c[1];
			Counter counter = new Counter();
			Listeners.add(list, counter, 0);
			int before = list.count();

			Entity e = make((int) args[0], args[1], args[2]);
			assertFalse(list.contains(e));
			Core.periodicTask();
			assertEquals(1, counter.fired);
			assertTrue(list.getClass().getSimpleName() + " type " + args[0], list.contains(e));
			assertEquals(before + 1, list.count());

			Model.deleteWithConfirmation(e, null);
			Core.periodicTask();
			assertEquals(2, counter.fired);
			assertFalse(list.contains(e));
			assertEquals(before, list.count());
			Listeners.remove(list, counter);
		}
	}

	@Test
	public void assignmentFiltersAndGroupingsPutItemsUnderTheirHeaders() {
		Entity sem = make(1, 0, 0);
		Entity algebra = make(2, sem.handle(), 0, Course.NAME, "Algebra");
		Entity biology = make(2, sem.handle(), 0, Course.NAME, "Biology");
		make(6, algebra.handle(), today - 2, Assignment.TITLE, "Late");
		make(6, biology.handle(), today, Assignment.TITLE, "Now", Assignment.PRIORITY, 2);
		make(6, algebra.handle(), today, Assignment.TITLE, "Also now", Assignment.PRIORITY, 1);
		make(6, 0, -1, Assignment.TITLE, "Free", Assignment.DUEDATE, null);
		make(6, biology.handle(), today + 1, Assignment.TITLE, "Done", GradingItem.COMPLETED, true);
		AssignmentsListContainer list = new AssignmentsListContainer();
		int p = Assignment.DISPLAY_TITLE;

		list.setFilterAndGrouping(0, 0);
		assertEquals(List.of("Overdue: Late", "Today: Now, Also now", "Someday: Free"), layout(list, p));
		list.setFilterAndGrouping(0, 1);
		assertEquals(List.of("Algebra: Late, Also now", "Biology: Now", "No course: Free"), layout(list, p));
		list.setFilterAndGrouping(0, 2);
		assertEquals(List.of("High Priority: Now", "Medium Priority: Also now", "No Priority: Late, Free"), layout(list, p));
		// completed ones group by the day they were completed; a grouping that does not fit gives way
		list.setFilterAndGrouping(1, 2);
		assertEquals(3, list.getGrouping());
		assertEquals(List.of("Today: Done"), layout(list, p));
		list.setFilterAndGrouping(2, 3);
		assertEquals(4, list.getGrouping());
		assertEquals(List.of("Incomplete: Late, Now, Also now, Free", "Completed: Done"), layout(list, p));
		list.setCourse((Course) biology);
		assertEquals(List.of("Incomplete: Now", "Completed: Done"), layout(list, p));
	}

	@Test
	public void dayAssignmentsFollowTheUpcomingDaysAndOverdueSettings() {
		make(6, 0, today - 1, Assignment.TITLE, "Late");
		make(6, 0, today, Assignment.TITLE, "Now");
		make(6, 0, today, Assignment.TITLE, "Done", GradingItem.COMPLETED, true);
		make(6, 0, today + 2, Assignment.TITLE, "Soon");
		make(6, 0, today + 5, Assignment.TITLE, "Later");
		DayAssignmentsListContainer list = new DayAssignmentsListContainer();
		int p = Assignment.DISPLAY_TITLE;

		assertEquals(today, list.useCurrentDays());
		assertEquals(List.of("Completed: Done", "Overdue: Late", "Today: Now", "Next 3 days: Soon"), layout(list, p));
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, new int[] { list.groupType(0), list.groupType(1), list.groupType(2), list.groupType(3) });

		Counter counter = new Counter();
		Listeners.add(list, counter, 0);
		Settings.set(124, false);
		Settings.set(123, 7);
		Core.periodicTask();
		assertEquals(1, counter.fired);
		assertEquals(List.of("Completed: Done", "Today: Now", "Next 7 days: Soon, Later"), layout(list, p));

		list.setDay(today + 5);
		assertEquals(List.of(Dates.formatDate(today + 5, java.text.DateFormat.FULL) + ": Later"), layout(list, p));
		assertEquals(3, list.groupType(0));
	}

	@Test
	public void semestersFallIntoCurrentPastAndFutureByTheirDates() {
		make(1, 0, 0, Semester.NAME, "Old", Semester.START, today - 200, Semester.END, today - 80);
		make(1, 0, 0, Semester.NAME, "Now", Semester.START, today - 10, Semester.END, today);
		make(1, 0, 0, Semester.NAME, "Next", Semester.START, today + 1, Semester.END, today + 100);
		SemestersListContainer list = new SemestersListContainer();
		int p = Semester.DISPLAY_NAME;

		assertEquals(List.of(": Now", ": Next", ": Old"), layout(list, p));
		assertArrayEquals(new int[] { 1, 3, 2 }, new int[] { list.group(0).type, list.group(1).type, list.group(2).type });
		list.setToday(today + 1);
		assertEquals(List.of(": Next", ": Now, Old"), layout(list, p));
	}

	@Test
	public void movedCourseKeepsItsPlaceAfterReopen() {
		Entity sem = make(1, 0, 0);
		for (String name : new String[] { "A", "B", "C" })
			make(2, sem.handle(), 0, Course.NAME, name);
		CoursesListContainer list = new CoursesListContainer(false);
		list.setSemester((Semester) sem);
		assertTrue(list.tryMove(2, 0));
		assertEquals(List.of(": C, A, B"), layout(list, Course.NAME));

		String uid = sem.getUid();
		host.reopen();
		list = new CoursesListContainer(false);
		list.setSemester((Semester) Model.objectForSerialRepresentation(uid));
		assertEquals(List.of(": C, A, B"), layout(list, Course.NAME));
		assertFalse(new CoursesListContainer(true).tryMove(0, 1));
	}

	@Test
	public void upcomingExamsEndAtTheHorizonOfSetting125AndClassNamesAreDistinct() {
		make(4, 0, today + 3, Exam.NAME, "Soon");
		make(4, 0, today + 3, Exam.NAME, "Soon too", Exam.FROM, 8 * 3600);
		make(4, 0, today + 20, Exam.NAME, "Far");
		make(4, 0, today - 1, Exam.NAME, "Gone");
		UpcomingExamsListContainer list = new UpcomingExamsListContainer();
		assertEquals(List.of(": Soon too, Soon"), layout(list, Exam.NAME));
		Settings.set(125, 30);
		Core.periodicTask();
		assertEquals(List.of(": Soon too, Soon", ": Far"), layout(list, Exam.NAME));

		make(3, 0, today, Occurrence.NAME, "Lab");
		make(3, 0, today, Occurrence.NAME, "lecture");
		make(3, 0, today, Occurrence.NAME, "Lab");
		assertArrayEquals(new String[] { "Lab", "lecture" }, ListContainer.distinctStrings(Occurrence.NAME));
	}
}
