/*
 * Date helpers built on "tday", the number of days since 1970-01-01, plus week numbering aligned
 * to the app's first weekday, date formatting by style, and icon lookup with fallbacks. getTDay
 * and getCalendarForTDay convert between calendar dates and tdays. The week functions shift tdays
 * so each week starts on the configured first day, and calcWeekPositionInfo combines both to place
 * a week within its year.
 */
package com.pelvelio.istudiezpro.model;

import android.content.Context;

import com.pelvelio.istudiezpro.App;

import java.text.Format;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ModelUtils {
	/**
	 * Cumulative days before each month in a non-leap year; index 12 is the whole year.
	 */
	private static int[] sOffsetPerMonth = new int[] { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

    static public final int DATE_MEDIUM = 0;
    static public final int DATE_SHORT = 1;
    static public final int DATE_LONG = 2;
    static public final int DATE_FULL = 3;
	
	public static int getTDayForToday() {
		Calendar cal = Calendar.getInstance();
		return getTDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	static public int getTDay(int year, int month, int day) {
		// The month is 0-based. One leap day is added per four years counted from 1969, and it
		// counts only from March on. Example: 1972-03-01 gives 2*365 + 59 + 0 + (3+1)/4, which is
		// 790.
		return (year-1970) * sOffsetPerMonth[12] + sOffsetPerMonth[month] + (day - 1) + (year - 1969 + ((month < 2) ? (0) : (1)))/4;
	}

	static public GregorianCalendar getCalendarForTDay(int tday) {
		// The calendar starts at local midnight in the default time zone. Adding to DAY_OF_YEAR
		// carries into the year, so large tdays land in later years.
		GregorianCalendar cal = new GregorianCalendar(1970, 0, 1);
		cal.add(Calendar.DAY_OF_YEAR, tday);
		
		return cal;
	}
	
	static public long getDateForTDay(int tDay) {
		GregorianCalendar cal = getCalendarForTDay(tDay);
		return cal.getTimeInMillis();
	}
	
	/**
	 * The zone offset is added to local midnight, giving the UTC instant with the same wall-clock
	 * date. Example: in UTC+2, local midnight is 22:00 UTC the day before, and adding 2 hours
	 * gives 00:00 UTC on the right date.
	 */
	static public long getUTCDateForTDay(int tDay) {
		GregorianCalendar cal = getCalendarForTDay(tDay);
		long date_ms = cal.getTimeInMillis();
		
		TimeZone tz = cal.getTimeZone();
		int tzofs = tz.getOffset(date_ms);
		
		return date_ms + tzofs;
	}
	
	static public String stringFromDate(long date_ms, int style) {
		Context context = App.getAppContext();
		Format format = null;
		
		switch (style) {
		// Unknown styles fall through to the medium format.
		default:
		case DATE_MEDIUM: 
			format = android.text.format.DateFormat.getMediumDateFormat(context);
			break;
		case DATE_SHORT: 
			format = android.text.format.DateFormat.getDateFormat(context);
			break;
		case DATE_LONG: 
			format = android.text.format.DateFormat.getLongDateFormat(context);
			break;
		case DATE_FULL: 
			format = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, context.getResources().getConfiguration().locale);
			break;
		}
		
        String dtStr = format.format(Long.valueOf(date_ms));
		
        return dtStr;
	}

	static public int getIconResourceForIdentifier(Context context, String iconName) {
		// Tries "icon_<name>w", then "icon_<name>", then "icon_001w", and returns 0 if none of
		// them exist.
		String iconRawName = "icon_"+iconName+"w";
		int iconResId = context.getResources().getIdentifier(iconRawName, "raw", context.getPackageName());
		if (iconResId == 0) {
			iconRawName = "icon_"+iconName;
			iconResId = context.getResources().getIdentifier(iconRawName, "raw", context.getPackageName());
		}
		if (iconResId == 0) {
			iconRawName = "icon_001w";
			iconResId = context.getResources().getIdentifier(iconRawName, "raw", context.getPackageName());
		}
		
		return iconResId;
	}

	static public int getWeekFromTDay(int tday) {
		int firstDay = App.getFirstDayOfWeek();
		// Example with firstDay 1: tday 0 gives fakeTDay 4, which is week 0, and tday 3 gives 7,
		// which is week 1.
		int fakeTDay = tday + 5 - firstDay;		// 1970/1/1 is a Thursday, so we'll add an offset to align it to the first day of the week
		return fakeTDay/7;
	}
	
	static public int getFirstTDayForWeek(int week) {
		int firstDay = App.getFirstDayOfWeek();
		// The inverse of getWeekFromTDay: returns the first tday that maps to the given week.
		return week*7 + firstDay-5;
	}

	static public int[] calcWeekPositionInfo(int week) {
		// Returns the week number of the year and the number of weeks
		// in that year.
		
		Calendar cal = getCalendarForTDay(getFirstTDayForWeek(week));
		int[] inf = new int[2];
		inf[0] = cal.get(Calendar.WEEK_OF_YEAR);
		
		int year = cal.get(Calendar.YEAR);
		// A WEEK_OF_YEAR of 1 late in December belongs to the next year, so the year is moved
		// forward.
		if (inf[0] == 1 && cal.get(Calendar.DAY_OF_MONTH) > 20) {		// first week of next year
			year += 1;
		}
		
		int firstWeek = getWeekFromTDay(getTDay(year, 0, 1));
		int lastWeek = getWeekFromTDay(getTDay(year, 11, 25));		// 25 Dec keeps clear of weeks belonging to the next year
		
		// Counts the weeks from the one holding January 1 to the one holding December 25,
		// inclusive.
		inf[1] = lastWeek - firstWeek + 1;

		return inf;
	}

}
