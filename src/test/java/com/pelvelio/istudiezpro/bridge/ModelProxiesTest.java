/*
 * Robolectric tests of single model objects through the proxies. Each test starts the core with
 * callbacks that answer every alert with a button index the test chooses, and finalizes it
 * afterwards. Persistence checks close and restart the core within a test, then rebuild objects
 * from their serial representation. The tests cover read-back after reopening, reverting staged
 * changes, confirmed and declined cascade deletes, localized string lookup and a setting that
 * outlives a restart.
 */
package com.pelvelio.istudiezpro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.settings.SettingsStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The model core through the proxies, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class ModelProxiesTest {
	/** Answers every alert with the button index set by the test. */
	static class AnsweringCallbacks extends SysCallbacks {
		/**
		 * Button index passed back for every alert. It stays 0 unless a test sets it.
		 */
		int answer;

		@Override
		public void displayAlert(String title, String message, String[] buttonTitles, long callback, long context, int alertType) {
			Global.onAlertButtonClicked(answer, callback, context);
		}
	}

	AnsweringCallbacks mCallbacks = new AnsweringCallbacks();

	/** Starts the core as Bridge.initBridge does (Bridge starts once per process). */
	void start() {
		Application app = RuntimeEnvironment.getApplication();
		Global.initGlobal(app.getDir("data", 0).getPath(), new ResourceLoader(app.getResources(), app.getPackageName()),
				mCallbacks, 2, null, "en", "US", "", null);
	}

	@Before
	public void setUp() {
		start();
	}

	@After
	public void tearDown() {
		Global.finalizeGlobal();
	}

	@Test
	public void semesterAndCourseAreReadBackAfterReopen() {
		// App.onCreate brought the bridge up
		assertFalse(Bridge.initFailed());
		SemesterObject semester = SemesterObject.createSemester();
		semester.setValueNamed("Fall", SemesterObject.PROP_NAME, true);
		semester.storeChanges(null);
		CourseObject course = CourseObject.createCourse(semester);
		// A course is new until stored.
		assertTrue(course.isNew());
		course.setName("Algebra", true);
		course.setColorIndex(3, false);
		// Taken before the core closes, because only this string can locate the course after
		// start() runs again.
		String rep = course.serialRepresentation();

		Global.finalizeGlobal();
		start();
		CourseObject back = (CourseObject) DBObjectProxy.fromSerialRepresentation(rep);
		assertEquals("Algebra", back.getName());
		assertEquals(3, back.getColorIndex());
		assertEquals("Fall", back.getSemester().getDisplayName());
	}

	@Test
	public void revertDropsStagedChanges() {
		// Built from a day number.
		HolidayObject holiday = HolidayObject.createHoliday(20000);
		holiday.setValueNamed("Spring break", HolidayObject.PROP_NAME, false);
		// Revert drops this write, flagged true, and keeps the earlier one, flagged false.
		holiday.setValueNamed("Typo", HolidayObject.PROP_NAME, true);
		Global.revertObjectChanges(holiday.ptr());
		assertEquals("Spring break", holiday.getDisplayName());
	}

	@Test
	public void confirmedDeleteRemovesDependentsDeclinedKeepsThem() {
		SemesterObject semester = SemesterObject.createSemester();
		semester.storeChanges(null);
		CourseObject course = CourseObject.createCourse(semester);
		course.storeChanges(null);
		final boolean[] deleted = new boolean[1];
		ObjectInteractionCallback cb = done -> deleted[0] = done;

		// Answer 1 declines: the callback gets false and the course stays.
		mCallbacks.answer = 1;
		semester.deleteObjectWithConfirmation(cb);
		assertFalse(deleted[0]);
		assertTrue(course.isValid());

		// Answer 0 confirms: the semester goes and takes its course with it.
		mCallbacks.answer = 0;
		semester.deleteObjectWithConfirmation(cb);
		assertTrue(deleted[0]);
		assertFalse(semester.isValid());
		assertFalse(course.isValid());
		// Slot 1 of the counts is the course count, now zero.
		assertEquals(0, Global.getDBObjectsCount()[1]);
	}

	@Test
	public void missingStringKeyAnswersTheKey() {
		assertEquals("All day", Global.getLocalizedString("STAllDay"));
		// An unknown key comes back as itself, and null gives null.
		assertEquals("No such key", Global.getLocalizedString("No such key"));
		assertNull(Global.getLocalizedString(null));
	}

	@Test
	public void settingSurvivesReopen() {
		// The value is written, then read again after closing and restarting the core.
		Global.setSettingInt(5, SettingsStorage.ASS_UPCOMING_DAYS, null);
		Global.finalizeGlobal();
		start();
		assertEquals(5, Global.getSettingInt(SettingsStorage.ASS_UPCOMING_DAYS));
	}
}
