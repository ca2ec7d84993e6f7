package com.pelvelio.istudiezpro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvelio.istudiezpro.bridge.NativeEventCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The core as Global calls it; a plain Application while App's classes are not all written. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelCoreTest {
	CoreTestHost host;

	@Before
	public void setUp() {
		host = CoreTestHost.start();
	}

	@After
	public void tearDown() {
		Core.finish();
	}

	@Test
	public void semesterAndCourseAreStoredAndReadBackAfterReopen() {
		Entity sem = Core.createNewObject(1, 0, 0);
		assertNull(sem.getUid());
		sem.setValue(Semester.NAME, "Fall", true);
		Model.finalizeChanges(sem, null);
		Entity course = Core.createNewObject(2, sem.handle(), 0);
		// as the course screens do: the name staged, then the colour written at once
		course.setValue(Course.NAME, "Algebra", true);
		course.setValue(Course.COLOR_INDEX, 3, false);
		String uid = Model.serialRepresentation(course);

		host.reopen();
		Entity back = Model.objectForSerialRepresentation(uid);
		assertEquals("Algebra", back.get(Course.NAME));
		assertEquals(3, back.get(Course.COLOR_INDEX));
		assertEquals("Fall", back.getRef(Course.SEMESTER).get(Semester.DISPLAY_NAME));
	}

	@Test
	public void revertDropsStagedChanges() {
		Entity holiday = Core.createNewObject(8, Dates.today(), 0);
		holiday.setValue(Holiday.NAME, "Spring break", false);
		holiday.setValue(Holiday.NAME, "Typo", true);
		assertEquals("Typo", holiday.get(Holiday.NAME));
		holiday.revert();
		assertEquals("Spring break", holiday.get(Holiday.NAME));
	}

	@Test
	public void confirmedDeleteRemovesDependentsDeclinedKeepsThem() {
		Entity sem = Core.createNewObject(1, 0, 0);
		Model.finalizeChanges(sem, null);
		Entity course = Core.createNewObject(2, sem.handle(), 0);
		Model.finalizeChanges(course, null);
		final boolean[] result = new boolean[1];

		host.answer = 1;
		Model.deleteWithConfirmation(sem, done -> result[0] = done);
		assertFalse(result[0]);
		assertTrue(course.isStored());

		host.answer = 0;
		Model.deleteWithConfirmation(sem, done -> result[0] = done);
		assertTrue(result[0]);
		assertFalse(sem.isValid());
		assertFalse(course.isValid());
		assertEquals(0, Model.counts()[1]);
	}

	@Test
	public void linksAndWeakReferencesFollowDeletes() {
		Entity sem = Core.createNewObject(1, 0, 0);
		Model.finalizeChanges(sem, null);
		Entity course = Core.createNewObject(2, sem.handle(), 0);
		Model.finalizeChanges(course, null);
		Entity teacher = Core.createNewObject(7, 0, 0);
		teacher.setValue(Instructor.NAME, "Ada", false);
		Entity weight = Core.createNewObject(9, course.handle(), 0);
		Model.finalizeChanges(weight, null);
		Entity cls = Core.createNewObject(3, course.handle(), -1);
		cls.setValue(Occurrence.INSTRUCTORS, new HashSet<>(Arrays.asList(teacher)), true);
		Model.finalizeChanges(cls, null);
		Entity exam = Core.createNewObject(4, course.handle(), -1);
		exam.setValue(GradingItem.WEIGHT, weight, false);

		host.reopen();
		cls = Model.objectForSerialRepresentation(cls.getUid());
		exam = Model.objectForSerialRepresentation(exam.getUid());
		teacher = Model.objectForSerialRepresentation(teacher.getUid());
		assertEquals(Collections.singleton(teacher), cls.get(Occurrence.INSTRUCTORS));
		assertEquals("Ada", Instructor.sortedNames(new ArrayList<>(InstructorLink.instructorsOf(cls, 12))));
		host.answer = 0;
		Model.deleteWithConfirmation(teacher, null);
		Model.deleteWithConfirmation(exam.getRef(GradingItem.WEIGHT), null);
		assertTrue(((Set<?>) cls.get(Occurrence.INSTRUCTORS)).isEmpty());
		assertTrue(exam.isValid());
		assertNull(exam.get(GradingItem.WEIGHT));
	}

	@Test
	public void changesFireListenersOnceOnTheNextTick() {
		final long[] masks = new long[2];
		NativeEventCallback cb = new NativeEventCallback() {
			public void onNativeEventFired(int evt) {
				masks[0]++;
				masks[1] |= Changes.signalingMask();
			}

			public String getListenerUUID() {
				return "test";
			}
		};
		Listeners.add(Listeners.DB_ENTITIES, cb, 2);
		Listeners.add(Listeners.DB_ENTITIES, cb, 2);
		Entity sem = Core.createNewObject(1, 0, 0);
		sem.setValue(Semester.NAME, "A", false);
		sem.setValue(Semester.NAME, "B", false);
		assertEquals(0, masks[0]);
		Core.periodicTask();
		assertEquals(1, masks[0]);
		assertEquals(1 << 1, masks[1]);
		assertEquals(0, Changes.signalingMask());
		Listeners.remove(Listeners.DB_ENTITIES, cb);
	}

	@Test
	public void missingStringKeyAnswersTheKey() {
		assertEquals("All day", Strings.get("STAllDay"));
		assertEquals("No such key", Strings.get("No such key"));
	}

	@Test
	public void settingSurvivesReopen() {
		Settings.set(123, 5);
		host.reopen();
		assertEquals(5, Settings.getInt(123));
		assertEquals(62, Settings.getInt(110));
	}
}
