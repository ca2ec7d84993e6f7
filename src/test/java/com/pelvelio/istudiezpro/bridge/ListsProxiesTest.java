/*
 * Robolectric tests of the list containers as the list screens use them. Each test starts the core
 * on a plain Application with callbacks that confirm every alert, so deletes go through without
 * asking, and finalizes it afterwards. store sets property id and value pairs, then saves. tick
 * stands in for one timer tick, which is when stored changes reach the lists and their observers.
 * layout renders a container's groups as strings. lists checks that a given proxy instance is in a
 * container. The tests cover add and delete, grouping headers, settings-driven ranges, semester
 * time positions, moved course order that survives a restart, and the upcoming-exam horizon.
 */
package com.pelvelio.istudiezpro.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.AssignmentsContainer;
import com.pelvelio.istudiezpro.model.ClassTypesStringsContainer;
import com.pelvelio.istudiezpro.model.CourseGradingScalesContainer;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.CoursesContainer;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.DayAssignmentsContainer;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.ExamsUpcomingContainer;
import com.pelvelio.istudiezpro.model.GradingObject;
import com.pelvelio.istudiezpro.model.GrouppedCoursesContainer;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.HolidaysContainer;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.model.InstructorsContainer;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.ObjectsContainer;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.OccurrencesContainer;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.model.SemestersContainer;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.DataChangedObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * The lists through the model containers and proxies, as the list screens call them. The core is
 * started as Bridge.initBridge does, on a plain Application (Bridge starts once per process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListsProxiesTest {
	/** Confirms every alert (delete). */
	static class ConfirmingCallbacks extends SysCallbacks {
		@Override
		public void displayAlert(String title, String message, String[] buttonTitles, long callback, long context, int alertType) {
			// Button index 0 is the one that confirms, as ModelProxiesTest shows with its delete
			// test.
			Global.onAlertButtonClicked(0, callback, context);
		}
	}

	/**
	 * Computed when each test instance is created, so all of a test's day offsets share one today.
	 */
	int today = ModelUtils.getTDayForToday();

	void start() {
		Application app = RuntimeEnvironment.getApplication();
		// Opens the core's data in the app's "data" directory with string resources from the app
		// package and the confirming callbacks.
		Global.initGlobal(app.getDir("data", 0).getPath(), new ResourceLoader(app.getResources(), app.getPackageName()),
				new ConfirmingCallbacks(), 2, null, "en", "US", "", null);
		// the shared lists belong to this start of the core
		Bridge.sInstructors = Bridge.sHolidays = null;
	}

	@Before
	public void setUp() {
		start();
	}

	@After
	public void tearDown() {
		Global.finalizeGlobal();
	}

	/** One tick of Bridge's timer: changes reach the lists and their listeners. */
	static void tick() {
		Global.periodicTask();
	}

	static <T extends DBObjectProxy> T store(T object, Object... values) {
		// Values come in pairs, property id first and then its value. For example, store(c,
		// CourseObject.PROP_NAME, "Algebra") calls c.setValueNamed("Algebra", PROP_NAME, true).
		for (int i = 0; i < values.length; i += 2)
			object.setValueNamed(values[i + 1], (Integer) values[i], true);
		object.storeChanges(null);
		return object;
	}

	/** "header: item, item" per group (one line for a flat list). */
	static List<String> layout(ObjectsContainer c, IntFunction<String> header, Function<DBObjectProxy, Object> title) {
		ArrayList<String> r = new ArrayList<>();
		int index = 0;
		for (int g = 0; g < Math.max(1, c.getGroupsCount()); g++) {
			StringBuilder sb = new StringBuilder(c.getGroupsCount() > 0 ? header.apply(g) : "").append(":");
			for (int i = 0; i < (c.getGroupsCount() > 0 ? c.getGroupObjectsCount(g) : c.getCount()); i++, index++)
				sb.append(i == 0 ? " " : ", ").append(title.apply(c.getObjectAtIndex(index)));
			r.add(sb.toString());
		}
		return r;
	}

	/**
	 * Compares by identity, so it passes only if the container hands back the very proxy that was
	 * stored.
	 */
	static boolean lists(ObjectsContainer c, DBObjectProxy o) {
		for (int i = 0; i < c.getCount(); i++)
			if (c.getObjectAtIndex(i) == o) return true;
		return false;
	}

	@Test
	public void everyListShowsACreatedObjectAndDropsItWhenDeleted() {
		SemesterObject semester = store(SemesterObject.createSemester());
		CourseObject course = store(CourseObject.createCourse(semester));
		SemestersContainer semesters = new SemestersContainer();
		CoursesContainer courses = new CoursesContainer();
		courses.setSemester(semester);
		GrouppedCoursesContainer picker = new GrouppedCoursesContainer();
		OccurrencesContainer items = new OccurrencesContainer();
		items.setCourse(course);
		CourseGradingScalesContainer scales = new CourseGradingScalesContainer();
		scales.setCourse(course);
		AssignmentsContainer assignments = new AssignmentsContainer();
		assignments.setCourse(null);
		DayAssignmentsContainer days = new DayAssignmentsContainer();
		days.setUseCurrentDays();
		ExamsUpcomingContainer exams = new ExamsUpcomingContainer();
		InstructorsContainer instructors = new InstructorsContainer();
		HolidaysContainer holidays = new HolidaysContainer();
		// Clears changes left over from setting up the lists, so they are not counted by the
		// observers registered below.
		tick();

		// Each list is paired with an unsaved object it should show. Both occurrences and exams
		// belong in a course's occurrence list, so items appears twice.
		Object[][] cases = {
				{ semesters, SemesterObject.createSemester() },
				{ courses, CourseObject.createCourse(semester) },
				{ picker, CourseObject.createCourse(semester) },
				{ items, OccurrenceObject.createOccurrence(course, true, -1) },
				{ items, ExamObject.createExam(course, today) },
				{ scales, ObjectProxy.proxyForPointer(Global.createNewObject(10, course.ptr(), 0), null) },
				{ assignments, AssignmentObject.createAssignment(null, today) },
				{ days, AssignmentObject.createAssignment(course, today + 1) },
				{ exams, ExamObject.createExam(null, today + 2) },
				{ instructors, InstructorObject.createInstructor() },
				{ holidays, HolidayObject.createHoliday(today) },
		};
		// For each case, storing should give exactly one change notification and the object in the
		// list. Deleting should give a second notification and take the object out. The observer
		// is unregistered at the end so later cases do not add to its count.
		for (Object[] c : cases) {
			ObjectsContainer list = (ObjectsContainer) c[0];
			DBObjectProxy object = (DBObjectProxy) c[1];
			final int[] changes = new int[1];
			DataChangedObserver observer = data -> changes[0]++;
			list.registerDataSetObserver(observer);
			// Counted before the store, so the store must add exactly one item.
			int before = list.getCount();

			store(object);
			tick();
			String what = list.getClass().getSimpleName() + " " + object.getClass().getSimpleName();
			assertEquals(what, 1, changes[0]);
			assertTrue(what, lists(list, object));
			// The list also reports a listed object as a still-valid selection, and stops doing so
			// once the object is deleted.
			assertTrue(list.isSelectedItemActual(object));
			assertEquals(before + 1, list.getCount());

			object.deleteObjectWithConfirmation(null);
			tick();
			assertEquals(what, 2, changes[0]);
			assertFalse(what, lists(list, object));
			assertFalse(list.isSelectedItemActual(object));
			list.unregisterDataSetObserver(observer);
		}
		// a deleted semester takes its courses out of the lists
		semester.deleteObjectWithConfirmation(null);
		tick();
		assertEquals(0, courses.getCount());
		assertEquals(0, items.getCount());
	}

	@Test
	public void assignmentFiltersAndGroupingsPutItemsUnderTheirHeaders() {
		SemesterObject semester = store(SemesterObject.createSemester());
		CourseObject algebra = store(CourseObject.createCourse(semester), CourseObject.PROP_NAME, "Algebra");
		CourseObject biology = store(CourseObject.createCourse(semester), CourseObject.PROP_NAME, "Biology");
		int title = AssignmentObject.PROP_TITLE, prio = AssignmentObject.PROP_PRIORITY;
		// Data: Late is two days overdue, Now (priority 2) and Also now (priority 1) are due
		// today, Free has no course and no due date, and Done is completed.
		store(AssignmentObject.createAssignment(algebra, today - 2), title, "Late");
		store(AssignmentObject.createAssignment(biology, today), title, "Now", prio, 2);
		store(AssignmentObject.createAssignment(algebra, today), title, "Also now", prio, 1);
		store(AssignmentObject.createAssignment(null, -1), title, "Free", AssignmentObject.PROP_DUEDATE, null);
		store(AssignmentObject.createAssignment(biology, today + 1), title, "Done", GradingObject.PROP_COMPLETED, true);
		AssignmentsContainer list = new AssignmentsContainer();
		list.setCourse(null);
		IntFunction<String> header = g -> Global.assignmentsContainerGetHeaderText(list.getNativePtr(), g);
		Function<DBObjectProxy, Object> name = o -> ((AssignmentObject) o).getDisplayTitle();

		// The current filter leaves out the completed Done. Late is overdue, Now and Also now are
		// due today, and Free is undated.
		list.setFilterAndGrouping(AssignmentsContainer.FILTER_CURRENT, AssignmentsContainer.GROUPING_DUEDATE);
		assertEquals(List.of("Overdue: Late", "Today: Now, Also now", "Someday: Free"), layout(list, header, name));
		list.setFilterAndGrouping(AssignmentsContainer.FILTER_CURRENT, AssignmentsContainer.GROUPING_COURSE);
		assertEquals(List.of("Algebra: Late, Also now", "Biology: Now", "No course: Free"), layout(list, header, name));
		list.setFilterAndGrouping(AssignmentsContainer.FILTER_CURRENT, AssignmentsContainer.GROUPING_PRIORITY);
		// Priority 2 is shown as High and 1 as Medium. Late and Free have none.
		assertEquals(List.of("High Priority: Now", "Medium Priority: Also now", "No Priority: Late, Free"), layout(list, header, name));
		// completed ones group by the day they were completed; a grouping that does not fit gives way
		list.setFilterAndGrouping(AssignmentsContainer.FILTER_COMPLETED, AssignmentsContainer.GROUPING_PRIORITY);
		// Asking for priority grouping with the completed filter gives completion-date grouping
		// instead.
		assertEquals(AssignmentsContainer.GROUPING_COMPLETIONDATE, Global.assignmentsContainerGetGrouping(list.getNativePtr()));
		assertEquals(List.of("Today: Done"), layout(list, header, name));
		// a course's tab: all of them, by completion
		list.setCourse(biology);
		list.setFilterAndGrouping(AssignmentsContainer.FILTER_ALL, AssignmentsContainer.GROUPING_COMPLETIONDATE);
		assertEquals(AssignmentsContainer.GROUPING_COMPLETION, Global.assignmentsContainerGetGrouping(list.getNativePtr()));
		assertEquals(List.of("Incomplete: Now", "Completed: Done"), layout(list, header, name));
	}

	@Test
	public void dayAssignmentsFollowTheUpcomingDaysAndOverdueSettings() {
		int title = AssignmentObject.PROP_TITLE;
		store(AssignmentObject.createAssignment(null, today - 1), title, "Late");
		store(AssignmentObject.createAssignment(null, today), title, "Now");
		store(AssignmentObject.createAssignment(null, today), title, "Done", GradingObject.PROP_COMPLETED, true);
		store(AssignmentObject.createAssignment(null, today + 2), title, "Soon");
		store(AssignmentObject.createAssignment(null, today + 5), title, "Later");
		DayAssignmentsContainer list = new DayAssignmentsContainer();
		IntFunction<String> header = list::getHeaderText;
		Function<DBObjectProxy, Object> name = o -> ((AssignmentObject) o).getDisplayTitle();

		// Returns the day it now shows: today.
		assertEquals(today, list.setUseCurrentDays());
		// With the default settings, Soon at today+2 falls inside the 3-day range and Later at
		// today+5 falls outside it. The groups come in type order 0 to 3.
		assertEquals(List.of("Completed: Done", "Overdue: Late", "Today: Now", "Next 3 days: Soon"), layout(list, header, name));
		assertArrayEquals(new int[] { 0, 1, 2, 3 },
				new int[] { list.getGroupType(0), list.getGroupType(1), list.getGroupType(2), list.getGroupType(3) });

		// as SettingsStorage writes them; the list follows without a reload
		Global.setSettingBool(false, SettingsStorage.ASS_OVERDUE_ENABLED);
		Global.setSettingInt(7, SettingsStorage.ASS_UPCOMING_DAYS, null);
		// The setting changes reach the list on this tick.
		tick();
		// Late's group is gone with overdue off, and the 7-day range now reaches today+5.
		assertEquals(List.of("Completed: Done", "Today: Now", "Next 7 days: Soon, Later"), layout(list, header, name));

		// Shown from a later day, only the upcoming group is left, with Later.
		list.setTDay(today + 5);
		assertEquals(1, list.getGroupsCount());
		assertEquals(DayAssignmentsContainer.GROUP_NEXT, list.getGroupType(0));
		assertEquals("Later", ((AssignmentObject) list.getObjectAtIndex(0)).getDisplayTitle());
	}

	@Test
	public void semestersFallIntoCurrentPastAndFutureByTheirDates() {
		int start = SemesterObject.PROP_START, end = SemesterObject.PROP_END;
		// Old ended 80 days ago, Now ends today and Next starts tomorrow.
		store(SemesterObject.createSemester(), SemesterObject.PROP_NAME, "Old", start, today - 200, end, today - 80);
		store(SemesterObject.createSemester(), SemesterObject.PROP_NAME, "Now", start, today - 10, end, today);
		store(SemesterObject.createSemester(), SemesterObject.PROP_NAME, "Next", start, today + 1, end, today + 100);
		SemestersContainer list = new SemestersContainer();
		// the header is the first item's time position: 1 Current, 2 Past, 3 Future
		IntFunction<String> header = g -> String.valueOf(((SemesterObject) list.getObjectAtIndex(first(list, g))).getTimePosition());
		Function<DBObjectProxy, Object> name = o -> ((SemesterObject) o).getDisplayName();

		// Groups come in the order current, future, past.
		assertEquals(List.of("1: Now", "3: Next", "2: Old"), layout(list, header, name));
		// With today moved forward one day, Now has ended and Next has begun. Next becomes
		// current, and Now joins Old in the past, so group 1 holds 2 items.
		Global.semestersContainerSetToday(list.getNativePtr(), today + 1);
		assertEquals(2, list.getGroupsCount());
		assertEquals("Next", name.apply(list.getObjectAtIndex(0)));
		assertEquals(2, list.getGroupObjectsCount(1));
	}

	/**
	 * Index of the group's first item: for group sizes 1, 1, 1 and group 2 it is 0 + 1 + 1 = 2.
	 */
	static int first(ObjectsContainer c, int group) {
		int index = 0;
		for (int g = 0; g < group; g++) index += c.getGroupObjectsCount(g);
		return index;
	}

	@Test
	public void movedCourseKeepsItsPlaceAfterTheCoreReopens() {
		SemesterObject semester = store(SemesterObject.createSemester());
		for (String name : new String[] { "A", "B", "C" })
			store(CourseObject.createCourse(semester), CourseObject.PROP_NAME, name);
		CoursesContainer list = new CoursesContainer();
		list.setSemester(semester);
		Function<DBObjectProxy, Object> name = o -> ((CourseObject) o).getName();
		// one drag takes A down two rows, a tick apart; the list screen holds back its full refresh
		// only during each move (RecyclerViewAdapter.onItemMoved), so the change must come then
		boolean[] moving = { false };
		int[] refreshes = { 0 };
		// Counts only notifications that arrive outside tryMoveItem.
		list.registerDataSetObserver(data -> refreshes[0] += moving[0] ? 0 : 1);
		// tick() runs after each move. Moving row 0 to 1 gives B, A, C, and then row 1 to 2 gives
		// B, C, A.
		for (int row = 0; row < 2; row++, tick()) {
			moving[0] = true;
			assertTrue(list.tryMoveItem(row, row + 1));
			moving[0] = false;
		}
		// Zero means neither tick sent the list a change of its own after a move.
		assertEquals(0, refreshes[0]);
		assertEquals(List.of(": B, C, A"), layout(list, null, name));
		// Taken before the core closes so the semester can be found again after start().
		String rep = semester.serialRepresentation();
		list.invalidate();

		Global.finalizeGlobal();
		start();
		list = new CoursesContainer();
		// A fresh list on the reopened core reads the stored order.
		list.setSemester((SemesterObject) DBObjectProxy.fromSerialRepresentation(rep));
		assertEquals(List.of(": B, C, A"), layout(list, null, name));
		// the course picker groups by semester and keeps no order of its own
		assertFalse(new GrouppedCoursesContainer().tryMoveItem(0, 1));
	}

	@Test
	public void upcomingExamsEndAtTheHorizonOfSetting125AndClassNamesAreOfferedOnce() {
		store(ExamObject.createExam(null, today + 3), ExamObject.PROP_NAME, "Soon");
		// Sooner starts at 8 * 3600 = 28800 seconds, 08:00.
		store(ExamObject.createExam(null, today + 3), ExamObject.PROP_NAME, "Sooner", ExamObject.PROP_FROM, 8 * 3600);
		store(ExamObject.createExam(null, today + 20), ExamObject.PROP_NAME, "Far");
		store(ExamObject.createExam(null, today - 1), ExamObject.PROP_NAME, "Gone");
		ExamsUpcomingContainer list = new ExamsUpcomingContainer();
		IntFunction<String> header = g -> "";
		Function<DBObjectProxy, Object> name = o -> o.getValueNamed(ExamObject.PROP_NAME);
		// Gone is past and Far, 20 days out, is beyond the default horizon. Sooner sorts ahead of
		// Soon on the same day.
		assertEquals(List.of(": Sooner, Soon"), layout(list, header, name));
		Global.setSettingInt(30, SettingsStorage.EXAM_UPCOMING_DAYS, null);
		tick();
		// Setting the horizon to 30 days brings in Far, in a group of its own.
		assertEquals(List.of(": Sooner, Soon", ": Far"), layout(list, header, name));

		for (String name2 : new String[] { "Lab", "lecture", "Lab" })
			store(OccurrenceObject.createOccurrence(null, true, today), OccurrenceObject.PROP_NAME, name2);
		ClassTypesStringsContainer names = new ClassTypesStringsContainer();
		// The three class names give two entries, because the repeated "Lab" is offered once.
		assertEquals(2, names.getEnumsCountForProperty(OccurrenceObject.PROP_NAME));
		assertEquals("Lab", names.getEnumAtIndexForProperty(0, OccurrenceObject.PROP_NAME));
		assertEquals("lecture", names.getEnumAtIndexForProperty(1, OccurrenceObject.PROP_NAME));
	}
}
