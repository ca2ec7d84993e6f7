/*
 * Takes the stored exams dated from today through today plus the setting's day count, sorts them
 * by date and then by start time, and splits runs of equal date into one group each. Because
 * dependsOn also watches that setting, changing the day count rebuilds the list.
 */
package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.Set;

/** Exams from today to today + setting 125 days, one group per day, by time. */
public class UpcomingExamsListContainer extends ListContainer {
	static final int SETTING_DAYS = 125;

	public UpcomingExamsListContainer() {
		super((1L << 2) | (1L << 4), true);
	}

	@Override
	protected boolean dependsOn(long entityMask, Set<Integer> settings) {
		return super.dependsOn(entityMask, settings) || settings.contains(SETTING_DAYS);
	}

	@Override
	protected void build(ArrayList<Group> groups) {
		int today = Dates.today(), last = today + Settings.getInt(SETTING_DAYS);
		ArrayList<Entity> exams = new ArrayList<>();
		for (Entity e : stored(4, 0, null)) {
			int day = e.getInt(Exam.DATE, -1);
			if (day >= today && day <= last) exams.add(e);
		}
		exams.sort(byInt(Exam.DATE, 0).thenComparing(byInt(Exam.FROM, 0)));
		Group g = null;
		for (Entity e : exams) {
			// A new group starts whenever the date differs from that of the group's first item.
			// This works only because the list is already sorted by date.
			if (g == null || g.items.get(0).getInt(Exam.DATE, 0) != e.getInt(Exam.DATE, 0))
				groups.add(g = new Group(0, null));
			g.items.add(e);
		}
	}
}
