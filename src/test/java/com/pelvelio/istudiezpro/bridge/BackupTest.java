/*
 * Robolectric tests of whole-database operations through the Global static calls and the model
 * proxies. They cover making and loading a backup file, reading a backup's counts, loading sample
 * data, deleting everything and copy/paste through ClipboardUtils. The semester and course helpers
 * build objects with staged values and no storeChanges call. After a load or restart, a test finds
 * an object again only through its serial representation, because the old proxy is no longer
 * valid. Delete-all and setting changes reach listeners and lists only after Global.periodicTask
 * runs.
 */
package com.pelvelio.istudiezpro.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseGradingScalesContainer;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.CoursesContainer;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.DayAssignmentsContainer;
import com.pelvelio.istudiezpro.model.HolidaysContainer;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.model.InstructorsContainer;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.OccurrencesContainer;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.model.SemestersContainer;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Backups, delete-all, sample data and copy/paste through Global and the proxies (App started the bridge). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * New semester with its name set through the generic property setter.
	 */
	SemesterObject semester(String name) {
		SemesterObject s = SemesterObject.createSemester();
		s.setValueNamed(name, SemesterObject.PROP_NAME, false);
		return s;
	}

	/**
	 * New course in the given semester with a name and colour index 2.
	 */
	CourseObject course(SemesterObject semester, String name) {
		CourseObject c = CourseObject.createCourse(semester);
		c.setName(name, true);
		c.setColorIndex(2, false);
		return c;
	}

	@Test
	public void backupLoadedAfterChangesGivesTheFirstDataBack() {
		CourseObject course = course(semester("Fall"), "Algebra");
		OccurrenceObject.createOccurrence(course, true, -1).storeChanges(null);
		InstructorObject instructor = InstructorObject.createInstructor();
		instructor.setFullName("Ann Lee");
		instructor.setValueNamed(new byte[] { 1, 2, 3 }, InstructorObject.PROP_IMAGE_DATA, false);
		Global.setSettingInt(5, SettingsStorage.ASS_UPCOMING_DAYS, null);
		// Taken before the backup so the course can be looked up again once loading has made this
		// proxy invalid.
		String rep = course.serialRepresentation();
		String path = Global.createBackupFile();
		assertTrue(path.endsWith(".istd"));

		// Every change from here on comes after the backup and should be undone by loading it.
		course.setName("Changed", false);
		instructor.deleteObjectWithConfirmation(null);
		semester("Spring");
		Global.setSettingInt(7, SettingsStorage.ASS_UPCOMING_DAYS, null);

		// Loading replaces the current data wholesale: the old course proxy goes invalid and the
		// counts go back to what they were at backup time.
		assertTrue(Global.loadBackupFile(path));
		assertFalse(course.isValid());
		assertArrayEquals(new int[] { 1, 1, 0, 0, 1 }, Global.getDBObjectsCount());
		CourseObject back = (CourseObject) DBObjectProxy.fromSerialRepresentation(rep);
		assertEquals("Algebra", back.getName());
		assertEquals("Fall", back.getSemester().getDisplayName());
		OccurrencesContainer items = new OccurrencesContainer();
		items.setCourse(back);
		assertEquals(1, items.getCount());
		// The instructor deleted after the backup is back, including its binary image.
		InstructorObject ann = (InstructorObject) new InstructorsContainer().getObjectAtIndex(0);
		assertEquals("Ann Lee", ann.getFullName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) ann.getValueNamed(InstructorObject.PROP_IMAGE_DATA));
		// Settings are part of the backup: 5 returns, not the later 7.
		assertEquals(5, Global.getSettingInt(SettingsStorage.ASS_UPCOMING_DAYS));
	}

	@Test
	public void backupInfoCountsAndRefusesAFileThatIsNoBackup() throws Exception {
		CourseObject course = course(semester("Fall"), "Algebra");
		course(course.getSemester(), "Biology");
		AssignmentObject.createAssignment(course, -1).storeChanges(null);
		// The info array for a fresh backup. Slot 1 holds a Long. Slots 2 to 5 hold counts, and
		// the 2 in slot 3 can only be the two courses, since nothing else was created twice.
		Object[] info = Global.getBackupInfo(Global.createBackupFile());
		assertTrue(info[1] instanceof Long);
		assertEquals(Integer.valueOf(1), info[2]);
		assertEquals(Integer.valueOf(2), info[3]);
		assertEquals(Integer.valueOf(0), info[4]);
		assertEquals(Integer.valueOf(1), info[5]);

		// A text file with the backup extension: the extension alone does not make it a backup.
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.istd");
		try (FileWriter w = new FileWriter(text)) {
			w.write("just some text");
		}
		assertNull(Global.getBackupInfo(text.getPath()));
		assertFalse(Global.loadBackupFile(text.getPath()));
		// The refused load left the database as it was, still with both courses.
		assertEquals(2, Global.getDBObjectsCount()[1]);
	}

	@Test
	public void sampleDataFillsTheEmptyDatabaseAroundToday() {
		// Each test starts from an empty database.
		assertFalse(Global.dbHasData());
		Global.dbLoadSampleData();
		int[] counts = Global.getDBObjectsCount();
		for (int n : counts) assertTrue(n > 0);
		assertTrue(Global.dbHasObjectOfType(Global.OBJECT_TYPE_OCCURRENCE));
		assertTrue(new HolidaysContainer().getCount() > 0);
		SemesterObject s = (SemesterObject) new SemestersContainer().getObjectAtIndex(0);
		// 1 is the time position of a current semester, so the sample semester is placed around
		// today.
		assertEquals(1, s.getTimePosition());
	}

	@Test
	public void deleteAllEmptiesEveryListAndFiresTheErasedEvent() {
		Global.dbLoadSampleData();
		SemestersContainer semesters = new SemestersContainer();
		assertTrue(semesters.getCount() > 0);
		final int[] fired = { 0 };
		NativeEventCallback listener = new NativeEventCallback() {
			public void onNativeEventFired(int evt) { fired[0] = evt; }
			public String getListenerUUID() { return "test"; }
		};
		// The number given here, 124, is the event the listener later receives.
		Global.dbDidErasedAddListener(listener, 124);

		Global.dbDeleteAllData(false);
		// The erased event reaches the listener only after this tick.
		Global.periodicTask();
		assertEquals(124, fired[0]);
		assertFalse(Global.dbHasData());
		// A list created before the delete reports zero afterwards.
		assertEquals(0, semesters.getCount());
		assertEquals(0, new HolidaysContainer().getCount());
		// Removed so the listener does not outlive this test.
		Global.dbDidErasedRemoveListener(listener);
	}

	@Test
	public void copiedCoursePastedIntoAnotherSemesterIsANewCourseWithItsClasses() {
		CourseObject course = course(semester("Fall"), "Algebra");
		OccurrenceObject.createOccurrence(course, true, -1).storeChanges(null);
		SemesterObject spring = semester("Spring");
		ClipboardUtils.copyObject(course);
		assertTrue(ClipboardUtils.containsObjectOfClass(CourseObject.class));

		// Pasting with a semester as context puts the course into that semester.
		assertTrue(ClipboardUtils.pasteInContext(spring, null));
		CoursesContainer courses = new CoursesContainer();
		courses.setSemester(spring);
		assertEquals(1, courses.getCount());
		CourseObject copy = (CourseObject) courses.getObjectAtIndex(0);
		assertEquals("Algebra", copy.getName());
		// The paste creates a new object with its own UID, not a move of the original.
		assertNotEquals(course.getUID(), copy.getUID());
		OccurrencesContainer items = new OccurrencesContainer();
		items.setCourse(copy);
		assertEquals(1, items.getCount());
		// its own letters, not also the global ones that a new course takes
		CourseGradingScalesContainer letters = new CourseGradingScalesContainer(), copied = new CourseGradingScalesContainer();
		letters.setCourse(course);
		copied.setCourse(copy);
		assertTrue(letters.getCount() > 0);
		assertEquals(letters.getCount(), copied.getCount());
	}

	@Test
	public void assignmentPastedIntoADayListGetsThatDueDay() {
		CourseObject course = course(semester("Fall"), "Algebra");
		AssignmentObject a = AssignmentObject.createAssignment(course, -1);
		a.setValueNamed("Essay", AssignmentObject.PROP_TITLE, false);
		int day = ModelUtils.getTDay(2026, 11, 24);
		ClipboardUtils.copyObject(a);

		// With no object context and a day number as the second argument, the pasted assignment
		// takes that day as its due day.
		assertTrue(ClipboardUtils.pasteInContext(null, day));
		DayAssignmentsContainer list = new DayAssignmentsContainer();
		list.setTDay(day);
		assertEquals(1, list.getCount());
		assertEquals("Essay", ((AssignmentObject) list.getObjectAtIndex(0)).getDisplayTitle());
	}
}
