package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;

/** The one list of all instructors (by name) or all holidays (by start day), flat. */
public class SharedListContainer extends ListContainer {
	private final int mType;

	/** type: 7 instructors, 8 holidays. */
	public SharedListContainer(int type) {
		// instructors show the courses of their classes and exams
		super(type == 7 ? (1L << 2) | (1L << 3) | (1L << 4) | (1L << 7) | (1L << 12) | (1L << 13) : 1L << type, false);
		mType = type;
	}

	@Override
	protected void build(ArrayList<Group> groups) {
		Group g = new Group(0, null);
		g.items.addAll(stored(mType, 0, null));
		if (mType == 7) g.items.sort(byText(Instructor.LIST_NAME));
		else g.items.sort(byInt(Holiday.START, 0).thenComparing(byText(Holiday.NAME)));
		groups.add(g);
	}
}
