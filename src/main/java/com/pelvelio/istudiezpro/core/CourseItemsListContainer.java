/*
 * Lists one course's classes and exams in two groups, rebuilt whenever setCourse calls reload.
 */
package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;

/** A course's classes (by start date and time), then its exams (by date and time). */
public class CourseItemsListContainer extends ListContainer {
	private Course mCourse;

	public CourseItemsListContainer() {
		super((1L << 2) | (1L << 3) | (1L << 4), true);
	}

	public void setCourse(Course course) {
		mCourse = course;
		reload();
	}

	@Override
	protected void build(ArrayList<Group> groups) {
		// Without a course, or for a course not yet stored, no groups are built.
		if (mCourse == null || !mCourse.isStored()) return;
		Group classes = new Group(0, null), exams = new Group(0, null);
		classes.items.addAll(stored(3, Occurrence.COURSE, mCourse));
		// Classes are sorted by start, and ties are broken by start time of day.
		classes.items.sort(byInt(Occurrence.START, 0).thenComparing(byInt(Occurrence.FROM, 0)));
		exams.items.addAll(stored(4, GradingItem.COURSE, mCourse));
		exams.items.sort(byInt(Exam.DATE, 0).thenComparing(byInt(Exam.FROM, 0)));
		groups.add(classes);
		groups.add(exams);
	}
}
