package com.pelvelio.istudiezpro.core;

import java.util.HashMap;

/**
 * One event of a day (type 5, external events 11): a class instance, an exam or an event of a
 * device calendar. Its values 20000-20021 are read by SingleEventProxyObject. The same instance
 * answers with the same object while one is alive.
 */
public class DayEvent extends YObject {
	public static final int TITLE = 20000, COLOR = 20001, START_STR = 20002, END_STR = 20003, TYPE = 20004,
			FOOTER = 20005, TIME_RANGE = 20006, NOTES = 20007, ICON_ID = 20008, TDAY = 20009, LOCAL_EVENT_ID = 20010,
			EXAM = 20011, OCCURRENCE = 20012, INSTRUCTORS = 20013, GRADE_STR = 20014, COUNTDOWN = 20015,
			MONTH_DAY = 20016, SHORT_TIME_LEFT = 20021;

	/** An instance of a device calendar event, as addExternalCalEvent reports it. */
	public static class External {
		public long instanceId, eventId;
		public int startTDay, startMinute, endTDay, endMinute, color;
		public String calendarName, title, description, location;
		public boolean allDay;
	}

	private static final HashMap<String, DayEvent> sLive = new HashMap<>();

	public final String key;
	public final int tday;
	public final Occurrence occurrence;
	public final Exam exam;
	public final External external;
	/** Seconds after midnight; all-day events (online classes and exams too) have none. */
	public final int start, end;
	public final boolean allDay;
	private int mHolders;

	private DayEvent(String key, int tday, Occurrence o, Exam x, External ext, int start, int end, boolean allDay) {
		this.key = key;
		this.tday = tday;
		occurrence = o;
		exam = x;
		external = ext;
		this.start = start;
		this.end = end;
		this.allDay = allDay;
	}

	/** The live event of the key if it still has these times (an edit makes a new one). */
	private static DayEvent live(String key, int tday, int start, int end, boolean allDay) {
		synchronized (sLive) {
			DayEvent e = sLive.get(key);
			return e != null && YObject.forHandle(e.handle()) == e && e.tday == tday && e.start == start && e.end == end
					&& e.allDay == allDay ? e : null;
		}
	}

	private static DayEvent keep(DayEvent e) {
		synchronized (sLive) {
			sLive.put(e.key, e);
		}
		return e;
	}

	public static DayEvent forClass(Occurrence o, int tday) {
		int type = o.getInt(Occurrence.TYPE, 0);
		int from = o.getInt(Occurrence.FROM, 0), to = Math.max(from, o.getInt(Occurrence.TO, from));
		boolean online = type == Occurrence.TYPE_REGULAR_ONLINE || type == Occurrence.TYPE_SINGLE_ONLINE;
		String key = "c." + o.getUid() + "." + tday;
		DayEvent e = live(key, tday, from, to, online);
		return e != null ? e : keep(new DayEvent(key, tday, o, null, null, from, to, online));
	}

	public static DayEvent forExam(Exam x) {
		int day = x.getInt(Exam.DATE, 0), from = x.getInt(Exam.FROM, 0), to = Math.max(from, x.getInt(Exam.TO, from));
		boolean online = x.getInt(Exam.TYPE, 0) == 1;
		String key = "e." + x.getUid();
		DayEvent e = live(key, day, from, to, online);
		return e != null ? e : keep(new DayEvent(key, day, null, x, null, from, to, online));
	}

	/** The part of an external event on one day (made anew from each query of the provider). */
	public static DayEvent forExternal(External x, int tday) {
		int from = x.startTDay < tday ? 0 : x.startMinute * 60;
		int to = Math.max(from, x.endTDay > tday ? 86400 : x.endMinute * 60);
		return keep(new DayEvent("x." + x.instanceId + "." + tday, tday, null, null, x, from, to, x.allDay));
	}

	@Override
	public int getTypeId() {
		return external != null ? 11 : 5;
	}

	@Override
	public boolean isValid() {
		return occurrence != null ? occurrence.isValid() : exam == null || exam.isValid();
	}

	/** Containers that list the event hold it. */
	@Override
	protected boolean isHeld() {
		return mHolders > 0;
	}

	void hold() {
		mHolders++;
	}

	void unhold() {
		if (mHolders > 0) mHolders--;
		dropIfUnused();
	}

	@Override
	public void dropIfUnused() {
		super.dropIfUnused();
		synchronized (sLive) {
			if (YObject.forHandle(handle()) != this && sLive.get(key) == this) sLive.remove(key);
		}
	}

