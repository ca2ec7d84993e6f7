package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Places a week's events in the week view (7 day columns across the width): timed events by their
 * time of day, side by side where they overlap; all-day events in rows, across the days they span.
 */
public class WeekViewLayout {
	public static class Item {
		/** Days 0..6 within the week (all-day events may span several). */
		public int day0, day1;
		/** Seconds after midnight (timed events). */
		public int start, end;
		public final Object event;
		public int x, y, w, h;

		public Item(Object event, int day0, int day1, int start, int end) {
			this.event = event;
			this.day0 = day0;
			this.day1 = day1;
			this.start = start;
			this.end = end;
		}
	}

	/** Shortest height an event is laid out with, in seconds. */
	static final int MIN_SECS = 15 * 60;

	static int dayX(int w, int day) {
		return w * day / 7;
	}

	/** Timed pass: the grid spans [firstHour, lastHour] over h; gap px between events. */
	public static void layoutTimed(List<Item> items, int w, int h, int firstHour, int lastHour, int gap) {
		int span = Math.max(1, lastHour - firstHour) * 3600;
		for (int day = 0; day < 7; day++) {
			ArrayList<Item> list = new ArrayList<>();
			for (Item it : items)
				if (it.day0 == day) list.add(it);
			Collections.sort(list, (a, b) -> a.start != b.start ? a.start - b.start : b.end - a.end);
			int x0 = dayX(w, day), dw = dayX(w, day + 1) - x0;
			// clusters of events that overlap one another share the day's width
			int i = 0;
			while (i < list.size()) {
				ArrayList<Integer> colEnds = new ArrayList<>();
				int[] cols = new int[list.size()];
				int clusterEnd = Integer.MIN_VALUE, j = i;
				for (; j < list.size(); j++) {
					Item it = list.get(j);
					if (j > i && it.start >= clusterEnd) break;
					int e = Math.max(it.end, it.start + MIN_SECS);
					int c = 0;
					while (c < colEnds.size() && colEnds.get(c) > it.start) c++;
					if (c == colEnds.size()) colEnds.add(e);
					else colEnds.set(c, e);
					cols[j] = c;
					clusterEnd = Math.max(clusterEnd, e);
				}
				int n = colEnds.size();
				for (int k = i; k < j; k++) {
					Item it = list.get(k);
					int left = x0 + dw * cols[k] / n, right = x0 + dw * (cols[k] + 1) / n;
					int top = (int) ((long) (it.start - firstHour * 3600) * h / span);
					int bottom = (int) ((long) (Math.max(it.end, it.start + MIN_SECS) - firstHour * 3600) * h / span);
					top = Math.max(0, Math.min(h, top));
					bottom = Math.max(0, Math.min(h, bottom));
					it.x = left + gap / 2;
					it.w = Math.max(0, right - left - gap);
					it.y = top + gap / 2;
					it.h = Math.max(0, bottom - top - gap);
				}
				i = j;
			}
		}
	}

	/** All-day pass: rows of rowH (+ gap); answers the number of rows. */
	public static int layoutAllDay(List<Item> items, int w, int rowH, int gap) {
		ArrayList<Item> list = new ArrayList<>(items);
		Collections.sort(list, (a, b) -> a.day0 != b.day0 ? a.day0 - b.day0 : (b.day1 - b.day0) - (a.day1 - a.day0));
		ArrayList<Integer> rowEnds = new ArrayList<>();
		for (Item it : list) {
			int r = 0;
			while (r < rowEnds.size() && rowEnds.get(r) >= it.day0) r++;
			if (r == rowEnds.size()) rowEnds.add(it.day1);
			else rowEnds.set(r, it.day1);
			int left = dayX(w, it.day0), right = dayX(w, it.day1 + 1);
			it.x = left + gap / 2;
			it.w = Math.max(0, right - left - gap);
			it.y = r * (rowH + gap);
			it.h = rowH;
		}
		return rowEnds.size();
	}

	/** The item whose rect holds the point, or null. */
	public static Item find(List<Item> items, int x, int y) {
		if (items == null) return null;
		for (Item it : items)
			if (x >= it.x && x < it.x + it.w && y >= it.y && y < it.y + it.h) return it;
		return null;
	}
}
