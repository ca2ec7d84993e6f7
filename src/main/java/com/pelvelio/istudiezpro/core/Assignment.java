package com.pelvelio.istudiezpro.core;

import com.pelvelio.istudiezpro.model.AssignmentUIInfo;

/** An assignment (type 6), gradable (GradingItem values). */
public class Assignment extends Entity {
	public static final int TITLE = 10300, DESCRIPTION = 10301, DUEDATE = 10303, PRIORITY = 10304,
			NTF_DAYS_IDX = 10305, NTF_SECS = 10306, DISPLAY_TITLE = 10320, COURSE_NAME = 10321,
			COURSE_COLOR = 10322, UIINFO = 10323;
	/** Internal: the TDay of completion (lists group completed ones by it). */
	public static final int COMPLETED_DAY = 10330;

	public static final Kind KIND = new Kind(6, "assignment", Assignment::new)
			.column(TITLE, "title", Kind.Type.STRING)
			.column(DESCRIPTION, "description", Kind.Type.STRING)
			.column(DUEDATE, "due_day", Kind.Type.INT)
			.column(PRIORITY, "priority", Kind.Type.INT)
			.column(NTF_DAYS_IDX, "ntf_days_idx", Kind.Type.INT)
			.column(NTF_SECS, "ntf_secs", Kind.Type.INT)
			.column(COMPLETED_DAY, "completed_day", Kind.Type.INT)
			.computed(DISPLAY_TITLE, (e, ctx) -> {
				String n = e.getString(TITLE);
				return n != null && n.length() > 0 ? n : Strings.get("Untitled Assignment");
			})
			.computed(COURSE_NAME, (e, ctx) -> e.get(GradingItem.COURSE_NAME))
			.computed(COURSE_COLOR, (e, ctx) -> {
				Entity c = e.getRef(GradingItem.COURSE);
				return c != null ? Palette.color(c.getInt(Course.COLOR_INDEX, -1)) : 0;
			})
			.computed(UIINFO, (e, ctx) -> ((Assignment) e).uiInfo());

	static {
		GradingItem.addTo(KIND);
	}

	public Assignment() {
		super(KIND);
	}

	/** a = course handle or 0; b = due TDay, or -1 for the default of setting 121. */
	@Override
	protected void initNew(long a, long b) {
		Course course = YObject.forHandle(a, Course.class);
		GradingItem.initNew(this, course);
		int dflt = Settings.getInt(121);
		// setting 120: due at the course's next class, when it has one
		Object next = b < 0 && course != null && Settings.getBool(120) ? course.get(Course.NEXT_CLASS_DAY) : null;
		init(DUEDATE, next != null ? next : b >= 0 ? Integer.valueOf((int) b) : dflt >= 0 ? Integer.valueOf(Dates.today() + dflt) : null);
		init(PRIORITY, 0);
		init(NTF_DAYS_IDX, 0);
		init(NTF_SECS, Settings.getInt(157));
	}

	/** Keeps the day of completion with the completion. */
	@Override
	protected void onCommitted() {
		Object was = stored(COMPLETED_DAY);
		Object day = getBool(GradingItem.COMPLETED) ? (was != null ? was : Integer.valueOf(Dates.today())) : null;
		if (!java.util.Objects.equals(day, was)) {
			mValues.put(COMPLETED_DAY, day);
			Core.db().save(this);
		}
	}

	/** fullString: course and due date; shortString: the priority marks. */
	AssignmentUIInfo uiInfo() {
		Object due = get(DUEDATE);
		String dueStr = due instanceof Integer ? Dates.formatDate((Integer) due, java.text.DateFormat.MEDIUM)
				: Strings.get("Someday");
		String course = (String) get(GradingItem.COURSE_NAME);
		String full = course != null ? course + ", " + dueStr : dueStr;
		String[] prio = (String[]) Model.globalValue(100);
		int p = getInt(PRIORITY, 0);
		String shortStr = p > 0 && p < prio.length ? prio[p] : "";
		return new AssignmentUIInfo(full, shortStr, (Integer) get(COURSE_COLOR));
	}
}