	Course course() {
		return occurrence != null ? occurrence.course() : exam != null ? (Course) exam.getRef(GradingItem.COURSE) : null;
	}

	public int color() {
		if (external != null) return external.color | 0xFF000000;
		Course c = course();
		return c != null ? (Integer) c.get(Course.COLOR) : Palette.color(-1);
	}

	public String title() {
		if (external != null) return external.title;
		Course c = course();
		if (c != null) return (String) c.get(Course.DISPLAY_TITLE);
		return occurrence != null ? (String) occurrence.get(Occurrence.DISPLAY_TITLE) : (String) exam.get(Exam.DISPLAY_TITLE);
	}

	/** The class's or exam's own name, else its kind. */
	public String typeLabel() {
		if (external != null) return external.calendarName;
		String name = occurrence != null ? occurrence.getString(Occurrence.NAME) : exam.getString(Exam.NAME);
		if (name != null && name.length() > 0) return name;
		if (occurrence != null) return Strings.get("Class");
		return Strings.get(exam.getInt(Exam.TYPE, 0) == 1 ? "STOnlineExamLabel" : "Exam");
	}

	public String footer() {
		if (external != null) return external.location;
		if (occurrence != null) {
			if (allDay) return occurrence.getString(Occurrence.URL);
			return Occurrence.location(occurrence.getString(Occurrence.ROOM), occurrence.getString(Occurrence.BUILDING));
		}
		if (allDay) return exam.getString(Exam.URL);
		return Occurrence.location(exam.getString(Exam.ROOM), exam.getString(Exam.BUILDING));
	}

	public String timeRange() {
		return allDay ? Strings.get("STAllDay") : Occurrence.timeRange(start, end);
	}

	/** True while the event runs (today, between its start and end). */
	public boolean isNow(int today, int nowSecs) {
		return !allDay && tday == today && start <= nowSecs && nowSecs < end;
	}

	/** Time left of an event running now, e.g. "25 min", else null. */
	public String timeLeft(int today, int nowSecs) {
		if (!isNow(today, nowSecs)) return null;
		int min = (end - nowSecs + 59) / 60;
		if (min < 60) return Strings.format("%d min", min);
		return Strings.format("%d h %d min", min / 60, min % 60);
	}

	/** getDayEventValue: values as the callers cast them; entities are boxed by the glue. */
	public Object value(int idx) {
		switch (idx) {
			case TITLE: return title();
			case COLOR: return color();
			case START_STR: return allDay ? Strings.get("STAllDay") : Dates.formatTime(start);
			case END_STR: return allDay ? null : Dates.formatTime(end);
			case TYPE: return typeLabel();
			case FOOTER: return footer();
			case TIME_RANGE: return timeRange();
			case NOTES: return notes();
			case ICON_ID: return occurrence != null ? occurrence.getString(Occurrence.ICON_ID)
					: exam != null ? exam.getString(Exam.ICON_ID) : Icons.DEFAULT_CLASS;
			case TDAY: return tday;
			case LOCAL_EVENT_ID: return external != null ? external.eventId : 0L;
			case EXAM: return exam;
			case OCCURRENCE: return occurrence;
			case INSTRUCTORS: return occurrence != null ? occurrence.get(Occurrence.INSTRUCTORS)
					: exam != null ? exam.get(Exam.INSTRUCTORS) : null;
			case GRADE_STR: return exam != null && exam.getBool(GradingItem.COMPLETED) ? exam.get(GradingItem.GRADE_STR) : null;
			case COUNTDOWN:
			case SHORT_TIME_LEFT: return timeLeft(Dates.today(), Schedule.nowSecs());
			case MONTH_DAY: return Dates.calendar(tday).get(java.util.Calendar.DAY_OF_MONTH);
		}
		return null;
	}

	/** setDayEventValue: only the notes are written (an exam's are its own notes). */
	public void setValue(int idx, Object v) {
		if (idx != NOTES) return;
		if (exam != null) exam.setValue(Exam.NOTES, v, false);
		else DayEventData.setNotes(this, (String) v);
	}

	String notes() {
		return exam != null ? exam.getString(Exam.NOTES) : DayEventData.notes(this);
	}

	/** The rep of serialRepresentationForEvent: no ':' inside, except calendar:<event id>. */
	public String serialRepresentation() {
		return external != null ? "calendar:" + external.eventId : key;
	}
}
