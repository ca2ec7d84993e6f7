/*
 * Drives the main activity under Robolectric on model data that is stored before the activity is
 * built, so each area reads it on first load. setUp builds one semester and one course around
 * today's day number, and each test then starts the activity, picks areas from the drawer and
 * checks what they show or start. start() and every UI step end in idle(), so queued main-looper
 * work has run before an assertion. open() and page() reach an area and its cached sub-pages,
 * texts() and row() read and find their visible rows, and fab() and nextScreen() follow a tap to
 * the details screen it starts. tearDown() takes the activity down its lifecycle only when a test
 * started one.
 */
package com.pelvelio.istudiezpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvelio.istudiezpro.adapters.SimpleFragmentsAdapter;
import com.pelvelio.istudiezpro.adapters.WeekPagerAdapter;
import com.pelvelio.istudiezpro.areas.AssignmentsArea;
import com.pelvelio.istudiezpro.areas.CalendarArea;
import com.pelvelio.istudiezpro.areas.HolidaysArea;
import com.pelvelio.istudiezpro.areas.InstructorsArea;
import com.pelvelio.istudiezpro.areas.OverviewArea;
import com.pelvelio.istudiezpro.areas.PlannerArea;
import com.pelvelio.istudiezpro.areas.WeekArea;
import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.SingleEventInfo;
import com.pelvelio.istudiezpro.fragments.AssignmentDetailsFragment;
import com.pelvelio.istudiezpro.fragments.EventDetailsFragment;
import com.pelvelio.istudiezpro.fragments.ExamDetailsFragment;
import com.pelvelio.istudiezpro.fragments.OccurrenceDetailsFragment;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.DayAttribsContainer;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.utils.FormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The main window as the launcher starts it: the drawer and the seven areas on model data. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Stays null until start() runs; tearDown checks it so tests that never start the activity
	 * skip the lifecycle calls.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * The model's day number for today; every date in these tests is an offset from it.
	 */
	int today;
	/**
	 * Spans today - 30 to today + 60, so today and dates a week either side of it fall inside the
	 * semester.
	 */
	SemesterObject semester;
	CourseObject course;

	@Before
	public void setUp() {
		// the drawer opens by itself until the user has used it once
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("navigation_drawer_learned", true).commit();
		// The learned flag above is committed before any activity exists, so the drawer does not
		// slide open and cover the views the tests tap.
		today = ModelUtils.getTDayForToday();
		semester = SemesterObject.createSemester();
		semester.setValueNamed("Fall", SemesterObject.PROP_NAME, true);
		semester.setValueNamed(today - 30, SemesterObject.PROP_START, true);
		semester.setValueNamed(today + 60, SemesterObject.PROP_END, true);
		// Stored before start(), so the areas find the semester when they first load.
		semester.storeChanges(null);
		course = CourseObject.createCourse(semester);
		course.setName("Algebra", true);
		course.setColorIndex(2, false);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	static void idle() {
		// Advances the paused main looper by one second, so posted and briefly delayed tasks run
		// before the test reads any view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	void start() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views have been measured before a test reads them.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** Picks a drawer item as a tap does and answers the area then shown. */
	Fragment open(int navItemId) {
		NavigationView nav = activity.findViewById(R.id.navigation_view);
		// Dispatches the item as a drawer tap does, so the activity's own navigation handler
		// switches the area.
		nav.getMenu().performIdentifierAction(navItemId, 0);
		idle();
		ViewPager pager = activity.findViewById(R.id.main_viewpager);
		// The main pager's adapter is a SimpleFragmentsAdapter; its current fragment is the area
		// now on screen.
		return ((SimpleFragmentsAdapter) pager.getAdapter()).getCurrentFragment();
	}

	static Fragment page(View root, int pagerId, int index) {
		ViewPager pager = root.findViewById(pagerId);
		// Reads the fragment the adapter already holds for index instead of creating a new one.
		return ((SimpleFragmentsAdapter) pager.getAdapter()).getCachedFragment(index);
	}

	/** Texts of the shown views under v. */
	static List<String> texts(View v) {
		ArrayList<String> r = new ArrayList<>();
		// A view that is not VISIBLE (INVISIBLE or GONE) drops out together with all its children,
		// so hidden rows never count as shown.
		if (v.getVisibility() != View.VISIBLE)
			return r;
		// Any TextView subclass counts, buttons and edit fields included; children are walked
		// depth first, so the list follows the view tree's order.
		if (v instanceof TextView)
			r.add(String.valueOf(((TextView) v).getText()));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				r.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return r;
	}

	/** A class every week on the weekday of day, between the hours given. */
	OccurrenceObject createClass(int day, int fromHour, int toHour) {
		// The class starts on day and ends on today + 60, the semester's last day.
		OccurrenceObject o = OccurrenceObject.createOccurrence(course, true, day);
		o.setValueNamed(today + 60, OccurrenceObject.PROP_END, true);
		// The repeat mask has one bit per weekday at DAY_OF_WEEK - 1: Sunday (1) sets 1, Monday
		// (2) sets 2, Saturday (7) sets 64.
		o.setValueNamed(1 << (ModelUtils.getCalendarForTDay(day).get(Calendar.DAY_OF_WEEK) - 1), OccurrenceObject.PROP_REPEAT_WEEKDAYS, true);
		o.setValueNamed(fromHour * 3600, OccurrenceObject.PROP_FROM, true);
		// Times are seconds since midnight, and the end is one minute before toHour; 0 to 24 thus
		// gives 0 to 86340, 23:59, so the class stays within one day.
		o.setValueNamed(toHour * 3600 - 60, OccurrenceObject.PROP_TO, true);
		o.storeChanges(null);
		return o;
	}

	/** The list row (under a RecyclerView) that shows text. */
	static View row(View list, String text) {
		// The match is on the exact text. The climb then stops at the view whose parent is the
		// RecyclerView, which is the row that takes clicks, so the text has to sit inside a
		// RecyclerView.
		if (list instanceof TextView && text.equals(String.valueOf(((TextView) list).getText()))) {
			while (!(list.getParent() instanceof RecyclerView))
				list = (View) list.getParent();
			return list;
		}
		// The search is depth first and the first match wins; null means no shown TextView has
		// that text.
		if (list instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
				View r = row(((ViewGroup) list).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Opens the FAB menu and taps the child item labelled label. */
	void fab(String label) {
		// The main FAB opens the menu, and each child of the menu container is one item.
		activity.findViewById(R.id.main_fab).performClick();
		idle();
		ViewGroup menu = activity.findViewById(R.id.fab_menu_container);
		// The loop does not stop at a match, so every item whose texts include label gets its
		// child_text clicked; with no match nothing is clicked.
		for (int i = 0; i < menu.getChildCount(); i++)
			if (texts(menu.getChildAt(i)).contains(label))
				menu.getChildAt(i).findViewById(R.id.child_text).performClick();
		idle();
	}

	/** The details/editor screen started last; asserts which fragment it shows. */
	Intent nextScreen(Class fragment) {
		Intent i;
		// Each getNextStartedActivity call takes the next intent off the queue, so intents without
		// the fragment class extra are dropped until a details screen turns up.
		while ((i = shadowOf(activity).getNextStartedActivity()) != null && !i.hasExtra(SingleFragmentActivity.KEY_FRAG_CLASS))
			;
		assertNotNull(i);
		assertEquals(fragment.getName(), i.getStringExtra(SingleFragmentActivity.KEY_FRAG_CLASS));
		return i;
	}

	AssignmentObject createAssignment(String title, boolean completed) {
		// Due today, so the overview's assignments page lists it.
		AssignmentObject a = AssignmentObject.createAssignment(course, today);
		a.setValueNamed(title, AssignmentObject.PROP_TITLE, true);
		a.setCompleted(completed, false, true);
		a.storeChanges(null);
		return a;
	}

	@Test
	public void drawerSwitchesAreas() {
		start();
		assertTrue(open(R.id.navdrawer_item_weekview) instanceof WeekArea);
		assertTrue(open(R.id.navdrawer_item_calendar) instanceof CalendarArea);
		assertTrue(open(R.id.navdrawer_item_assignments) instanceof AssignmentsArea);
		assertTrue(open(R.id.navdrawer_item_planner) instanceof PlannerArea);
		assertTrue(open(R.id.navdrawer_item_holidays) instanceof HolidaysArea);
		Fragment area = open(R.id.navdrawer_item_instructors);
		assertTrue(area instanceof InstructorsArea);
		assertNotNull(area.getView());
		// The area is laid out with a view, and the action bar title follows the picked area.
		assertEquals("Instructors", activity.getSupportActionBar().getTitle());
		assertTrue(open(R.id.navdrawer_item_overview) instanceof OverviewArea);
		// The drawer's checked item follows the last area picked, not the first one shown.
		assertEquals(R.id.navdrawer_item_overview, ((NavigationView) activity.findViewById(R.id.navigation_view)).getCheckedItem().getItemId());
	}

	@Test
	public void backClosesTheFabMenuThenReturnsToTodayThenLeaves() {
		start();
		open(R.id.navdrawer_item_weekview);
		View fabMenu = activity.findViewById(R.id.fab_menu_container);
		activity.findViewById(R.id.main_fab).performClick();
		idle();
		// The FAB menu container is clickable only while the menu is open, so clickability stands
		// in for its open state.
		assertTrue(fabMenu.isClickable());
		activity.onBackPressed();
		idle();
		assertFalse(fabMenu.isClickable());
		assertFalse(activity.isFinishing());
		// The second back press moves the main pager to its first item instead of leaving; only
		// the third one finishes the activity.
		activity.onBackPressed();
		idle();
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.main_viewpager)).getCurrentItem());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void overviewListsTodaysClassesAndAssignments() {
		// all day long: today's past classes are hidden until pulled down
		createClass(today, 0, 24);
		// The assignment is due today and still open, so the overview's third page lists it.
		createAssignment("Essay", false);
		start();
		View overview = open(R.id.navdrawer_item_overview).getView();
		// phone pages: exams, schedule, assignments
		assertTrue(texts(page(overview, R.id.overview_viewpager, 1).getView()).contains("Algebra"));
		assertTrue(texts(page(overview, R.id.overview_viewpager, 2).getView()).contains("Essay"));
	}

	@Test
	public void overviewReopensOnTheTabLastUsed() {
		start();
		((ViewPager) open(R.id.navdrawer_item_overview).getView().findViewById(R.id.overview_viewpager)).setCurrentItem(2);
		idle();
		controller.pause().stop().destroy();
		start();
		assertEquals(2, ((ViewPager) open(R.id.navdrawer_item_overview).getView().findViewById(R.id.overview_viewpager)).getCurrentItem());
	}

	@Test
	public void plannerListsSemestersAndTheirCourses() {
		start();
		View planner = open(R.id.navdrawer_item_planner).getView();
		View semesters = page(planner, R.id.planner_left_viewpager, 0).getView();
		assertTrue(texts(semesters).contains("Fall"));

		ViewGroup list = semesters.findViewById(R.id.listview_semesters);
		View row = null;
		// The last row whose texts include Fall is kept; if none matches, row stays null.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains("Fall"))
				row = list.getChildAt(i);
		row.performClick();
		idle();
		ViewPager pager = planner.findViewById(R.id.planner_left_viewpager);
		// A tap on a semester moves the left pager to page 1, which lists that semester's courses.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(texts(page(planner, R.id.planner_left_viewpager, 1).getView()).contains("Algebra"));
	}

	@Test
	public void semesterCreatedFromPlannerFabOpensItsCourses() {
		start();
		View planner = open(R.id.navdrawer_item_planner).getView();
		activity.findViewById(R.id.main_fab).performClick();
		idle();
		// With the planner shown, the FAB opens the semester editor directly. That intent is then
		// run in a second activity of its own.
		android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<com.pelvelio.istudiezpro.activities.SingleFragmentActivity> ec =
				Robolectric.buildActivity(com.pelvelio.istudiezpro.activities.SingleFragmentActivity.class, intent).setup();
		android.widget.EditText name = ec.get().findViewById(R.id.title);
		name.setText("Spring");
		// Flushes the typed name before save is clicked; the assertions below depend on the saved
		// semester being named Spring.
		com.pelvelio.istudiezpro.utils.TextViewDefferredSignalHelper.flushFieldIfNeeded(name);
		shadowOf(ec.get()).clickMenuItem(R.id.action_save);
		idle();
		ec.pause().stop().destroy();

		ViewPager pager = planner.findViewById(R.id.planner_left_viewpager);
		// Once the editor has closed, the planner shows the courses page of the new semester.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(texts(page(planner, R.id.planner_left_viewpager, 1).getView()).contains("Spring"));
	}

	@Test
	public void assignmentsAreaListsIncompleteAndComplete() {
		createAssignment("Essay", false);
		createAssignment("Lab report", true);
		start();
		View area = open(R.id.navdrawer_item_assignments).getView();
		// Page 0 lists incomplete assignments and page 1 completed ones; each assignment appears
		// on exactly one of them.
		List<String> incomplete = texts(page(area, R.id.assignments_viewpager, 0).getView());
		List<String> complete = texts(page(area, R.id.assignments_viewpager, 1).getView());
		assertTrue(incomplete.contains("Essay"));
		assertFalse(incomplete.contains("Lab report"));
		assertTrue(complete.contains("Lab report"));
		assertFalse(complete.contains("Essay"));
	}

	@Test
	public void instructorsAndHolidaysListsShowWhatWasCreated() {
		InstructorObject instructor = InstructorObject.createInstructor();
		instructor.setFullName("Ada Lovelace");
		instructor.storeChanges(null);
		HolidayObject holiday = HolidayObject.createHoliday(today + 3);
		holiday.setValueNamed("Spring break", HolidayObject.PROP_NAME, true);
		holiday.storeChanges(null);
		start();
		assertTrue(texts(open(R.id.navdrawer_item_instructors).getView()).contains("Ada Lovelace"));
		assertTrue(texts(open(R.id.navdrawer_item_holidays).getView()).contains("Spring break"));
	}

	/** Stores the exam "Midterm" a week from today within this month; answers its day of the month. */
	int midtermAWeekAway() {
		// Picks a day seven away that stays inside the current month: days 1 to 14 go forward (10
		// becomes 17) and days 15 on go back (20 becomes 13). Since a month has at least 28 days,
		// 21 and 8 are both in range.
		int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int picked = dayOfMonth <= 14 ? dayOfMonth + 7 : dayOfMonth - 7;
		// Converts the picked day of the month to a day number: on the 20th, 20 - 7 gives today -
		// 7.
		ExamObject exam = ExamObject.createExam(course, today + picked - dayOfMonth);
		exam.setValueNamed("Midterm", ExamObject.PROP_NAME, true);
		exam.storeChanges(null);
		return picked;
	}

	@Test
	public void calendarShowsTheEventsOfThePickedDay() {
		int picked = midtermAWeekAway();
		start();
		View area = open(R.id.navdrawer_item_calendar).getView();
		View schedule = page(area, R.id.calendar_viewpager, 0).getView();
		// The schedule starts on today, so the exam a week away is not listed yet.
		assertFalse(texts(schedule).contains("Midterm"));

		tapDay(area.findViewById(R.id.calendar_area_calendarview), picked);
		assertTrue(texts(schedule).contains("Midterm"));
	}

	@Test
	public void calendarTitlesTheMonthAndMarksANewExamDay() {
		start();
		open(R.id.navdrawer_item_calendar);
		// The calendar area puts the current month and year in the title.
		assertEquals(FormatUtils.formatMonthYear(new Date()), String.valueOf(activity.getSupportActionBar().getTitle()));
		// the marks as the calendar's draw delegate reads them: drawn once, then an exam is added
		DayAttribsContainer marks = Database.getCurrent().getDayAttributes();
		// The same container object is read again after the exam is stored, so the marks are
		// updated in place.
		assertFalse(marks.getDayInfoForTDay(today).hasExams());
		ExamObject exam = ExamObject.createExam(course, today);
		exam.storeChanges(null);
		idle();
		assertTrue(marks.getDayInfoForTDay(today).hasExams());
	}

	/** Taps the day's cell in the shown (current) month: 7 columns, 6 rows under the weekday row. */
	static void tapDay(View calendarView, int dayOfMonth) {
		// The calendar view's first child is the month pager, and the month page on screen carries
		// its position as its tag.
		ViewPager months = (ViewPager) ((ViewGroup) calendarView).getChildAt(0);
		View month = months.findViewWithTag(months.getCurrentItem());
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Empty cells before the 1st plus dayOfMonth - 1. The +7 and %7 keep the offset in 0 to 6:
		// with Sunday first and the 1st on a Wednesday (4), the offset is 3, so day 17 sits at pos
		// 19, column 5, row 2.
		int pos = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + dayOfMonth - 1;
		// The weekday row is taken as 28 scaled pixels high, above six equal rows of day cells.
		int header = (int) (28 * month.getResources().getDisplayMetrics().scaledDensity);
		// The width is divided by 7 as an int, so x lands near the middle of the column.
		float x = month.getWidth() / 7 * (pos % 7 + 0.5f);
		float y = header + (month.getHeight() - header) / 6 * (pos / 7 + 0.5f);
		// A down and an up at the same point 10 ms apart form one tap.
		month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void padOverviewShowsThePickedDaysEvents() {
		int picked = midtermAWeekAway();
		start();
		View overview = open(R.id.navdrawer_item_overview).getView();
		View schedule = overview.findViewById(R.id.dayevents_container);
		assertFalse(texts(schedule).contains("Midterm"));
		tapDay(overview.findViewById(R.id.calendarview), picked);
		assertTrue(texts(schedule).contains("Midterm"));
	}

	@Test
	public void weekAreaDrawsTheWeeksClasses() {
		OccurrenceObject lecture = createClass(today, 10, 12);
		start();
		ViewPager weeks = open(R.id.navdrawer_item_weekview).getView().findViewById(R.id.week_viewpager);
		WeekPagerAdapter.ViewHolder week = ((WeekPagerAdapter) weeks.getAdapter()).getHolderAtPosition(weeks.getCurrentItem());
		// The week pager is indexed by week number, and it opens on today's week.
		assertEquals(ModelUtils.getWeekFromTDay(today), weeks.getCurrentItem());
		// The week view is drawn once onto an offscreen bitmap of its own size before hit testing;
		// the test relies on that drawing step.
		week.weekView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				week.weekView.getWidth(), week.weekView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));

		// the drawn class answers a tap somewhere on the grid
		SingleEventInfo hit = null;
		// Scans an 8-pixel grid and stops at the first point where the view reports an event.
		for (int y = 0; hit == null && y < week.weekView.getHeight(); y += 8)
			for (int x = 0; hit == null && x < week.weekView.getWidth(); x += 8)
				hit = (SingleEventInfo) week.weekView.hitTest(new Point(x, y));
		assertNotNull(hit);
		// The hit's single event refers back to the very occurrence object the test created.
		assertSame(lecture, hit.getSingleEventObject().getOccurrence());
	}

	@Test
	public void pullingDownTodaysAssignmentsRevealsTheCompletedOnes() {
		AssignmentObject essay = createAssignment("Essay", false);
		createAssignment("Lab report", true);
		start();
		View overview = open(R.id.navdrawer_item_overview).getView();
		View assignments = page(overview, R.id.overview_viewpager, 2).getView();
		assertTrue(texts(assignments).contains("Essay"));
		assertFalse(texts(assignments).contains("Lab report"));

		View pull = assignments.findViewById(R.id.ass_refresh_layout);
		// A drag on the refresh layout: down at y 10, ten moves of 60 px reaching y 610, then up
		// at 610. That is a 600 px pull over 120 ms.
		float x = pull.getWidth() / 2f;
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 10; i++)
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 60 * i, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x, 610, 0));
		idle();
		assertTrue(texts(assignments).contains("Lab report"));

		// a ticked box stays ticked; the completion is applied on leaving the tab
		android.widget.CheckBox done = row(assignments, "Essay").findViewById(R.id.checkbox_completion);
		done.performClick();
		idle();
		assertTrue(done.isChecked());
		// The tap changes only the box; the model object stays incomplete until the tab is left.
		assertFalse(essay.isCompleted());
		((ViewPager) overview.findViewById(R.id.overview_viewpager)).setCurrentItem(0);
		idle();
		assertTrue(essay.isCompleted());
	}

	@Test
	public void sortingAssignmentsByCourseGroupsThemUnderTheCourse() {
		createAssignment("Essay", false);
		start();
		View list = page(open(R.id.navdrawer_item_assignments).getView(), R.id.assignments_viewpager, 0).getView();
		// The sort action opens a popup in which priority is the checked order at first.
		shadowOf(activity).clickMenuItem(R.id.action_sort);
		idle();
		android.widget.PopupMenu sorting = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(sorting.getMenu().findItem(R.id.menu_sort_priority).isChecked());
		sorting.getMenu().performIdentifierAction(R.id.menu_sort_course, 0);
		idle();
		// Sorted by course, the list gains a header row holding the course's name.
		assertEquals("Algebra", ((TextView) list.findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void overviewFabCreatesAnExamOnTheShownDay() {
		start();
		open(R.id.navdrawer_item_overview);
		// The overview FAB opens a menu, and its New Exam item starts the exam editor.
		fab("New Exam");
		ExamObject exam = (ExamObject) DBObjectUIPresenter.getObjectFromIntent(nextScreen(ExamDetailsFragment.class));
		// The exam is dated on the overview's shown day, which is today at start.
		assertEquals((Object) today, exam.getValueNamed(ExamObject.PROP_DATE));
	}

	@Test
	public void tappedClassOfTodayOpensItsDetails() {
		OccurrenceObject lecture = createClass(today, 0, 24);
		start();
		View schedule = page(open(R.id.navdrawer_item_overview).getView(), R.id.overview_viewpager, 1).getView();
		// The class runs all day, so it stays on today's schedule page, and a tap on its row opens
		// the event's details.
		row(schedule, "Algebra").performClick();
		idle();
		SingleEventProxyObject event = (SingleEventProxyObject) DBObjectUIPresenter.getObjectFromIntent(nextScreen(EventDetailsFragment.class));
		// The event is a single event proxy whose occurrence is the created class.
		assertSame(lecture, event.getOccurrence());
	}

	@Test
	public void classCancelledFromItsQuickActionsLeavesTodaysSchedule() {
		createClass(today, 0, 24);
		start();
		View schedule = page(open(R.id.navdrawer_item_overview).getView(), R.id.overview_viewpager, 1).getView();
		// A long press opens the row's quick actions as a popup menu.
		row(schedule, "Algebra").performLongClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_cancel, 0);
		idle();
		assertFalse(texts(schedule).contains("Algebra"));
		// With no class left, the page shows its first placeholder string instead.
		assertTrue(texts(schedule).contains(Global.getOverviewPlaceholderStrings(-1)[0]));
	}

	@Test
	public void upcomingExamIsDeletedFromItsQuickActionsOnceConfirmed() {
		ExamObject exam = ExamObject.createExam(course, today + 2);
		exam.setValueNamed("Midterm", ExamObject.PROP_NAME, true);
		exam.storeChanges(null);
		start();
		View exams = page(open(R.id.navdrawer_item_overview).getView(), R.id.overview_viewpager, 0).getView();
		row(exams, "Midterm").performLongClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_delete, 0);
		idle();
		// Delete only asks first: the exam stays listed until the dialog's positive button is
		// clicked.
		assertTrue(texts(exams).contains("Midterm"));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(texts(exams).contains("Midterm"));
	}

	@Test
	public void calendarAssignmentsPageFabCreatesAnAssignmentDueOnThePickedDay() {
		start();
		View area = open(R.id.navdrawer_item_calendar).getView();
		((ViewPager) area.findViewById(R.id.calendar_viewpager)).setCurrentItem(1);
		idle();
		activity.findViewById(R.id.main_fab).performClick();
		idle();
		AssignmentObject created = (AssignmentObject) DBObjectUIPresenter.getObjectFromIntent(nextScreen(AssignmentDetailsFragment.class));
		assertEquals((Object) today, created.getValueNamed(AssignmentObject.PROP_DUEDATE));
	}

	@Test
	public void weekTodayActionComesBackToTheCurrentWeek() {
		start();
		ViewPager weeks = open(R.id.navdrawer_item_weekview).getView().findViewById(R.id.week_viewpager);
		String title = String.valueOf(activity.getSupportActionBar().getTitle());
		// Moving ten weeks ahead changes the action bar title, which follows the shown week.
		weeks.setCurrentItem(weeks.getCurrentItem() + 10);
		idle();
		assertFalse(title.equals(String.valueOf(activity.getSupportActionBar().getTitle())));
		shadowOf(activity).clickMenuItem(R.id.action_today);
		idle();
		// The today action returns both the pager and the title to the current week.
		assertEquals(ModelUtils.getWeekFromTDay(today), weeks.getCurrentItem());
		assertEquals(title, String.valueOf(activity.getSupportActionBar().getTitle()));
	}

	@Test
	public void tappedWeekEventOpensItsDetails() {
		OccurrenceObject lecture = createClass(today, 10, 12);
		start();
		ViewPager weeks = open(R.id.navdrawer_item_weekview).getView().findViewById(R.id.week_viewpager);
		WeekPagerAdapter.ViewHolder week = ((WeekPagerAdapter) weeks.getAdapter()).getHolderAtPosition(weeks.getCurrentItem());
		week.weekView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				week.weekView.getWidth(), week.weekView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		Point at = null;
		// The first grid point that hits an event is kept; if none does, at stays null.
		for (int y = 0; at == null && y < week.weekView.getHeight(); y += 8)
			for (int x = 0; at == null && x < week.weekView.getWidth(); x += 8)
				if (week.weekView.hitTest(new Point(x, y)) != null)
					at = new Point(x, y);
		// a tap as the touch container gets it (raw = screen point): it hit-tests, then its selection
		// view takes the click
		View container = (View) week.weekView.getParent();
		int[] screen = new int[2];
		// The event gets raw screen coordinates and is then shifted back by the view's screen
		// position, so getX and getY are local while the raw point stays on screen.
		week.weekView.getLocationOnScreen(screen);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent tap = MotionEvent.obtain(0, 0, action, screen[0] + at.x, screen[1] + at.y, 0);
			tap.offsetLocation(-screen[0], -screen[1]);
			container.dispatchTouchEvent(tap);
		}
		idle();
		SingleEventProxyObject event = (SingleEventProxyObject) DBObjectUIPresenter.getObjectFromIntent(nextScreen(EventDetailsFragment.class));
		assertSame(lecture, event.getOccurrence());
	}

	@Test
	public void weekFabCreatesAClassOnTheFirstDayOfTheShownWeek() {
		start();
		ViewPager weeks = open(R.id.navdrawer_item_weekview).getView().findViewById(R.id.week_viewpager);
		// Shows next week, so the check below fails if the FAB used today's week.
		weeks.setCurrentItem(weeks.getCurrentItem() + 1);
		idle();
		fab("New Class");
		OccurrenceObject created = (OccurrenceObject) DBObjectUIPresenter.getObjectFromIntent(nextScreen(OccurrenceDetailsFragment.class));
		// The new class starts on the first day number of the week the pager shows.
		assertEquals((Object) ModelUtils.getFirstTDayForWeek(weeks.getCurrentItem()), created.getValueNamed(OccurrenceObject.PROP_START));
	}
}
