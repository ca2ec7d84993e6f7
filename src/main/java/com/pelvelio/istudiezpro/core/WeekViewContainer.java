package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The week view container of one pager page: the events of a week, laid out by render() for the
 * all-day strip or the timed grid. Its listeners (the container itself) hear when the week changes.
 */
public class WeekViewContainer extends YObject implements Changes.Observer {
	/** What render() calls per event (WeekViewRenderer.renderEvent through the glue). */
	public interface Painter {
		void paint(int x, int y, int w, int h, int bgr, int border, int headerText, String text1, String text2, boolean isExam);
	}

	private int mFirstDay = Integer.MIN_VALUE;
	private ArrayList<DayEvent> mEvents = new ArrayList<>();
	/** The last drawn layout of each pass, for find(). */
	private ArrayList<WeekViewLayout.Item> mAllDayLayout, mTimedLayout;

	public WeekViewContainer() {
		Changes.addObserver(this);
	}

	/** week = global week index (pager position); its first day follows the first weekday. */
	public void setWeek(int week) {
		mFirstDay = week * 7 + Core.firstDayOfWeek() - 5;
		reload();
	}

	public int firstDay() {
		return mFirstDay;
	}

	private void reload() {
		ArrayList<DayEvent> events = mFirstDay != Integer.MIN_VALUE ? Schedule.eventsForDays(mFirstDay, 7) : new ArrayList<DayEvent>();
		for (DayEvent e : events) e.hold();
		for (DayEvent e : mEvents) e.unhold();
		mEvents = events;
		Listeners.post(this);
	}

	/** The week's events of one pass; a device event's all-day days join into one item. */
	ArrayList<WeekViewLayout.Item> items(boolean allDay) {
		ArrayList<WeekViewLayout.Item> r = new ArrayList<>();
		HashMap<Long, WeekViewLayout.Item> spans = new HashMap<>();
		for (DayEvent e : mEvents) {
			if (e.allDay != allDay) continue;
			int d = e.tday - mFirstDay;
			if (allDay && e.external != null) {
				WeekViewLayout.Item it = spans.get(e.external.instanceId);
				if (it != null) {
					it.day1 = Math.max(it.day1, d);
					continue;
				}
				spans.put(e.external.instanceId, it = new WeekViewLayout.Item(e, d, d, 0, 0));
				r.add(it);
			} else
				r.add(new WeekViewLayout.Item(e, d, d, e.start, e.end));
		}
		return r;
	}

	/**
	 * weekViewContainerDoRender: lays out a pass over w x h (allDayRowH > 0: the all-day strip,
	 * answering its row count; 0: the timed grid) and paints each event when painter is not null.
	 */
	public int render(Painter painter, int w, int h, int gap, int allDayRowH) {
		boolean allDay = allDayRowH > 0;
		ArrayList<WeekViewLayout.Item> items = items(allDay);
		int rows = 0;
		if (allDay) rows = WeekViewLayout.layoutAllDay(items, w, allDayRowH, gap);
		else {
			int[] hours = Schedule.weekviewHours();
			WeekViewLayout.layoutTimed(items, w, h, hours[0], hours[1], gap);
		}
		if (painter == null) return rows;
		if (allDay) mAllDayLayout = items;
		else mTimedLayout = items;
		boolean dark = Core.theme() == 1;
		for (WeekViewLayout.Item it : items) {
			DayEvent e = (DayEvent) it.event;
			int c = e.color();
			String body = e.allDay ? e.footer() : join(e.timeRange(), e.footer());
			painter.paint(it.x, it.y, it.w, it.h, blend(c, dark ? 0xFF000000 : 0xFFFFFFFF, dark ? 0.45f : 0.6f), c,
					dark ? 0xFFFFFFFF : blend(c, 0xFF000000, 0.5f), e.title(), body, e.exam != null);
		}
		return rows;
	}

	/** findWeekViewEvent: the item under the point in the last drawn layout of the pass. */
	public WeekViewLayout.Item find(int x, int y, boolean allDay) {
		return WeekViewLayout.find(allDay ? mAllDayLayout : mTimedLayout, x, y);
	}

	static String join(String a, String b) {
		if (b == null || b.length() == 0) return a;
		return a + "\n" + b;
	}

	/** c mixed with other by f (0 = c, 1 = other), opaque. */
	static int blend(int c, int other, float f) {
		int r = 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8) {
			int a = (c >> shift) & 0xFF, b = (other >> shift) & 0xFF;
			r |= ((int) (a + (b - a) * f) & 0xFF) << shift;
		}
		return r;
	}

	@Override
	public void onModelChanged(long entityMask, Set<Integer> settings) {
		if (Schedule.affects(entityMask, settings))
			reload();
	}

	@Override
	public void dropIfUnused() {
		super.dropIfUnused();
		if (YObject.forHandle(handle()) == this) return;
		Changes.removeObserver(this);
		Listeners.removeSource(this);
		for (DayEvent e : mEvents) e.unhold();
		mEvents = new ArrayList<>();
		mAllDayLayout = mTimedLayout = null;
	}
}
