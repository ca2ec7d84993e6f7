package com.pelvelio.istudiezpro.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** TDay (days since 1970-01-01, local date) and time-of-day helpers. */
public class Dates {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static int today() {
		Calendar c = Calendar.getInstance();
		return tday(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/** month 0..11 */
	public static int tday(int year, int month, int day) {
		GregorianCalendar g = new GregorianCalendar(UTC);
		g.clear();
		g.set(year, month, day);
		return (int) Math.floorDiv(g.getTimeInMillis(), 86400000L);
	}

	/** A local calendar at midnight of the TDay. */
	public static Calendar calendar(int tday) {
		GregorianCalendar g = new GregorianCalendar(UTC);
		g.setTimeInMillis(tday * 86400000L);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(g.get(Calendar.YEAR), g.get(Calendar.MONTH), g.get(Calendar.DAY_OF_MONTH));
		return c;
	}

	/** Calendar weekday constant (1 = Sunday) of the TDay. */
	public static int weekday(int tday) {
		return Math.floorMod(tday + 4, 7) + 1;
	}

	/** Date text in a java.text DateFormat style (SHORT, MEDIUM, LONG, FULL). */
	public static String formatDate(int tday, int style) {
		return DateFormat.getDateInstance(style, Core.locale()).format(calendar(tday).getTime());
	}

	/** Time of day text for seconds after midnight, in the app's time pattern. */
	public static String formatTime(int secs) {
		Calendar c = calendar(0);
		c.set(Calendar.HOUR_OF_DAY, secs / 3600);
		c.set(Calendar.MINUTE, (secs / 60) % 60);
		String p = Core.timePattern() != null ? Core.timePattern() : "HH:mm";
		return new SimpleDateFormat(p, Core.locale()).format(c.getTime());
	}
}
