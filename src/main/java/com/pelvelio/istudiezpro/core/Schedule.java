package com.pelvelio.istudiezpro.core;

import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The schedule: which events a day holds (class instances from their repeat rules, exams, device
 * calendar events with setting 300), day marks, placeholders, and the instance actions.
 */
public class Schedule {
	/** Entity types whose changes may change what days hold. */
	public static final long SCHEDULE_MASK = (1L << 1) | (1L << 2) | (1L << 3) | (1L << 4) | (1L << 8) | (1L << 12) | (1L << 13);

	/** Whether a change may move the days' events: schedule entities, working days (110), holiday shift (122), device calendars (300). */
	static boolean affects(long entityMask, Set<Integer> settings) {
		return (entityMask & SCHEDULE_MASK) != 0 || settings.contains(110) || settings.contains(122) || settings.contains(300);
	}

	/** The schedule's tick and values: a course's next class day (10124). */
	static void install() {
		DayEventsList.install();
		Course.KIND.computed(Course.NEXT_CLASS_DAY, (e, ctx) -> nextClassDay((Course) e, Dates.today() + 1));
	}

	/** The first day from the given one, within a year, on which a class of the course meets; else null. */
	public static Integer nextClassDay(Course c, int from) {
		ScheduleCalendar cal = calendar();
		ArrayList<Occurrence> classes = new ArrayList<>();
		for (Entity o : Core.db().all(3))
			if (o.isStored() && ((Occurrence) o).course() == c) classes.add((Occurrence) o);
		if (classes.isEmpty()) return null;
		for (int day = from; day < from + 366; day++)
			for (Occurrence o : classes)
				if (classOccursOn(o, day, cal) && !DayEventData.isCancelled(o, day)) return day;
		return null;
	}

	/** Working days (setting 110) and holidays; a holiday shifts with setting 122 or its own flag. */
	public static ScheduleCalendar calendar() {
		List<Entity> hs = Core.db().all(8);
		boolean shiftAll = Settings.getBool(122);
		int[][] h = new int[hs.size()][];
		for (int i = 0; i < h.length; i++) {
			Entity e = hs.get(i);
			int s = e.getInt(Holiday.START, 0);
			h[i] = new int[] { s, e.getInt(Holiday.END, s), shiftAll || e.getBool(Holiday.SHIFT) ? 1 : 0 };
		}
		return new ScheduleCalendar(Settings.getInt(110), h);
	}

	public static boolean classOccursOn(Occurrence o, int tday, ScheduleCalendar cal) {
		Course c = o.course();
		Semester sem = c != null ? c.semester() : null;
		int start = o.getInt(Occurrence.START, 0);
		ScheduleRule rule = new ScheduleRule(o.getInt(Occurrence.TYPE, 0), start, o.getInt(Occurrence.END, start),
				o.getInt(Occurrence.REPEAT_UNIT, 0), o.getInt(Occurrence.REPEAT_COUNT, 1),
				o.getInt(Occurrence.REPEAT_WEEKDAYS, 0), Core.firstDayOfWeek());
		if (sem == null) return rule.occursOn(tday, cal, ScheduleRule.NONE_START, ScheduleRule.NONE_END);
		int ss = sem.getInt(Semester.START, 0);
		return rule.occursOn(tday, cal, ss, sem.getInt(Semester.END, ss));
	}

