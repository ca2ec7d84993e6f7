package com.pelvelio.istudiezpro.core;

/**
 * A class's repeat rule on plain values: which TDays the class meets on.
 * Weeks, days and working days count from the class's start; odd/even days and working days are
 * numbered from the semester's start (day 1 is odd), or from the class's start without one.
 */
public class ScheduleRule {
	public static final int WEEK = 0, DAY = 1, WORKING_DAY = 2, ODD_DAY = 3, EVEN_DAY = 4, ODD_WORKING = 5,
			EVEN_WORKING = 6;
	/** No semester bound. */
	public static final int NONE_START = Integer.MIN_VALUE, NONE_END = Integer.MAX_VALUE;

	final boolean mSingle;
	final int mStart, mEnd, mUnit, mCount, mWeekdays, mFirstDayOfWeek;

	/** type: 0 regular, 1 single, 2 regular online, 3 single online; weekdays bit 0 = Sunday. */
	public ScheduleRule(int type, int start, int end, int unit, int count, int weekdays, int firstDayOfWeek) {
		mSingle = type == 1 || type == 3;
		mStart = start;
		mEnd = end;
		mUnit = unit;
		mCount = Math.max(1, count);
		mWeekdays = weekdays;
		mFirstDayOfWeek = firstDayOfWeek;
	}

	/** semStart/semEnd: the semester's dates, or NONE_START/NONE_END. */
	public boolean occursOn(int tday, ScheduleCalendar cal, int semStart, int semEnd) {
		if (cal.holidayAt(tday) != null) return false;
		if (mSingle) return tday == mStart;
		int lo = Math.max(mStart, semStart), hi = Math.min(mEnd, semEnd);
		int origin = semStart != NONE_START ? Math.min(semStart, mStart) : mStart;
		int v = cal.scheduleDay(origin, tday);
		if (v < lo || v > hi) return false;
		switch (mUnit) {
			case DAY:
				return (v - mStart) % mCount == 0;
			case WORKING_DAY:
				return cal.isWorkingDay(v) && cal.workingDaysBetween(mStart, v) % mCount == 0;
			case ODD_DAY:
			case EVEN_DAY:
				return oddEven(v - origin, mUnit == ODD_DAY);
			case ODD_WORKING:
			case EVEN_WORKING:
				return cal.isWorkingDay(v) && oddEven(cal.workingDaysBetween(origin, v), mUnit == ODD_WORKING);
			default:
				if ((mWeekdays & (1 << ScheduleCalendar.weekday0(v))) == 0) return false;
				return (ScheduleCalendar.week(v, mFirstDayOfWeek) - ScheduleCalendar.week(mStart, mFirstDayOfWeek))
						% mCount == 0;
		}
	}

	/** k = 0-based number of the day; every mCount-th of the odd (or even) ones. */
	private boolean oddEven(int k, boolean odd) {
		if ((k % 2 == 0) != odd) return false;
		return (k / 2) % mCount == 0;
	}
}
