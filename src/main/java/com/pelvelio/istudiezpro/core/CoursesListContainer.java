package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Courses in their stored order. Flat: the courses of one semester (none without one), which can
 * be reordered. Grouped (the course picker): every course under its semester, newest semester
 * first.
 */
public class CoursesListContainer extends ListContainer {
	private final boolean mGroupped;
	private Semester mSemester;

	public CoursesListContainer(boolean groupped) {
		super((1L << 1) | (1L << 2), groupped);
		mGroupped = groupped;
	}

	public void setSemester(Semester semester) {
		mSemester = semester;
		reload();
	}

	static final Comparator<Entity> ORDER = byInt(Course.ORDER, 0).thenComparing(byText(Course.NAME));

	@Override
	protected void build(ArrayList<Group> groups) {
		if (!mGroupped) {
			Group g = new Group(0, null);
			if (mSemester != null && mSemester.isStored()) g.items.addAll(stored(2, Course.SEMESTER, mSemester));
			g.items.sort(ORDER);
			groups.add(g);
			return;
		}
		ArrayList<Entity> semesters = stored(1, 0, null);
		semesters.sort(byInt(Semester.START, 0).reversed());
		for (Entity s : semesters) {
			Group g = new Group(0, null);
			g.items.addAll(stored(2, Course.SEMESTER, s));
			g.items.sort(ORDER);
			groups.add(g);
		}
	}

	/** Moves a course of the semester's list and stores the new order of the list. */
	@Override
	public boolean tryMove(int from, int to) {
		if (mGroupped || groups().isEmpty()) return false;
		ArrayList<Entity> items = groups().get(0).items;
		if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) return false;
		if (from == to) return true;
		items.add(to, items.remove(from));
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getInt(Course.ORDER, 0) != i) items.get(i).setValue(Course.ORDER, i, false);
		return true;
	}
}