	/** Events of the days [first, first + count), each day's all-day ones first, then by time. */
	public static ArrayList<DayEvent> eventsForDays(int first, int count) {
		ArrayList<DayEvent> r = new ArrayList<>();
		ScheduleCalendar cal = calendar();
		List<Entity> classes = Core.db().all(3), exams = Core.db().all(4);
		List<DayEvent.External> ext = Settings.getBool(300) ? externalEvents(first, first + count) : null;
		for (int day = first; day < first + count; day++) {
			int from = r.size();
			for (Entity o : classes)
				if (o.isStored() && classOccursOn((Occurrence) o, day, cal) && !DayEventData.isCancelled((Occurrence) o, day))
					r.add(DayEvent.forClass((Occurrence) o, day));
			for (Entity x : exams)
				if (x.isStored() && x.getInt(Exam.DATE, Integer.MIN_VALUE) == day) r.add(DayEvent.forExam((Exam) x));
			if (ext != null)
				for (DayEvent.External x : ext)
					if (x.startTDay <= day && x.endTDay >= day) r.add(DayEvent.forExternal(x, day));
			Collections.sort(r.subList(from, r.size()), (a, b) -> {
				if (a.allDay != b.allDay) return a.allDay ? -1 : 1;
				if (a.start != b.start) return a.start - b.start;
				if (a.end != b.end) return a.end - b.end;
				return String.valueOf(a.title()).compareTo(String.valueOf(b.title()));
			});
		}
		return r;
	}

	/** Lets events that nothing holds leave the registry (after a passing look at some days). */
	static void release(List<DayEvent> events) {
		for (DayEvent e : events) e.dropIfUnused();
	}

	// ---- device calendar events (NativeCalendarProvider calls addExternalCalEvent back)

	private static final HashMap<Long, ArrayList<DayEvent.External>> sSinks = new HashMap<>();
	private static long sNextSink = 1;

	/** Asks NativeCalendarProvider.iterateDayEvents for [first, endExclusive), as the native side did. */
	static ArrayList<DayEvent.External> externalEvents(int first, int endExclusive) {
		ArrayList<DayEvent.External> list = new ArrayList<>();
		long sink;
		synchronized (sSinks) {
			sink = sNextSink++;
			sSinks.put(sink, list);
		}
		try {
			Method m = Class.forName("com.pelvelio.istudiezpro.model.NativeCalendarProvider")
					.getMethod("iterateDayEvents", int.class, int.class, long.class);
			m.invoke(null, first, endExclusive, sink);
		} catch (Exception | LinkageError e) {
			// no provider or no permission: no events
		} finally {
			synchronized (sSinks) {
				sSinks.remove(sink);
			}
		}
		return list;
	}

	/** addExternalCalEvent: one instance for the sink of a running iteration. */
	public static void addExternal(long sink, DayEvent.External x) {
		synchronized (sSinks) {
			ArrayList<DayEvent.External> list = sSinks.get(sink);
			if (list != null) list.add(x);
		}
	}

	/** externalCalendarsWereChanged: what shows device events reloads (as a change of setting 300). */
	public static void externalCalendarsChanged() {
		Changes.settingChanged(300);
	}

	// ---- time

