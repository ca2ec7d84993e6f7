package com.pelvelio.istudiezpro.core;

/**
 * The days a schedule runs on: the working weekdays (setting 110) and the holidays. A holiday
 * blocks its own days; a shifting one also pushes the schedule after it on by the working days it
 * took (the class of its first day meets on the next working day, and so on).
 */
public class ScheduleCalendar {
	final int mWorkingMask;
	/** {start, end, shift (0/1)} per holiday. */
	final int[][] mHolidays;

	/** workingMask: bit k = Calendar weekday k+1 (bit 0 Sunday). */
	public ScheduleCalendar(int workingMask, int[][] holidays) {
		mWorkingMask = workingMask;
		mHolidays = holidays != null ? holidays : new int[0][];
	}

	/** 0 Sunday .. 6 Saturday (1970-01-01 was a Thursday). */
	public static int weekday0(int tday) {
		return Math.floorMod(tday + 4, 7);
	}

	/** Week index aligned to the first weekday (Calendar constant), as ModelUtils.getWeekFromTDay. */
	public static int week(int tday, int firstDayOfWeek) {
		return Math.floorDiv(tday + 5 - firstDayOfWeek, 7);
	}

	public boolean isWorkingDay(int tday) {
		return (mWorkingMask & (1 << weekday0(tday))) != 0;
	}

	/** The holiday {start, end, shift} covering the day, or null. */
	public int[] holidayAt(int tday) {
		for (int[] h : mHolidays)
			if (tday >= h[0] && tday <= h[1]) return h;
		return null;
	}

	boolean inShiftingHoliday(int tday) {
		for (int[] h : mHolidays)
			if (h[2] != 0 && tday >= h[0] && tday <= h[1]) return true;
		return false;
	}

	/** Working days in [from, to). */
	public int workingDaysBetween(int from, int to) {
		int n = 0;
		for (int d = from; d < to; d++)
			if (isWorkingDay(d)) n++;
		return n;
	}

	/**
	 * The day of the unshifted schedule that a real working day plays: the day itself, or, after
	 * shifting holidays since origin took k working days, the working day k working days earlier.
	 */
	public int scheduleDay(int origin, int tday) {
		if (tday <= origin || !isWorkingDay(tday)) return tday;
		boolean any = false;
		for (int[] h : mHolidays)
			if (h[2] != 0 && h[0] < tday && h[1] >= origin) { any = true; break; }
		if (!any) return tday;
		int lost = 0;
		for (int d = origin; d < tday; d++)
			if (isWorkingDay(d) && inShiftingHoliday(d)) lost++;
		int v = tday;
		while (lost > 0) {
			v--;
			if (isWorkingDay(v)) lost--;
		}
		return v;
	}
}
