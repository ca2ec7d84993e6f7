package com.pelvelio.istudiezpro.core;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Reminders of classes, exams and assignments (settings 150-163): when the next one is due and
 * which are due now. Delivered ones are remembered (the time of the last delivery) and not due
 * again; reminders older than an hour are dropped.
 */
public class Notifications {
	public static final int TYPE_CLASS = 2, TYPE_EXAM = 4, TYPE_ASSIGNMENT = 6;
	/** The last delivery: its time and, when the receiver stopped early, the rep of the last one it took. */
	static final String LAST_KEY = "ntf_last_delivered", LAST_REP_KEY = "ntf_last_rep";
	static final int GRACE_SECS = 3600;
	/** Days ahead searched for reminders. */
	static final int HORIZON_DAYS = 10;

	/** One reminder: when, what, and the numeric UID that objectForNtfParameters maps back. */
	public static class Reminder {
		public long time;
		public int type;
		public String title, text, uid, rep;
	}

	/** What enumerateCurrentNotifications calls per reminder; false stops. */
	public interface Sink {
		boolean deliver(Reminder r);
	}

	/** The reminders' UID: a number under a million from the item's rep (LocalNotificationsReceiver parses it). */
	public static String uidFor(String rep) {
		return String.valueOf((rep.hashCode() & 0x7fffffff) % 1000000);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Epoch seconds of a local day and time of day. */
	static long epoch(int tday, int secs) {
		Calendar c = Dates.calendar(tday);
		c.add(Calendar.SECOND, secs);
		return c.getTimeInMillis() / 1000;
	}

	/** Reminders after the last delivery (at most an hour old), by time. */
	static ArrayList<Reminder> pending() {
		long last = lastDelivered(), after = Math.max(last, now() - GRACE_SECS);
		String rep = after == last ? Core.db().getSetting(LAST_REP_KEY) : null;
		// after the last one delivered: later, or at the same time and after its rep
		java.util.function.Predicate<Reminder> due = n -> n != null && (n.time > after || n.time == after && rep != null && n.rep.compareTo(rep) > 0);
		ArrayList<Reminder> r = new ArrayList<>();
		int today = Dates.today();
		// online items remind up to two days ahead, assignments a week ahead
		ArrayList<DayEvent> events = Schedule.eventsForDays(today - 1, HORIZON_DAYS + 1);
		for (DayEvent e : events) {
			Reminder n = forEvent(e);
			if (due.test(n)) r.add(n);
		}
		Schedule.release(events);
		if (Settings.getBool(160))
			for (Entity a : Core.db().all(6)) {
				Reminder n = forAssignment(a, today - 1, today + HORIZON_DAYS);
				if (due.test(n)) r.add(n);
			}
		Collections.sort(r, (x, y) -> x.time != y.time ? Long.compare(x.time, y.time) : x.rep.compareTo(y.rep));
		return r;
	}

	/** A class's or exam's reminder; online ones at a time of day some days before (152-155). */
	static Reminder forEvent(DayEvent e) {
		if (e.external != null) return null;
		boolean isExam = e.exam != null;
		if (!Settings.getBool(isExam ? 159 : 158)) return null;
		if (isExam && e.exam.getBool(GradingItem.COMPLETED)) return null;
		Reminder n = new Reminder();
		if (e.allDay)
			n.time = epoch(e.tday - dayOffset(Settings.getInt(isExam ? 154 : 152)), Settings.getInt(isExam ? 155 : 153));
		else
			n.time = epoch(e.tday, e.start) - Settings.getInt(isExam ? 151 : 150) * 60L;
		n.type = (isExam ? TYPE_EXAM : TYPE_CLASS) | (e.allDay ? 1 : 0);
		n.title = e.title();
		String when = e.tday == Dates.today() ? e.timeRange()
				: Dates.formatDate(e.tday, DateFormat.MEDIUM) + ", " + e.timeRange();
		n.text = WeekViewContainer.join(e.typeLabel() + ": " + when, e.footer()).replace('\n', ' ');
		n.rep = isExam ? e.exam.getUid() : e.serialRepresentation();
		n.uid = uidFor(n.rep);
		return n;
	}

	/** 152/154: 0 on the day, 1 one day before, 2 two days before. */
	static int dayOffset(int v) {
		return Math.max(0, Math.min(2, v));
	}

	/**
	 * An assignment's reminder: its own (10305 indexes the days before due, at 10306) or, with
	 * 10305 = 0, the days before due and time of settings 156/157.
	 */
	static Reminder forAssignment(Entity a, int firstDue, int lastDue) {
		Object due = a.get(Assignment.DUEDATE);
		int idx = a.getInt(Assignment.NTF_DAYS_IDX, 0);
		if (!(due instanceof Integer) || idx < 0 || idx >= Model.NOTIFICATION_DAYS.length) return null;
		int day = (Integer) due;
		if (day < firstDue || day > lastDue || a.getBool(GradingItem.COMPLETED)) return null;
		Reminder n = new Reminder();
		if (idx > 0)
			n.time = epoch(day - Model.NOTIFICATION_DAYS[idx], a.getInt(Assignment.NTF_SECS, Settings.getInt(157)));
		else
			n.time = epoch(day - Settings.getInt(156), Settings.getInt(157));
		n.type = TYPE_ASSIGNMENT;
		n.title = (String) a.get(Assignment.DISPLAY_TITLE);
		n.text = ((com.pelvelio.istudiezpro.model.AssignmentUIInfo) a.get(Assignment.UIINFO)).fullString;
		n.rep = a.getUid();
		n.uid = uidFor(n.rep);
		return n;
	}

	static long lastDelivered() {
		String s = Core.db().getSetting(LAST_KEY);
		try {
			return s != null ? Long.parseLong(s) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** getNextNotificationTime: seconds from now to the next reminder (0 if due), -1 if none. */
	public static int nextTime() {
		ArrayList<Reminder> r = pending();
		if (r.isEmpty()) return -1;
		return (int) Math.max(0, r.get(0).time - now());
	}

	/** enumerateCurrentNotifications: hands the due reminders to the sink; they are not due again. */
	public static void enumerateDue(Sink sink, boolean markDelivered) {
		long now = now();
		Reminder stop = null;
		for (Reminder r : pending()) {
			if (r.time > now) break;
			if (!sink.deliver(r)) {
				stop = r;
				break;
			}
		}
		if (markDelivered) {
			// delivered: all due, or up to the one the sink took last (the rest stay due)
			Core.db().putSetting(LAST_KEY, String.valueOf(stop != null ? stop.time : now));
			Core.db().putSetting(LAST_REP_KEY, stop != null ? stop.rep : null);
			Listeners.post(Listeners.NOTIFICATIONS);
		}
	}

	/** objectForNtfParameters: the exam, assignment or class instance whose reminder had that UID. */
	public static YObject objectFor(int type, String uid) {
		if (uid == null) return null;
		int t = type & 0xFE;
		if (t == TYPE_EXAM || t == TYPE_ASSIGNMENT) {
			for (Entity e : Core.db().all(t))
				if (uid.equals(e.getUid()) || uid.equals(uidFor(e.getUid()))) return e;
			return null;
		}
		if (t != TYPE_CLASS) return null;
		DayEvent byRep = Schedule.eventForRep(uid);
		if (byRep != null) return byRep;
		int today = Dates.today();
		ArrayList<DayEvent> events = Schedule.eventsForDays(today - 7, 15);
		DayEvent found = null;
		for (DayEvent e : events)
			if (e.occurrence != null && uid.equals(uidFor(e.serialRepresentation()))) found = e;
		events.remove(found);
		Schedule.release(events);
		return found;
	}
}