	/** Seconds after local midnight now. */
	public static int nowSecs() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}

	/** getWeekviewHours: 8 to 18, widened to the earliest start and latest end of classes and exams. */
	public static int[] weekviewHours() {
		int first = 8, last = 18;
		for (int t : new int[] { 3, 4 })
			for (Entity e : Core.db().all(t)) {
				int from = e.getInt(t == 3 ? Occurrence.FROM : Exam.FROM, 9 * 3600);
				int to = e.getInt(t == 3 ? Occurrence.TO : Exam.TO, from);
				first = Math.min(first, from / 3600);
				last = Math.max(last, (to + 3599) / 3600);
			}
		return new int[] { Math.max(0, first), Math.min(24, Math.max(last, first + 1)) };
	}

	// ---- day marks and placeholders

	/** createDayInfo's values: assignments due, exams, holiday, the colours of the day's events. */
	public static class DayMarks {
		public boolean hasAssignments, hasExams, isHoliday;
		public int[] colors;
	}

	public static DayMarks dayMarks(int tday) {
		DayMarks m = new DayMarks();
		m.isHoliday = calendar().holidayAt(tday) != null;
		for (Entity a : Core.db().all(6))
			if (a.getInt(Assignment.DUEDATE, Integer.MIN_VALUE) == tday && !a.getBool(GradingItem.COMPLETED))
				m.hasAssignments = true;
		ArrayList<DayEvent> events = eventsForDays(tday, 1);
		int n = Math.min(12, events.size());
		m.colors = n > 0 ? new int[n] : null;
		for (int i = 0; i < events.size(); i++) {
			DayEvent e = events.get(i);
			if (e.exam != null) m.hasExams = true;
			if (i < n) m.colors[i] = e.color();
		}
		release(events);
		return m;
	}

	/**
	 * getOverviewPlaceholderStrings: {title, description, image key suffix} of an empty day; -1 = today.
	 * The images are the app's own: placeholder_backup for an empty schedule (as OccurrencesFragment),
	 * placeholder_holidays for a holiday.
	 */
	public static String[] placeholderStrings(int tday) {
		int today = Dates.today();
		int day = tday < 0 ? today : tday;
		int[] h = calendar().holidayAt(day);
		if (h != null) {
			String name = null;
			for (Entity e : Core.db().all(8))
				if (e.getInt(Holiday.START, 0) == h[0] && e.getInt(Holiday.END, h[0]) == h[1])
					name = (String) e.get(Holiday.DISPLAY_NAME);
			return new String[] { name != null ? name : Strings.get("Holiday"), Settings.getString(105), "holidays" };
		}
		ArrayList<DayEvent> events = eventsForDays(day, 1);
		release(events);
		if (day == today && !events.isEmpty())
			return new String[] { Strings.get("STNoMoreClassesTitle"), Settings.getString(103), "backup" };
		return new String[] { Strings.get("No classes"), Settings.getString(104), "backup" };
	}

	// ---- events for reps and exams, and the instance actions

	/** createEventProxyForExam. */
	public static DayEvent eventForExam(Exam x) {
		return x != null && x.isStored() ? DayEvent.forExam(x) : null;
	}

	/** eventForSerialRepresentation: c.<class uid>.<tday> or e.<exam uid>; null if gone. */
	public static DayEvent eventForRep(String rep) {
		if (rep == null) return null;
		if (rep.startsWith("e.")) {
			Entity x = Core.db().find(rep.substring(2));
			return x instanceof Exam ? eventForExam((Exam) x) : null;
		}
		int dot = rep.lastIndexOf('.');
		if (!rep.startsWith("c.") || dot < 2) return null;
		Entity o = Core.db().find(rep.substring(2, dot));
		try {
			return o instanceof Occurrence && o.isStored() ? DayEvent.forClass((Occurrence) o, Integer.parseInt(rep.substring(dot + 1))) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * convertClassToExam: a new exam of the class's course on the instance's day and time, at its
	 * place; the class instance is cancelled. cb(true) when done.
	 */
	public static void convertToExam(DayEvent e, ObjectInteractionCallback cb) {
		if (e == null || e.occurrence == null || !e.isValid()) {
			if (cb != null) cb.onObjectInteractionFinished(false);
			return;
		}
		Occurrence o = e.occurrence;
		Entity x = Core.createNewObject(4, YObject.handleOf(o.course()), e.tday);
		x.setValue(Exam.FROM, o.getInt(Occurrence.FROM, 0), true);
		x.setValue(Exam.TO, o.getInt(Occurrence.TO, 0), true);
		x.setValue(Exam.ROOM, o.getString(Occurrence.ROOM), true);
		x.setValue(Exam.BUILDING, o.getString(Occurrence.BUILDING), true);
		x.setValue(Exam.URL, o.getString(Occurrence.URL), true);
		x.setValue(Exam.TYPE, e.allDay ? 1 : 0, true);
		x.setValue(Exam.INSTRUCTORS, o.get(Occurrence.INSTRUCTORS), true);
		x.commit();
		DayEventData.cancel(e);
		if (cb != null) cb.onObjectInteractionFinished(true);
	}
}
