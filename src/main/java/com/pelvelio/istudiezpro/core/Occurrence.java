/*
 * Defines the class entity (kind 3): its stored columns, a course reference, instructor links
 * through InstructorLink, and computed values for display text and colour. Most computed values
 * read the referenced course when asked, so they follow course changes. initNew fills a new class
 * from the course's semester and settings, and repeatString turns the repeat rule into text.
 */
package com.pelvelio.istudiezpro.core;

/** A class (type 3) with its repeat rule: unit, every N units, weekdays, date range. */
public class Occurrence extends Entity {
	public static final int NAME = 10200, TYPE = 10201, START = 10202, END = 10203, FROM = 10204, TO = 10205,
			REPEAT_UNIT = 10206, REPEAT_COUNT = 10207, REPEAT_WEEKDAYS = 10208, ROOM = 10209, BUILDING = 10210,
			INSTRUCTORS = 10211, ICON_ID = 10213, COURSE = 10214, URL = 10215, REPEAT_STR = 10216,
			DISPLAY_TITLE = 10220, DISPLAY_TIME = 10221, DISPLAY_LOC = 10222, DISPLAY_TITLE2 = 10223,
			COURSE_COLOR = 10224;
	/**
	 * Types 1 and 3 are the single ones; for them repeatString shows only the start date.
	 */
	public static final int TYPE_REGULAR = 0, TYPE_SINGLE = 1, TYPE_REGULAR_ONLINE = 2, TYPE_SINGLE_ONLINE = 3;
	/**
	 * repeatString indexes its text array by these values, so their order must match that array.
	 */
	public static final int UNIT_WEEK = 0, UNIT_DAY = 1, UNIT_WORKING_DAY = 2, UNIT_ODD_DAY = 3, UNIT_EVEN_DAY = 4,
			UNIT_ODD_WORKING = 5, UNIT_EVEN_WORKING = 6;

	public static final Kind KIND = new Kind(3, "occurrence", Occurrence::new)
			.column(NAME, "name", Kind.Type.STRING)
			.column(TYPE, "type", Kind.Type.INT)
			.column(START, "start_day", Kind.Type.INT)
			.column(END, "end_day", Kind.Type.INT)
			.column(FROM, "from_secs", Kind.Type.INT)
			.column(TO, "to_secs", Kind.Type.INT)
			.range(START, END, 1)
			.range(FROM, TO, -1)
			.column(REPEAT_UNIT, "repeat_unit", Kind.Type.INT)
			.column(REPEAT_COUNT, "repeat_count", Kind.Type.INT)
			.column(REPEAT_WEEKDAYS, "repeat_weekdays", Kind.Type.INT)
			.column(ROOM, "room", Kind.Type.STRING)
			.column(BUILDING, "building", Kind.Type.STRING)
			.column(ICON_ID, "icon_id", Kind.Type.STRING)
			.column(URL, "url", Kind.Type.STRING)
			.ref(COURSE, "course", 2, true)
			.custom(INSTRUCTORS, (e, ctx) -> InstructorLink.instructorsOf(e, 12),
					(e, v) -> InstructorLink.setInstructors(e, 12, v))
			.computed(REPEAT_STR, (e, ctx) -> ((Occurrence) e).repeatString())
			.computed(DISPLAY_TITLE, (e, ctx) -> {
				String n = e.getString(NAME);
				// The class's own non-empty name wins; otherwise the course's display title, or
				// the localized "Class" with no course.
				if (n != null && n.length() > 0) return n;
				Entity c = e.getRef(COURSE);
				return c != null ? (String) c.get(Course.DISPLAY_TITLE) : Strings.get("Class");
			})
			.computed(DISPLAY_TITLE2, (e, ctx) -> {
				Entity c = e.getRef(COURSE);
				return c != null ? (String) c.get(Course.DISPLAY_TITLE) : null;
			})
			.computed(DISPLAY_TIME, (e, ctx) -> timeRange(e.getInt(FROM, 0), e.getInt(TO, 0)))
			.computed(DISPLAY_LOC, (e, ctx) -> location(e.getString(ROOM), e.getString(BUILDING)))
			.computed(COURSE_COLOR, (e, ctx) -> {
				Entity c = e.getRef(COURSE);
				// A course without COLOR_INDEX reads as -1, which Palette maps to its grey; with
				// no course the colour is 0.
				return c != null ? Palette.color(c.getInt(Course.COLOR_INDEX, -1)) : 0;
			});

