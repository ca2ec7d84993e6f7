/*
 * Robolectric tests that start the core through Global with one semester and one course, build
 * schedule data, and read it back through the proxies the screens use. The data covers weekly
 * classes, holidays, exams, reminders and device calendar events; the proxies are
 * DayEventsContainer day lists, SingleEventProxyObject items, the week view renderer and
 * notification enumeration. setUp must call start() before it creates any model object. tearDown
 * calls Global.finalizeGlobal and clears Bridge.sInitialized so the next test can initialise
 * again. Tests that read day attributes or the result of an event action first run
 * Global.periodicTask.
 */
package com.pelvelio.istudiezpro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.DayEventsContainer;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.NativeCalendarProvider;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.widgets.WeekView;
import com.pelvelio.istudiezpro.widgets.WeekViewRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Calendar;

/** The schedule through the proxies, as the Today, Calendar, Week and event screens call them. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleProxiesTest {
	/**
	 * Day number that every test schedules from; offsets are whole days, so MON + 7 falls on the
	 * same weekday one week later, and MON + 27 ends the four-week semester.
	 */
	public static final int MON = ModelUtils.getTDay(2026, 0, 5);

	/**
	 * Course made anew in setUp for each test; every class, exam and grading object hangs off it,
	 * and the event proxies show its name and colour index.
	 */
	CourseObject mCourse;

	/**
	 * Opens the core on the app's "data" folder. The restart in
	 * notesAreKeptPerInstanceAcrossARestart uses it too, so the core rereads what was stored
	 * before.
	 */
	void start() {
		Application app = RuntimeEnvironment.getApplication();
		Global.initGlobal(app.getDir("data", 0).getPath(), new ResourceLoader(app.getResources(), app.getPackageName()),
				new SysCallbacks(), Calendar.MONDAY, null, "en", "US", "", null);
	}

	@Before
	public void setUp() {
		start();
		// The semester spans MON to MON + 27; its end, not the class's own end, bounds what the
		// day lists show.
		SemesterObject semester = SemesterObject.createSemester();
		semester.setValueNamed(MON, SemesterObject.PROP_START, true);
		semester.setValueNamed(MON + 27, SemesterObject.PROP_END, true);
		semester.storeChanges(null);
		mCourse = CourseObject.createCourse(semester);
		mCourse.setName("Algebra", true);
		mCourse.setColorIndex(2, false);
	}

	@After
	public void tearDown() {
		Global.finalizeGlobal();
		// Robolectric makes a new App per test; Bridge starts once per process otherwise
		Bridge.sInitialized = false;
	}

	/**
	 * Stores a repeating class of mCourse. weekdays is a bit set: bits 1 and 3 give events on MON
	 * and MON + 2 in the tests below. Hours become seconds after midnight, so 9 gives 32400. The
	 * class's own end, MON + 60, lies past the semester end.
	 */
	OccurrenceObject createClass(int day, int weekdays, int fromHour, int toHour) {
		OccurrenceObject o = OccurrenceObject.createOccurrence(mCourse, true, day);
		o.setValueNamed(MON + 60, OccurrenceObject.PROP_END, true);
		o.setValueNamed(weekdays, OccurrenceObject.PROP_REPEAT_WEEKDAYS, true);
		o.setValueNamed(fromHour * 3600, OccurrenceObject.PROP_FROM, true);
		o.setValueNamed(toHour * 3600, OccurrenceObject.PROP_TO, true);
		o.storeChanges(null);
		return o;
	}

	/**
	 * Each call makes a new container for one day; the tests always pass null as the first
	 * argument of its getters.
	 */
	DayEventsContainer dayList(int day) {
		DayEventsContainer list = new DayEventsContainer();
		list.setTDay(day);
		return list;
	}

	@Test
	public void weeklyClassShowsOnItsWeekdaysAndTheScreensReadIt() {
		// Bits 1 and 3: the asserts below expect events on MON and MON + 2 and none on MON + 1.
		OccurrenceObject o = createClass(MON, (1 << 1) | (1 << 3), 9, 10);
		DayEventsContainer monday = dayList(MON);
		assertEquals(1, monday.getItemsCount(null));
		SingleEventProxyObject event = (SingleEventProxyObject) monday.getItemAtIndex(null, 0);
		assertEquals("Algebra", event.getTitle());
		assertEquals(MON, event.getTDay());
		assertSame(o, event.getOccurrence());
		assertEquals(Global.getIntColorForColorIndex(mCourse.getColorIndex()), event.getColor());
		// A class from the app's own data has local event id 0; a device calendar event carries
		// its own id, 42 in the last test.
		assertEquals(0, event.getLocalEventId());
		assertEquals(0, dayList(MON + 1).getItemsCount(null));
		assertEquals(1, dayList(MON + 2).getItemsCount(null));
		// Nothing on MON + 28: the semester ended at MON + 27, although the class runs to MON +
		// 60.
		assertEquals(0, dayList(MON + 28).getItemsCount(null));
		// another day than today: its events are "next"
		assertEquals(1, monday.getGroupsCount(null));
	}

	@Test
	public void holidayBlocksItsDayAndShiftsTheScheduleWithSetting122() {
		// Monday-only class, so its second instance would fall on the holiday at MON + 7.
		OccurrenceObject monday = createClass(MON, 1 << 1, 9, 10);
		HolidayObject holiday = HolidayObject.createHoliday(MON + 7);
		holiday.storeChanges(null);
		// Day attributes are read below, after periodicTask has run.
		Global.periodicTask();
		assertEquals(0, dayList(MON + 7).getItemsCount(null));
		// Without setting 122, the blocked Monday instance does not move to the next day either.
		assertEquals(0, dayList(MON + 8).getItemsCount(null));
		assertTrue(Database.getCurrent().getDayAttributes().getDayInfoForTDay(MON + 7).isHoliday());

		// With setting 122 on, the Monday class appears on MON + 8 as the same occurrence, and the
		// holiday itself stays empty.
		Global.setSettingBool(true, 122);
		assertEquals(0, dayList(MON + 7).getItemsCount(null));
		SingleEventProxyObject shifted = (SingleEventProxyObject) dayList(MON + 8).getItemAtIndex(null, 0);
		assertSame(monday, shifted.getOccurrence());
		assertEquals("holidays", Global.getOverviewPlaceholderStrings(MON + 7)[2]);
	}

	@Test
	public void examShowsOnItsDayAndMarksTheCalendar() {
		ExamObject exam = ExamObject.createExam(mCourse, MON + 3);
		exam.storeChanges(null);
		Global.periodicTask();
		SingleEventProxyObject event = (SingleEventProxyObject) dayList(MON + 3).getItemAtIndex(null, 0);
		assertSame(exam, event.getExam());
		assertTrue(Database.getCurrent().getDayAttributes().getDayInfoForTDay(MON + 3).hasExams());
		assertEquals(1, Database.getCurrent().getDayAttributes().getDayInfoForTDay(MON + 3).getDotsCount());
		// Building a proxy straight from the exam gives the same exam back as building one from
		// the day list.
		assertSame(exam, ((SingleEventProxyObject) Bridge.createEventProxyForExam(exam)).getExam());
	}

	@Test
	public void notesAreKeptPerInstanceAcrossARestart() {
		createClass(MON, (1 << 1) | (1 << 3), 9, 10);
		SingleEventProxyObject monday = (SingleEventProxyObject) dayList(MON).getItemAtIndex(null, 0);
		// Notes go on the Monday instance only, and its serial string is all that is kept across
		// the restart.
		monday.setNotes("Bring the calculator");
		String rep = monday.serialRepresentation();

		Global.finalizeGlobal();
		start();
		// The proxy is rebuilt from the string alone, on a freshly started core over the same data
		// folder.
		SingleEventProxyObject back = (SingleEventProxyObject) ObjectProxy.fromSerialRepresentation(rep, null);
		assertTrue(rep.startsWith(SingleEventProxyObject.class.getName() + ":"));
		assertEquals("Bring the calculator", back.getNotes());
		// The Wednesday instance of the same class has no notes, so notes belong to one instance.
		assertNull(((SingleEventProxyObject) dayList(MON + 2).getItemAtIndex(null, 0)).getNotes());
	}

	@Test
	public void cancelledInstanceGoesAwayAndConvertedOneBecomesAnExam() {
		createClass(MON, (1 << 1) | (1 << 3), 9, 10);
		DayEventsContainer monday = dayList(MON);
		// One flag per asynchronous action, set by that action's completion callback.
		final boolean[] done = new boolean[2];
		((SingleEventProxyObject) monday.getItemAtIndex(null, 0)).onCancelEvent(null, ok -> done[0] = ok);
		Global.periodicTask();
		assertTrue(done[0]);
		// The same container object now reports 0, without being rebuilt.
		assertEquals(0, monday.getItemsCount(null));

		DayEventsContainer wednesday = dayList(MON + 2);
		((SingleEventProxyObject) wednesday.getItemAtIndex(null, 0)).onConvertToExam(null, ok -> done[1] = ok);
		Global.periodicTask();
		assertTrue(done[1]);
		// Wednesday still lists one item, but it now wraps an exam.
		assertEquals(1, wednesday.getItemsCount(null));
		assertNotNull(((SingleEventProxyObject) wednesday.getItemAtIndex(null, 0)).getExam());
	}

	/** Records the rects that the core asks it to draw. */
	static class RecordingRenderer extends WeekViewRenderer {
		/**
		 * One {x, y, w, h} per drawn event, in draw order.
		 */
		final ArrayList<int[]> rects = new ArrayList<>();

		RecordingRenderer(int week, ObjectProxy container) {
			super(RuntimeEnvironment.getApplication(), week, container);
		}

		@Override
		public void renderEvent(int x, int y, int w, int h, int bgr, int bgrLight, int headerTxColor, String text1, String text2, boolean isExam) {
			rects.add(new int[] { x, y, w, h });
		}
	}

	@Test
	public void weekViewLaysOverlappingClassesSideBySideAndFindsTheTappedOne() {
		// 9-11 and 10-12 overlap from 10 to 11 on the Monday.
		createClass(MON, 1 << 1, 9, 11);
		OccurrenceObject second = createClass(MON, 1 << 1, 10, 12);
		int week = ModelUtils.getWeekFromTDay(MON);
		ObjectProxy container = Bridge.createWeekViewContainer();
		// The container is given its week before the renderer is built on it.
		Global.weekViewContainerSetWeek(container.ptr(), week);
		RecordingRenderer renderer = new RecordingRenderer(week, container);
		WeekView view = new WeekView(RuntimeEnvironment.getApplication());
		view.setRenderer(renderer, false);
		// Measured at exactly 700 by 1000, the same size as the bitmap drawn into.
		view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		renderer.drawEvents(new Canvas(Bitmap.createBitmap(700, 1000, Bitmap.Config.ARGB_8888)), view, false);

		assertEquals(2, renderer.rects.size());
		int[] a = renderer.rects.get(0), b = renderer.rects.get(1);
		// The first rect ends at or left of the second's left edge, so the two sit side by side
		// rather than on top of each other.
		assertTrue(a[0] + a[2] <= b[0]);
		assertTrue(b[1] > a[1]);
		// Probes one pixel inside the second rect's left edge and two pixels above its bottom;
		// that point lies right of the first rect.
		SingleEventInfo hit = renderer.getEventAtPosition(new Point(b[0] + 1, b[1] + b[3] - 2), false);
		assertSame(second, hit.getSingleEventObject().getOccurrence());
		// The top-right corner holds no event.
		assertNull(renderer.getEventAtPosition(new Point(650, 5), false));
		// the all-day strip measures with no renderer: no rows
		assertEquals(0, renderer.drawEvents(null, null, true));
	}

	@Test
	public void nextReminderFollowsTheSettingsAndADeliveredOneIsNotDueAgain() {
		int today = ModelUtils.getTDayForToday();
		Calendar now = Calendar.getInstance();
		// Current time as seconds after midnight, used to place a class a few minutes ahead.
		int nowSecs = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		ExamObject exam = ExamObject.createExam(mCourse, today + 1);
		exam.setValueNamed(10 * 3600, ExamObject.PROP_FROM, false);
		Calendar due = ModelUtils.getCalendarForTDay(today + 1);
		due.add(Calendar.HOUR_OF_DAY, 9);
		// The exam starts at 10:00 tomorrow and the reminder is expected at 9:00 tomorrow. The
		// expected value is in seconds from now, with 2 s tolerance.
		assertEquals((due.getTimeInMillis() - System.currentTimeMillis()) / 1000, Global.getNextNotificationTime(), 2);

		// a class starting in 5 minutes, reminded 10 minutes before (setting 150)
		OccurrenceObject o = OccurrenceObject.createOccurrence(mCourse, true, today);
		o.setValueNamed(OccurrenceObject.TYPE_SINGLE, OccurrenceObject.PROP_TYPE, true);
		// The class runs from 300 s to 3900 s after now, one hour long.
		o.setValueNamed(nowSecs + 300, OccurrenceObject.PROP_FROM, true);
		o.setValueNamed(nowSecs + 3900, OccurrenceObject.PROP_TO, true);
		o.storeChanges(null);
		final ArrayList<String[]> posted = new ArrayList<>();
		NotificationEnumCallback receiver = (alarmName, title, text, type, uid) -> {
			posted.add(new String[] { title, String.valueOf(type), uid });
			return true;
		};
		// The receiver records title, type and uid of each posted reminder and returns true.
		Global.enumerateCurrentNotifications(receiver, true);
		assertEquals(1, posted.size());
		assertEquals("Algebra", posted.get(0)[0]);
		assertEquals("2", posted.get(0)[1]);
		// parseInt throws unless the uid is a whole number.
		Integer.parseInt(posted.get(0)[2]);
		// The type 2 reported for the reminder, with its uid, reopens the same occurrence.
		ObjectProxy opened = ObjectProxy.fromNtfParams(2, posted.get(0)[2]);
		assertSame(o, ((SingleEventProxyObject) opened).getOccurrence());
		Global.enumerateCurrentNotifications(receiver, true);
		// A second enumeration posts nothing new, because the reminder was already delivered.
		assertEquals(1, posted.size());

		Global.setSettingBool(false, 159);
		// With setting 159 off, no next notification time of zero or more is reported.
		assertFalse(Global.getNextNotificationTime() >= 0);
	}

	/** A device calendar holding one event, 14:00-15:00 on the Friday of MON's week. */
	public static class OneEventCalendar extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Column names come from the caller's projection. Row values are positional, so their
			// order must match the projection the core asks for.
			MatrixCursor c = new MatrixCursor(projection);
			int julian = MON + 4 + 2440588;
			// The calendars query gets one calendar row; its 3L appears again in the instance row,
			// which also carries 42, read later as the local event id.
			if (uri.getPath().startsWith("/calendars"))
				c.addRow(new Object[] { 3L, "me", "Home", 0x3366CC });
			if (uri.getPath().startsWith("/instances"))
				c.addRow(new Object[] { 7L, julian, julian, "Home", 0x3366CC, "Dentist", "", "Main Street", 0, 14 * 60, 15 * 60, 3L,
						0L, 0L, 42L });
			return c;
		}

		/**
		 * Only queries are served; inserts, updates and deletes change nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The same calendar, refused until the user grants the calendar permission. */
	public static class LockedCalendar extends OneEventCalendar {
		/**
		 * Static, so it outlives the provider instance; the test that sets it to true sets it back
		 * to false.
		 */
		static boolean sLocked;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Throws as a calendar query made without the permission would.
			if (sLocked)
				throw new SecurityException("READ_CALENDAR");
			return super.query(uri, projection, selection, args, sortOrder);
		}
	}

	@Test
	public void deviceCalendarEventsShowOnceTheCalendarPermissionIsGranted() {
		// Registered under the calendar authority, so the core's calendar queries reach this
		// provider.
		Robolectric.setupContentProvider(LockedCalendar.class, CalendarContract.AUTHORITY);
		Global.setSettingBool(true, 300);
		LockedCalendar.sLocked = true;
		assertEquals(0, dayList(MON + 4).getItemsCount(null));
		// A refused query yields an empty day and sets the permission-failure flag.
		assertTrue(NativeCalendarProvider.isLastLoadFailedOnNoPermissions());
		// granted in the system settings: no provider change comes, the next look reads the calendar
		LockedCalendar.sLocked = false;
		// A new day list queries again and now finds the event, with no provider change
		// notification.
		assertEquals(1, dayList(MON + 4).getItemsCount(null));
		assertFalse(NativeCalendarProvider.isLastLoadFailedOnNoPermissions());
	}

	@Test
	public void deviceCalendarEventsShowWithSetting300AndOpenInTheCalendar() {
		Robolectric.setupContentProvider(OneEventCalendar.class, CalendarContract.AUTHORITY);
		// Before setting 300 is on, device calendar events are not listed.
		assertEquals(0, dayList(MON + 4).getItemsCount(null));
		Global.setSettingBool(true, 300);
		SingleEventProxyObject event = (SingleEventProxyObject) dayList(MON + 4).getItemAtIndex(null, 0);
		assertEquals("Dentist", event.getTitle());
		assertEquals("Main Street", event.getLocationString());
		assertEquals(42, event.getLocalEventId());
		assertEquals(9, event.getMonthDay());
		// The serial string of a device event names it by its event id, not by a stored object.
		assertEquals(SingleEventProxyObject.class.getName() + ":calendar:42", event.serialRepresentation());
		// Robolectric records the activity started here; it is a VIEW intent on the event's
		// content URI with id 42.
		MainActivity.processItemWithRep(RuntimeEnvironment.getApplication(), event.serialRepresentation());
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 42), opened.getData());
	}
}
