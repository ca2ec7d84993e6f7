package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;

/**
 * All semesters in groups by their time position against a reference day (today unless set):
 * Current, Future, Past. Current and past ones newest first, future ones soonest first.
 */
public class SemestersListContainer extends ListContainer {
	/** Reference day (semestersContainerSetToday); -1 = today. */
	private int mToday = -1;

	public SemestersListContainer() {
		super(1L << 1, true);
	}

	public void setToday(int tday) {
		mToday = tday;
		reload();
	}

	@Override
	protected void build(ArrayList<Group> groups) {
		int today = mToday >= 0 ? mToday : Dates.today();
		Group current = new Group(1, null), future = new Group(3, null), past = new Group(2, null);
		for (Entity e : stored(1, 0, null)) {
			switch (((Semester) e).timePosition(today)) {
				case 1: current.items.add(e); break;
				case 2: past.items.add(e); break;
				default: future.items.add(e); break;
			}
		}
		current.items.sort(byInt(Semester.START, 0).reversed());
		past.items.sort(byInt(Semester.START, 0).reversed());
		future.items.sort(byInt(Semester.START, 0));
		groups.add(current);
		groups.add(future);
		groups.add(past);
	}
}
