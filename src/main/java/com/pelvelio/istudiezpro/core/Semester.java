/*
 * Defines the semester entity (kind 1) with a name and a start/end day range, plus a computed
 * display name, date-range description and time position. New semesters run from today to 119 days
 * later.
 */
package com.pelvelio.istudiezpro.core;

import java.text.DateFormat;

/** A semester (type 1): name and date range. */
public class Semester extends Entity {
	public static final int NAME = 10000, START = 10001, END = 10002;
	/** Read-only values, ids of our choosing (SemesterObject reads them). */
	public static final int DISPLAY_NAME = 10020, DESCRIPTION = 10021, GPA = 10022, TIME_POSITION = 10023;

	public static final Kind KIND = new Kind(1, "semester", Semester::new)
			.column(NAME, "name", Kind.Type.STRING)
			.column(START, "start_day", Kind.Type.INT)
			.column(END, "end_day", Kind.Type.INT)
			.range(START, END, 0)
			.computed(DISPLAY_NAME, (e, ctx) -> {
				String n = e.getString(NAME);
				// An empty or missing name falls back to the localized "Untitled Semester".
				return n != null && n.length() > 0 ? n : Strings.get("Untitled Semester");
			})
			.computed(DESCRIPTION, (e, ctx) -> Dates.formatDate(e.getInt(START, 0), DateFormat.MEDIUM)
					+ " - " + Dates.formatDate(e.getInt(END, 0), DateFormat.MEDIUM))
			.computed(TIME_POSITION, (e, ctx) -> ((Semester) e).timePosition(Dates.today()));

	public Semester() {
		super(KIND);
	}

	@Override
	protected void initNew(long a, long b) {
		int today = Dates.today();
		init(START, today);
		init(END, today + 119);
	}

	/** 1 current, 2 past, 3 future. */
	public int timePosition(int today) {
		// END is checked before START. With today = 100, a semester of 50..90 gives 2, 110..200
		// gives 3, and 80..120 gives 1.
		if (getInt(END, 0) < today) return 2;
		if (getInt(START, 0) > today) return 3;
		return 1;
	}
}
