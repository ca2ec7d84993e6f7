package com.pelvelio.istudiezpro.core;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Assignments of one course or of all, filtered (0 incomplete, 1 completed, 2 all) and grouped
 * (0 due date, 1 course, 2 priority, 3 completion date, 4 completion). A grouping that does not
 * fit the filter gives way to one that does (getGrouping answers the one in effect).
 */
public class AssignmentsListContainer extends ListContainer {
	public static final int FILTER_CURRENT = 0, FILTER_COMPLETED = 1, FILTER_ALL = 2;
	public static final int BY_DUEDATE = 0, BY_COURSE = 1, BY_PRIORITY = 2, BY_COMPLETIONDATE = 3, BY_COMPLETION = 4;

	private Course mCourse;
	private int mFilter = FILTER_CURRENT;
	private int mGrouping = BY_PRIORITY;

	public AssignmentsListContainer() {
		super((1L << 2) | (1L << 6), true);
	}

	/** null: the assignments of every course and those without one. */
	public void setCourse(Course course) {
		mCourse = course;
		reload();
	}

	public void setFilterAndGrouping(int filter, int grouping) {
		mFilter = filter >= FILTER_CURRENT && filter <= FILTER_ALL ? filter : FILTER_CURRENT;
		mGrouping = effectiveGrouping(mFilter, grouping);
		reload();
	}

	public int getGrouping() {
		return mGrouping;
	}

	/**
	 * Incomplete items have no completion date and need no completion groups; completed ones are
	 * shown by completion date or by course; all items by completion rather than completion date.
	 */
	public static int effectiveGrouping(int filter, int grouping) {
		if (grouping < BY_DUEDATE || grouping > BY_COMPLETION) grouping = BY_PRIORITY;
		switch (filter) {
			case FILTER_CURRENT:
				return grouping >= BY_COMPLETIONDATE ? BY_DUEDATE : grouping;
			case FILTER_COMPLETED:
				return grouping == BY_COURSE ? BY_COURSE : BY_COMPLETIONDATE;
			default:
				return grouping == BY_COMPLETIONDATE ? BY_COMPLETION : grouping;
		}
	}

	public String headerText(int group) {
		Group g = group(group);
		return g != null ? g.header : null;
	}

	// ---- orders within groups

	/** Due day, "Someday" (none) last. */
	static final Comparator<Entity> BY_DUE = (a, b) -> Integer.compare(due(a, Integer.MAX_VALUE), due(b, Integer.MAX_VALUE));
	static final Comparator<Entity> BY_PRIO = byInt(Assignment.PRIORITY, 0).reversed();
	static final Comparator<Entity> BY_TITLE = byText(Assignment.DISPLAY_TITLE);

	static int due(Entity e, int none) {
		return e.getInt(Assignment.DUEDATE, none);
	}

	static boolean completed(Entity e) {
		return e.getBool(GradingItem.COMPLETED);
	}

	/** "Today", "Tomorrow", "Yesterday" or the full date. */
	static String dayText(int day, int today) {
		if (day == today) return Strings.get("Today");
		if (day == today + 1) return Strings.get("Tomorrow");
		if (day == today - 1) return Strings.get("Yesterday");
		return Dates.formatDate(day, DateFormat.FULL);
	}

	@Override
	protected void build(ArrayList<Group> groups) {
		ArrayList<Entity> items = new ArrayList<>();
		if (mCourse != null && !mCourse.isStored()) return;
		for (Entity e : stored(6, mCourse != null ? GradingItem.COURSE : 0, mCourse)) {
			if (mFilter == FILTER_CURRENT && completed(e)) continue;
			if (mFilter == FILTER_COMPLETED && !completed(e)) continue;
			items.add(e);
		}
		int today = Dates.today();
		switch (mGrouping) {
			case BY_DUEDATE: {
				Group overdue = new Group(0, Strings.get("Overdue"));
				Group someday = new Group(0, Strings.get("Someday"));
				LinkedHashMap<Integer, Group> days = new LinkedHashMap<>();
				items.sort(BY_DUE.thenComparing(BY_PRIO).thenComparing(BY_TITLE));
				for (Entity e : items) {
					int day = due(e, Integer.MAX_VALUE);
					if (day == Integer.MAX_VALUE) someday.items.add(e);
					else if (day < today && !completed(e)) overdue.items.add(e);
					else {
						Group g = days.get(day);
						if (g == null) days.put(day, g = new Group(0, dayText(day, today)));
						g.items.add(e);
					}
				}
				groups.add(overdue);
				groups.addAll(days.values());
				groups.add(someday);
				break;
			}
			case BY_COURSE: {
				ArrayList<Entity> semesters = stored(1, 0, null);
				semesters.sort(byInt(Semester.START, 0).reversed());
				for (Entity s : semesters) {
					ArrayList<Entity> courses = stored(2, Course.SEMESTER, s);
					courses.sort(CoursesListContainer.ORDER);
					for (Entity c : courses)
						groups.add(collect(items, c, (String) c.get(Course.DISPLAY_TITLE)));
				}
				groups.add(collect(items, null, Strings.get("No course")));
				break;
			}
			case BY_PRIORITY: {
				String[] headers = { "No Priority", "Medium Priority", "High Priority" };
				items.sort(BY_DUE.thenComparing(BY_TITLE));
				for (int p = headers.length - 1; p >= 0; p--) {
					Group g = new Group(0, Strings.get(headers[p]));
					for (Entity e : items)
						if (Math.max(0, Math.min(2, e.getInt(Assignment.PRIORITY, 0))) == p) g.items.add(e);
					groups.add(g);
				}
				break;
			}
			case BY_COMPLETIONDATE: {
				Group unknown = new Group(0, Strings.get("Earlier"));
				LinkedHashMap<Integer, Group> days = new LinkedHashMap<>();
				items.sort(Comparator.comparingInt((Entity e) -> -completionDay(e)).thenComparing(BY_TITLE));
				for (Entity e : items) {
					int day = completionDay(e);
					if (day < 0) { unknown.items.add(e); continue; }
					Group g = days.get(day);
					if (g == null) days.put(day, g = new Group(0, dayText(day, today)));
					g.items.add(e);
				}
				groups.addAll(days.values());
				groups.add(unknown);
				break;
			}
			default: {
				Group open = new Group(0, Strings.get("Incomplete")), done = new Group(0, Strings.get("Completed"));
				items.sort(BY_DUE.thenComparing(BY_PRIO).thenComparing(BY_TITLE));
				for (Entity e : items)
					(completed(e) ? done : open).items.add(e);
				groups.add(open);
				groups.add(done);
				break;
			}
		}
	}

	/** The items of the course (null: without a course), in their order. */
	private static Group collect(ArrayList<Entity> items, Entity course, String header) {
		Group g = new Group(0, header);
		for (Entity e : items)
			if (e.getRef(GradingItem.COURSE) == course)
				g.items.add(e);
		g.items.sort(BY_DUE.thenComparing(BY_PRIO).thenComparing(BY_TITLE));
		return g;
	}

	/** The day the assignment was completed, -1 if not known. */
	static int completionDay(Entity e) {
		return e.getInt(Assignment.COMPLETED_DAY, -1);
	}
}