	public Occurrence() {
		super(KIND);
	}

	/** a = course handle or 0; b = TDay to create the class on, or -1. */
	@Override
	protected void initNew(long a, long b) {
		// START and END example: course semester 19000..19119, b = -1, today 19050 gives START
		// 19000 and END 19119. With b = 19200, START is 19200 and END is max(19119, 19200) =
		// 19200. With no semester, END is day + 119.
		Course course = YObject.forHandle(a, Course.class);
		Semester sem = course != null ? course.semester() : null;
		int day = b >= 0 ? (int) b : Dates.today();
		init(COURSE, course);
		init(TYPE, TYPE_REGULAR);
		init(START, sem != null && b < 0 ? sem.getInt(Semester.START, day) : day);
		init(END, sem != null ? Math.max(sem.getInt(Semester.END, day), day) : day + 119);
		// FROM is 9:00 as 32400 seconds. TO adds setting 111 minutes, so the default of 60 gives
		// 36000.
		init(FROM, 9 * 3600);
		init(TO, 9 * 3600 + Settings.getInt(111) * 60);
		init(REPEAT_UNIT, UNIT_WEEK);
		init(REPEAT_COUNT, 1);
		// Only the bit for the start day's weekday is set (bit weekday - 1).
		init(REPEAT_WEEKDAYS, 1 << (Dates.weekday(day) - 1));
		init(ICON_ID, Icons.DEFAULT_CLASS);
	}

	public Course course() {
		return (Course) getRef(COURSE);
	}

	static String timeRange(int from, int to) {
		return Dates.formatTime(from) + " - " + Dates.formatTime(to);
	}

	/**
	 * Both parts give "room, building"; one part gives that part alone; neither gives "".
	 */
	static String location(String room, String building) {
		boolean r = room != null && room.length() > 0, b = building != null && building.length() > 0;
		if (r && b) return room + ", " + building;
		return r ? room : b ? building : "";
	}

	/** Short text of the repeat rule, e.g. "Every 2 weeks: Mon, Wed". */
	String repeatString() {
		int type = getInt(TYPE, 0);
		if (type == TYPE_SINGLE || type == TYPE_SINGLE_ONLINE)
			return Dates.formatDate(getInt(START, 0), java.text.DateFormat.MEDIUM);
		// The count is clamped to at least 1.
		int unit = getInt(REPEAT_UNIT, 0), n = Math.max(1, getInt(REPEAT_COUNT, 1));
		if (unit != UNIT_WEEK) {
			String[] units = { "", "Every day", "Every working day", "Odd days", "Even days", "Odd working days", "Even working days" };
			// Index 0 is never used, since weeks return earlier; a unit above 6 falls back to the
			// last entry.
			return Strings.get(units[Math.min(unit, units.length - 1)]);
		}
		StringBuilder days = new StringBuilder();
		int mask = getInt(REPEAT_WEEKDAYS, 0);
		java.text.DateFormatSymbols sym = new java.text.DateFormatSymbols(Core.locale());
		for (int i = 0; i < 7; i++) {
			// Days are listed from the first day of the week. With firstDayOfWeek 2, i = 0 gives
			// wd 1 (Monday) and i = 6 gives wd 0 (Sunday). getShortWeekdays is 1-based, hence wd +
			// 1.
			int wd = (Core.firstDayOfWeek() - 1 + i) % 7;
			if ((mask & (1 << wd)) == 0) continue;
			if (days.length() > 0) days.append(", ");
			days.append(sym.getShortWeekdays()[wd + 1]);
		}
		String every = n == 1 ? Strings.get("Every week") : Strings.format("Every %d weeks", n);
		// With no weekday bits set, only the "every" part is shown.
		return days.length() > 0 ? every + ": " + days : every;
	}
}
