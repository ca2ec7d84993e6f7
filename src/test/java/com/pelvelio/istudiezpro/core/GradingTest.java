/*
 * Robolectric tests of the grading maths driven straight through the core. make builds entities
 * with Core.createNewObject, sets their values and commits them with Model.finalizeChanges.
 * Settings.set switches grade modes, and CourseStatistics, Semester.GPA and GradeScales report the
 * results as strings. Each test gets a new core from CoreTestHost.start, holding one semester and
 * one course, and Core.finish closes it afterwards.
 */
package com.pelvelio.istudiezpro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.model.GPAScalesContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Map;

/**
 * Grading maths as the glue calls the core (getObjectValue/setObjectValue, settings, course
 * statistics); the GPA scales through model.GPAScalesContainer, as the GPA screen does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GradingTest {
	Semester semester;
	Course course;

	@Before
	public void setUp() {
		CoreTestHost.start();
		semester = (Semester) make(1, 0, 0);
		course = (Course) make(2, semester.handle(), 0);
	}

	@After
	public void tearDown() {
		Core.finish();
	}

	/**
	 * values alternates an Integer key and its value, so an odd length throws on values[i + 1].
	 * The entity is committed before it is returned.
	 */
	static Entity make(int type, long a, long b, Object... values) {
		Entity e = Core.createNewObject(type, a, b);
		for (int i = 0; i < values.length; i += 2)
			e.setValue((Integer) values[i], values[i + 1], true);
		Model.finalizeChanges(e, null);
		return e;
	}

	/** A completed item of the course graded earned of total, as QuickGradeDialog stores it. */
	Entity graded(int type, Entity weight, float earned, float total) {
		return make(type, course.handle(), -1, GradingItem.WEIGHT, weight, GradingItem.GRADE_EARNED, earned,
				GradingItem.GRADE_TOTAL, total, GradingItem.COMPLETED, true);
	}

	/**
	 * First string of the GRADE statistic, the course grade as the screen shows it.
	 */
	String courseGrade(Course c) {
		CourseStatistics s = new CourseStatistics();
		s.setCourse(c);
		return (String) s.strings(CourseStatistics.GRADE)[0];
	}

	/** Fields named as in fragments.GradingWeightsFragment.GradingWeightRep (read by reflection). */
	static class Rep {
		String mUID;
		String mName;
		float mWeight;
		Object mObject;
		long mNativeWeight;

		Rep(long handle, String name, float weight) {
			mNativeWeight = handle;
			mName = name;
			mWeight = weight;
		}
	}

	@Test
	public void weightedItemsGiveTheCoursePercentAndLetter() {
		Entity exams = make(9, course.handle(), 0, GradingWeight.NAME, "Exams", GradingWeight.WEIGHT, .6f);
		Entity homework = make(9, course.handle(), 0, GradingWeight.NAME, "Homework", GradingWeight.WEIGHT, .4f);
		graded(6, homework, 8, 10);
		graded(6, homework, 10, 10);
		Entity exam = graded(4, exams, 70, 100);
		make(6, course.handle(), -1, GradingItem.WEIGHT, exams, GradingItem.GRADE_EARNED, 0f,
				GradingItem.GRADE_TOTAL, 10f);  // not completed: left out

		// 0.6 * 70/100 + 0.4 * 18/20 = 0.78
		assertEquals("78%", courseGrade(course));
		// The exam alone is 70/100.
		assertEquals("70%", exam.getValue(GradingItem.GRADE_STR, 0));

		// letters: the new course took the global A-F letters; a boundary belongs to the higher one
		Settings.set(205, 1);
		// 78% falls in the C band.
		assertEquals("C", courseGrade(course));
		assertEquals("C", exam.getValue(GradingItem.GRADE_STR, 0));
		Entity eighty = graded(6, homework, 8, 10);
		// 8/10 is exactly 0.8, on the boundary, and gives B.
		assertEquals("B", eighty.getValue(GradingItem.GRADE_STR, 0));
		assertEquals("A, B, C, D, F", course.get(Course.SCALES_STRING));
	}

	@Test
	public void pointsModeUsesEarnedPointsAndPercentModeItsRatio() {
		Entity a = graded(6, null, 45, 50);
		assertEquals("90%", a.getValue(GradingItem.GRADE_STR, 0));
		Settings.set(203, true);
		// Setting 203 on shows two decimals: 0.9 gives "90.00%".
		assertEquals("90.00%", a.getValue(GradingItem.GRADE_STR, 0));

		// Setting 205 = 2 switches to points, with the range set by settings 206 and 207; setting
		// 1000 names it "Points (0 - 4)".
		Settings.set(205, 2);
		Settings.set(206, 0f);
		Settings.set(207, 4f);
		a.setValue(GradingItem.GRADE_EARNED, 3f, false);
		a.setValue(GradingItem.GRADE_TOTAL, 1f, false);
		Entity b = graded(6, null, 3.5f, 1);
		assertEquals("3", a.getValue(GradingItem.GRADE_STR, 0));
		// The course shows the mean of 3 and 3.5: (3 + 3.5) / 2 = 3.25.
		assertEquals("3.25", courseGrade(course));
		b.setValue(GradingItem.GRADE_TOTAL, 0f, false);  // earned 0 or no grade: total 0
		assertNull(b.getValue(GradingItem.GRADE_STR, 0));
		assertEquals("Points (0 - 4)", Settings.get(1000));
	}

	@Test
	public void finalGradeReplacesTheComputedGrade() {
		graded(6, null, 5, 10);
		assertEquals("50%", courseGrade(course));
		// Before a final grade is enabled, its string is "None".
		assertEquals("None", course.get(Course.FINAL_GRADE_STR));
		course.setValue(Course.FINAL_ENABLED, true, false);
		course.setValue(Course.FINAL_GRADE, .95f, false);
		assertEquals("95%", courseGrade(course));
		assertEquals("95%", course.get(Course.FINAL_GRADE_STR));
		CourseStatistics s = new CourseStatistics();
		s.setCourse(course);
		// The second string tells that the grade shown is the final one.
		assertEquals("Final Grade", s.strings(CourseStatistics.GRADE)[1]);
	}

	@Test
	public void semesterGpaWeighsCoursesByCredits() {
		Course other = (Course) make(2, semester.handle(), 0, Course.CREDIT, 1f);
		course.setValue(Course.CREDIT, 3f, false);
		for (Object[] c : new Object[][] { { course, .95f }, { other, .75f } }) {
			((Course) c[0]).setValue(Course.FINAL_ENABLED, true, false);
			((Course) c[0]).setValue(Course.FINAL_GRADE, c[1], false);
		}
		make(2, semester.handle(), 0, Course.CREDIT, 5f);  // no grade: left out

		// letters A (4) and C (2) by the default letter GPA scale: (3 * 4 + 1 * 2) / 4
		Settings.set(205, 1);
		GPAScalesContainer letters = GPAScalesContainer.getLetterGPA();
		// revert reloads the saved scale, which here has five entries.
		letters.revert();
		assertEquals(5, letters.getCount());
		assertEquals("GPA: 3.50", semester.get(Semester.GPA));

		// percents through a saved percent scale (setting 209): 0.95 -> 4, 0.75 -> 1
		Settings.set(205, 0);
		Settings.set(209, true);
		GPAScalesContainer percents = GPAScalesContainer.getPercentsGPA();
		percents.revert();
		while (percents.getCount() > 0) percents.deleteScaleAt(0);
		percents.setItemAtIndex(4, .9f, 1, -1);
		percents.setItemAtIndex(1, 0, .9f, -1);
		percents.save();
		// Saved and reloaded, so the check below reads the stored scale. (3 * 4 + 1 * 1) / 4 =
		// 3.25.
		percents.revert();
		assertArrayEquals(new float[] { 1, 0, .9f }, percents.getPercentValues(1), 0);
		assertEquals("GPA: 3.25", semester.get(Semester.GPA));
		assertEquals("3.25", Settings.get(210));

		Settings.set(200, false);
		// With setting 200 off, the semester reports no GPA.
		assertNull(semester.get(Semester.GPA));
	}

	@Test
	public void weightsSetterUpdatesCreatesAndDeletes() {
		Entity exams = make(9, course.handle(), 0, GradingWeight.NAME, "Exams", GradingWeight.WEIGHT, .5f);
		Entity homework = make(9, course.handle(), 0, GradingWeight.NAME, "Homework", GradingWeight.WEIGHT, .5f);
		Entity item = graded(6, homework, 1, 1);

		// Exams is passed with its handle and gets a new weight; Labs has handle 0 and is created;
		// Homework is not passed.
		course.setValue(Course.GRADING_WEIGHTS, new Object[] { new Rep(exams.handle(), "Exams", .7f),
				new Rep(0, "Labs", .3f) }, false);

		GradingWeight[] w = (GradingWeight[]) course.get(Course.GRADING_WEIGHTS);
		assertEquals(2, w.length);
		assertTrue(w[0] == exams);
		assertEquals(.7f, w[0].getFloat(GradingWeight.WEIGHT, 0), 0);
		assertEquals("Labs", w[1].getString(GradingWeight.NAME));
		// Homework was left out, so it is deleted, and the item that used it loses its weight
		// reference.
		assertFalse(homework.isValid());
		assertNull(item.getRef(GradingItem.WEIGHT));
		// The item now lists the course's two weights.
		assertEquals(2, ((GradingWeight[]) item.getValue(GradingItem.WEIGHTS, 0)).length);
	}

	static ArrayList<String> letters(Course c) {
		ArrayList<String> r = new ArrayList<>();
		for (GradeScales.Item i : GradeScales.forCourse(c).items) r.add(i.name);
		return r;
	}

	@Test
	public void scaleTemplatesApplyToNewCoursesOrToAll() {
		Map<?, ?> templates = (Map<?, ?>) Settings.get(2000);
		// Setting 2000 holds the scale templates, keyed by name.
		assertTrue(templates.containsKey(GradeScales.CUSTOM) && templates.containsKey("af_pm"));

		ListsTest.Counter grades = new ListsTest.Counter();
		// Counts GRADE_SETTINGS events; it is removed again after one firing is checked.
		Listeners.add(Listeners.GRADE_SETTINGS, grades, 105);
		GradeScales.save(1, 0, 100, "af_pm", null, false);
		Core.periodicTask();
		assertEquals(1, grades.fired);
		Listeners.remove(Listeners.GRADE_SETTINGS, grades);
		assertEquals(5, letters(course).size());
		// With last argument false, only new courses take the template: the old course keeps 5
		// letters, a new one gets 13.
		assertEquals(13, letters((Course) make(2, semester.handle(), 0)).size());

		GradeScales.save(1, 0, 100, null, new GradeScales.Item[] { new GradeScales.Item("x", "Good", .5f, 1),
				new GradeScales.Item("y", "Poor", 0, .5f) }, true);
		assertEquals("[Good, Poor]", letters(course).toString());
		assertEquals("Custom", Settings.get(1002));
		assertEquals(2, ((GradeScales.ScaleSet) ((Map<?, ?>) Settings.get(2000)).get("custom")).items.size());

		course.setValue(Course.GRADING_SCALES, new Object[] { "Top", 0.8f, 1f }, false);
		// A course-level value replaces the global scale for that course only.
		assertEquals("[Top]", letters(course).toString());
	}

	@Test
	public void statisticsCountWhatIsLeftAfterToday() {
		int today = Dates.today();
		CourseStatistics s = new CourseStatistics();
		s.setCourse(course);
		assertFalse(s.hasClasses() || s.hasExams());
		ListsTest.Counter changed = new ListsTest.Counter();
		Listeners.add(s, changed, 106);

		make(3, course.handle(), -1, Occurrence.START, today + 1, Occurrence.END, today + 7,
				Occurrence.REPEAT_WEEKDAYS, 127);
		make(4, course.handle(), today + 5);
		// The past exam is not counted; the one at today + 5 is.
		make(4, course.handle(), today - 1);
		make(6, course.handle(), -1);
		// One item is not completed and one is completed, giving 1 left and 1 passed.
		make(6, course.handle(), -1, GradingItem.COMPLETED, true);
		Core.periodicTask();

		// The listener added on s fired after periodicTask.
		assertTrue(changed.fired > 0);
		assertTrue(s.hasClasses() && s.hasExams());
		assertEquals("7", s.strings(CourseStatistics.CLASSES_LEFT)[0]);
		assertEquals("1", s.strings(CourseStatistics.EXAMS_LEFT)[0]);
		assertEquals("1", s.strings(CourseStatistics.ASS_LEFT_SHORT)[0]);
		assertEquals("1", s.strings(CourseStatistics.ASS_PASSED_SHORT)[0]);
	}
}
