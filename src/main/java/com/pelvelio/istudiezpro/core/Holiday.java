/*
 * Describes a holiday as a stored day range with a shift flag; the kind keeps start no later than
 * end and derives a display name and a date text.
 */
package com.pelvelio.istudiezpro.core;

import java.text.DateFormat;

/** A holiday (type 8): a date range that blocks or shifts the schedule. */
public class Holiday extends Entity {
	public static final int NAME = 10500, START = 10501, END = 10502, SHIFT = 10503, DISPLAY_NAME = 10510, DESCR = 10511;

	public static final Kind KIND = new Kind(8, "holiday", Holiday::new)
			.column(NAME, "name", Kind.Type.STRING)
			.column(START, "start_day", Kind.Type.INT)
			.column(END, "end_day", Kind.Type.INT)
			.range(START, END, 0)
			.column(SHIFT, "shift", Kind.Type.BOOL)
			.computed(DISPLAY_NAME, (e, ctx) -> {
				String n = e.getString(NAME);
				return n != null && n.length() > 0 ? n : Strings.get("Holiday");
			})
			.computed(DESCR, (e, ctx) -> {
				// A missing end falls back to the start, so only end > start shows "from - to".
				int s = e.getInt(START, 0), end = e.getInt(END, s);
				String from = Dates.formatDate(s, DateFormat.MEDIUM);
				return end > s ? from + " - " + Dates.formatDate(end, DateFormat.MEDIUM) : from;
			});

	public Holiday() {
		super(KIND);
	}

	/** a = start TDay. */
	@Override
	protected void initNew(long a, long b) {
		// An a of 0 or less picks today, and both ends start on that day.
		int day = a > 0 ? (int) a : Dates.today();
		init(START, day);
		init(END, day);
		init(SHIFT, false);
	}
}
