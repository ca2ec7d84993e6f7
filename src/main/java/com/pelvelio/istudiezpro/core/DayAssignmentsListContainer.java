package com.pelvelio.istudiezpro.core;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Set;

/**
 * Assignments of one day, or of the current days: today and the next setting-123 days, with the
 * overdue ones when setting 124 is on. Groups, each only when it has items: completed (type 0)
 * first, then overdue (1), today (2), next (3).
 */
public class DayAssignmentsListContainer extends ListContainer {
	public static final int COMPLETED = 0, OVERDUE = 1, TODAY = 2, NEXT = 3;
	static final int SETTING_DAYS = 123, SETTING_OVERDUE = 124;

	private int mDay = -1;
	private boolean mCurrent;

	public DayAssignmentsListContainer() {
		super((1L << 2) | (1L << 6), true);
	}

	public void setDay(int tday) {
		mCurrent = false;
		mDay = tday;
		reload();
	}

	/** Follows today from now on; answers today's TDay. */
	public int useCurrentDays() {
		mCurrent = true;
		reload();
		return Dates.today();
	}

	@Override
	protected boolean dependsOn(long entityMask, Set<Integer> settings) {
		return super.dependsOn(entityMask, settings)
				|| (mCurrent && (settings.contains(SETTING_DAYS) || settings.contains(SETTING_OVERDUE)));
	}

	public int groupType(int group) {
		Group g = group(group);
		return g != null ? g.type : COMPLETED;
	}

	public String headerText(int group) {
		Group g = group(group);
		return g != null ? g.header : null;
	}

	@Override
	protected void build(ArrayList<Group> groups) {
		int today = Dates.today();
		int first = mCurrent ? today : mDay, last = mCurrent ? today + Math.max(0, Settings.getInt(SETTING_DAYS)) : mDay;
		boolean overdue = mCurrent && Settings.getBool(SETTING_OVERDUE);
		Group done = new Group(COMPLETED, Strings.get("Completed"));
		Group over = new Group(OVERDUE, Strings.get("Overdue"));
		Group now = new Group(TODAY, Strings.get("Today"));
		Group next = new Group(NEXT, mCurrent ? nextHeader(last - today) : mDay >= 0 ? Dates.formatDate(mDay, DateFormat.FULL) : null);
		ArrayList<Entity> items = stored(6, 0, null);
		items.sort(AssignmentsListContainer.BY_DUE.thenComparing(AssignmentsListContainer.BY_PRIO)
				.thenComparing(AssignmentsListContainer.BY_TITLE));
		for (Entity e : items) {
			int day = AssignmentsListContainer.due(e, -1);
			if (day < 0) continue;
			boolean completed = AssignmentsListContainer.completed(e);
			if (day >= first && day <= last) {
				if (completed) done.items.add(e);
				else (day < today ? over : day == today ? now : next).items.add(e);
			} else if (overdue && !completed && day < today) over.items.add(e);
		}
		groups.add(done);
		groups.add(over);
		groups.add(now);
		groups.add(next);
	}

	/** "Tomorrow" for one day ahead, else "Next %d days". */
	static String nextHeader(int days) {
		return days <= 1 ? Strings.get("Tomorrow") : Strings.format("STNextXDaysLabel", days);
	}
}
