package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The day events container: the events of one day in the order all-day, past, now, next, with
 * those four ranges. Its listeners: the container itself (events, evt 0) and ranges() (evt 1).
 * Today's past/now/next split follows the clock: when a tick or a read finds it moved, both fire.
 */
public class DayEventsList extends YObject implements Changes.Observer {
	private static final LinkedHashSet<DayEventsList> sLive = new LinkedHashSet<>();
	private static long sLastTick;

	private final Object mRangesSource = new Object();
	private int mTDay = Integer.MIN_VALUE;
	private ArrayList<DayEvent> mEvents = new ArrayList<>();
	private int[] mRanges = { -1, 0, -1, 0, -1, 0, -1, 0 };

	public DayEventsList() {
		Changes.addObserver(this);
		sLive.add(this);
	}

	/** Registers the tick that moves today's events between past, now and next. */
	static void install() {
		sLive.clear();
		Core.addTicker(DayEventsList::tick);
	}

	/** Once a second: the lists of today rearrange and fire when the clock moved an event. */
	static void tick() {
		long now = System.currentTimeMillis();
		if (now - sLastTick < 1000) return;
		sLastTick = now;
		for (DayEventsList l : new ArrayList<>(sLive))
			l.arrange();
	}

	/** The source of the ranges listeners. */
	public Object ranges() {
		return mRangesSource;
	}

	public void setTDay(int tday) {
		mTDay = tday;
		reload();
	}

	public int count() {
		arrange();
		return mEvents.size();
	}

	public DayEvent at(int i) {
		arrange();
		return i >= 0 && i < mEvents.size() ? mEvents.get(i) : null;
	}

	public int[] getRanges() {
		arrange();
		return mRanges.clone();
	}

	private void reload() {
		ArrayList<DayEvent> events = mTDay != Integer.MIN_VALUE ? Schedule.eventsForDays(mTDay, 1) : new ArrayList<DayEvent>();
		for (DayEvent e : events) e.hold();
		for (DayEvent e : mEvents) e.unhold();
		mEvents = events;
		mRanges = null;
		arrange();
		Listeners.post(this);
		Listeners.post(mRangesSource);
	}

	/** Puts the events in range order for the current time; fires when the split moved. */
	private void arrange() {
		int[] old = mRanges;
		ArrayList<DayEvent> sorted = new ArrayList<>(mEvents);
		int[] r = ranges(sorted, mTDay, Dates.today(), Schedule.nowSecs());
		mEvents = sorted;
		mRanges = r;
		if (old != null && !Arrays.equals(old, r)) {
			Listeners.post(this);
			Listeners.post(mRangesSource);
		}
	}

	/**
	 * Orders the day's events (all-day first, then by time) into all-day, past, now, next and
	 * answers {start, count} of each, (-1, 0) when absent. Only today splits by the time; other
	 * days list their timed events as next.
	 */
	public static int[] ranges(ArrayList<DayEvent> events, int tday, int today, int nowSecs) {
		ArrayList<ArrayList<DayEvent>> groups = new ArrayList<>();
		for (int g = 0; g < 4; g++) groups.add(new ArrayList<DayEvent>());
		for (DayEvent e : events) {
			int g;
			if (e.allDay) g = 0;
			else if (tday != today) g = 3;
			else if (e.end <= nowSecs && e.start < nowSecs) g = 1;
			else if (e.isNow(today, nowSecs)) g = 2;
			else g = 3;
			groups.get(g).add(e);
		}
		events.clear();
		int[] r = new int[8];
		for (int g = 0; g < 4; g++) {
			ArrayList<DayEvent> l = groups.get(g);
			r[2 * g] = l.isEmpty() ? -1 : events.size();
			r[2 * g + 1] = l.size();
			events.addAll(l);
		}
		return r;
	}

	@Override
	public void onModelChanged(long entityMask, Set<Integer> settings) {
		if (Schedule.affects(entityMask, settings))
			reload();
	}

	/** Leaves the registry with its proxy: lets go of its events and listeners. */
	@Override
	public void dropIfUnused() {
		super.dropIfUnused();
		if (YObject.forHandle(handle()) == this) return;
		Changes.removeObserver(this);
		sLive.remove(this);
		Listeners.removeSource(this);
		Listeners.removeSource(mRangesSource);
		for (DayEvent e : mEvents) e.unhold();
		mEvents = new ArrayList<>();
	}
}
