/*
 * Defines the exam entity kind (type 4). KIND maps each stored property to its column and adds a
 * FROM/TO range rule that Entity.setValue applies. It routes INSTRUCTORS through a custom getter
 * and setter to instructor links, and derives display strings from date, times, room and building
 * whenever they are read. The static block extends KIND with the grading item properties. initNew
 * fills in a new exam's starting values.
 */
package com.pelvelio.istudiezpro.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** An exam (type 4), gradable (GradingItem values). */
public class Exam extends Entity {
	public static final int INSTRUCTORS = 10700, DATE = 10702, FROM = 10703, TO = 10704, ROOM = 10705,
			BUILDING = 10706, ICON_ID = 10707, NAME = 10708, NOTES = 10709, TYPE = 10710, URL = 10711,
			DISPLAY_TITLE = 10720, DISPLAY_TIME = 10721, DISPLAY_LOC = 10722, DISPLAY_DATE = 10723,
			SHORT_MONTH = 10724, FROM_STR = 10725, TO_STR = 10726, UPCOMING_HEADER = 10727;

	public static final Kind KIND = new Kind(4, "exam", Exam::new)
			.column(DATE, "date_day", Kind.Type.INT)
			.column(FROM, "from_secs", Kind.Type.INT)
			.column(TO, "to_secs", Kind.Type.INT)
			.range(FROM, TO, -1)
			.column(ROOM, "room", Kind.Type.STRING)
			.column(BUILDING, "building", Kind.Type.STRING)
			.column(ICON_ID, "icon_id", Kind.Type.STRING)
			.column(NAME, "name", Kind.Type.STRING)
			.column(NOTES, "notes", Kind.Type.STRING)
			.column(TYPE, "type", Kind.Type.INT)
			.column(URL, "url", Kind.Type.STRING)
			.custom(INSTRUCTORS, (e, ctx) -> InstructorLink.instructorsOf(e, 13),
					(e, v) -> InstructorLink.setInstructors(e, 13, v))
			.computed(DISPLAY_TITLE, (e, ctx) -> {
				// The exam's own non-empty name wins; otherwise the linked course's title, and if
				// that course is missing or deleted (getRef gives null), the localized "Exam".
				String n = e.getString(NAME);
				if (n != null && n.length() > 0) return n;
				Entity c = e.getRef(GradingItem.COURSE);
				return c != null ? (String) c.get(Course.DISPLAY_TITLE) : Strings.get("Exam");
			})
			.computed(DISPLAY_TIME, (e, ctx) -> Occurrence.timeRange(e.getInt(FROM, 0), e.getInt(TO, 0)))
			.computed(DISPLAY_LOC, (e, ctx) -> Occurrence.location(e.getString(ROOM), e.getString(BUILDING)))
			.computed(DISPLAY_DATE, (e, ctx) -> Dates.formatDate(e.getInt(DATE, 0), DateFormat.MEDIUM))
			.computed(SHORT_MONTH, (e, ctx) -> new SimpleDateFormat("MMM", Core.locale())
					.format(Dates.calendar(e.getInt(DATE, 0)).getTime()).toUpperCase(Core.locale()))
			.computed(FROM_STR, (e, ctx) -> Dates.formatTime(e.getInt(FROM, 0)))
			.computed(TO_STR, (e, ctx) -> Dates.formatTime(e.getInt(TO, 0)))
			.computed(UPCOMING_HEADER, (e, ctx) -> Dates.formatDate(e.getInt(DATE, 0), DateFormat.FULL));

	static {
		// Runs at class initialization, after KIND is built, so the grading item properties are on
		// the kind before any Exam is constructed.
		GradingItem.addTo(KIND);
	}

	public Exam() {
		super(KIND);
	}

	/** a = course handle or 0; b = TDay or -1 (today). */
	@Override
	protected void initNew(long a, long b) {
		GradingItem.initNew(this, YObject.forHandle(a, Course.class));
		// A negative b means today; otherwise b is used as the day number.
		init(DATE, b >= 0 ? (int) b : Dates.today());
		// Times are seconds of the day: 9 * 3600 = 32400 is 9:00, and TO below is 11:00.
		init(FROM, 9 * 3600);
		init(TO, 11 * 3600);
		init(TYPE, 0);
		init(ICON_ID, Icons.DEFAULT_EXAM);
	}
}
