/*
 * Lists one course's stored grading scale letters in a single flat group, highest minimum first;
 * setCourse swaps the course and rebuilds.
 */
package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;

/** The letters of a course's grading scale, highest first (flat). */
public class GradingScalesListContainer extends ListContainer {
	private Course mCourse;

	public GradingScalesListContainer() {
		// Mask bits 2 and 10 reload the list on course or scale changes; false makes the list
		// flat.
		super((1L << 2) | (1L << 10), false);
	}

	public void setCourse(Course course) {
		mCourse = course;
		reload();
	}

	@Override
	protected void build(ArrayList<Group> groups) {
		Group g = new Group(0, null);
		if (mCourse != null && mCourse.isStored()) g.items.addAll(stored(10, GradingScale.COURSE, mCourse));
		g.items.sort((a, b) -> Float.compare(b.getFloat(GradingScale.MIN_VAL, 0), a.getFloat(GradingScale.MIN_VAL, 0)));
		groups.add(g);
	}
}
