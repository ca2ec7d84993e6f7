/*
 * Checks two core rules directly on Core, Model and Listeners, without any screen. References and
 * link sets between entities must survive a reopen of the store and then follow deletes. Change
 * listeners must get a single callback on the next periodic tick. Each test runs between
 * CoreTestHost.start in setUp and Core.finish in tearDown.
 */
package com.pelvelio.istudiezpro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

/** Rules only the core holds: links and references across deletes, listener delivery. */
@RunWith(RobolectricTestRunner.class)
public class ModelCoreTest {
	/**
	 * Host returned by CoreTestHost.start; the first test uses it to reopen the store and to set
	 * answer before the confirmed deletes.
	 */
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

		// After the reopen, every entity the test asserts on is looked up again by uid, so the
		// checks read the reloaded objects.
		host.reopen();
		cls = Model.objectForSerialRepresentation(cls.getUid());
		exam = Model.objectForSerialRepresentation(exam.getUid());
		teacher = Model.objectForSerialRepresentation(teacher.getUid());
		assertEquals(Collections.singleton(teacher), cls.get(Occurrence.INSTRUCTORS));
		assertEquals("Ada", Instructor.sortedNames(new ArrayList<>(InstructorLink.instructorsOf(cls, 12))));
		host.answer = 0;
		Model.deleteWithConfirmation(teacher, null);
		Model.deleteWithConfirmation(exam.getRef(GradingItem.WEIGHT), null);
		// Deleting the instructor must empty the class's instructor set; deleting the weight must
		// clear the exam's reference to it while the exam stays valid.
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
		// The same callback is added twice with the same arguments and the name is then changed
		// twice, yet after the tick exactly one call is expected.
		Listeners.add(Listeners.DB_ENTITIES, cb, 2);
		Entity sem = Core.createNewObject(1, 0, 0);
		sem.setValue(Semester.NAME, "A", false);
		sem.setValue(Semester.NAME, "B", false);
		// Nothing is delivered while the changes are made; Core.periodicTask is the tick that
		// sends them.
		assertEquals(0, masks[0]);
		Core.periodicTask();
		assertEquals(1, masks[0]);
		// Inside the callback the mask reads 1 << 1 = 2, gathered with |= over any calls; once
		// delivery is over, Changes.signalingMask() is back to 0.
		assertEquals(1 << 1, masks[1]);
		assertEquals(0, Changes.signalingMask());
		// Listeners is reached through static calls, so the registration is undone here at the end
		// of the test.
		Listeners.remove(Listeners.DB_ENTITIES, cb);
	}

}
