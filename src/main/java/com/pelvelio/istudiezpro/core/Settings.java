package com.pelvelio.istudiezpro.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings by id: a default for each, stored in the settings table as text
 * ("s" + id) when set. computed() registers a read-only setting answered by code.
 */
public class Settings {
	public interface Value {
		Object get();
	}

	private static final HashMap<Integer, Object> sDefaults = new HashMap<>();
	private static final HashMap<Integer, Value> sComputed = new HashMap<>();

	static {
		for (int id : new int[] { 100, 101, 102, 124, 158, 159, 160, 200, 201, 202 }) define(id, true);
		for (int id : new int[] { 120, 122, 203, 204, 209, 300, 400 }) define(id, false);
		define(103, phrase(103));
		define(104, phrase(104));
		define(105, phrase(105));
		define(106, phrase(106));
		define(110, 62);
		define(111, 60);
		define(121, 1);
		define(123, 3);
		define(125, 14);
		define(150, 10);
		define(151, 60);
		define(152, 0);
		define(153, 9 * 3600);
		define(154, 0);
		define(155, 9 * 3600);
		define(156, 1);
		define(157, 9 * 3600);
		define(161, 0);
		define(162, 0);
		define(163, 0);
		define(205, 0);
		define(206, 0f);
		define(207, 100f);
		define(208, "");
		define(210, "");
		define(1000, "");
		define(1001, "");
		define(1002, "");
	}

	/** The phrases 103-106 default to localized text, read when asked. */
	private static Object phrase(int id) {
		return new Value() {
			public Object get() {
				switch (id) {
					case 103: return Strings.get("STNoMoreClassesPhrase");
					case 104: return Strings.get("STFreeDayPhrase");
					case 105: return Strings.get("STVacationPhrase");
					default: return Strings.get("STNoAssignmentsPhrase");
				}
			}
		};
	}

	/** Declares a setting with its default (Integer, Boolean, Float or String). */
	public static void define(int id, Object dflt) {
		sDefaults.put(id, dflt);
	}

	/** A read-only setting computed on each read (GPA text, scale summaries, 2000 ...). */
	public static void computed(int id, Value v) {
		sComputed.put(id, v);
	}

	public static Object get(int id) {
		Value c = sComputed.get(id);
		if (c != null) return c.get();
		Object d = sDefaults.get(id);
		if (d instanceof Value) d = ((Value) d).get();
		String s = Core.db() != null ? Core.db().getSetting("s" + id) : null;
		if (s == null) return d;
		try {
			if (d instanceof Integer) return Integer.valueOf(s);
			if (d instanceof Boolean) return "1".equals(s);
			if (d instanceof Float) return Float.valueOf(s);
		} catch (NumberFormatException e) {
			return d;
		}
		return s;
	}

	public static int getInt(int id) {
		Object v = get(id);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public static boolean getBool(int id) {
		Object v = get(id);
		return v instanceof Boolean && (Boolean) v;
	}

	public static float getFloat(int id) {
		Object v = get(id);
		return v instanceof Number ? ((Number) v).floatValue() : 0f;
	}

	public static String getString(int id) {
		Object v = get(id);
		return v != null ? v.toString() : null;
	}

	/** Stores the value now and reports the change. */
	public static void set(int id, Object value) {
		String s = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value != null ? value.toString() : null;
		Core.db().putSetting("s" + id, s);
		Changes.settingChanged(id);
	}

	/** Back to the default (settingsRestorePhrases). */
	public static void reset(int id) {
		Core.db().putSetting("s" + id, null);
		Changes.settingChanged(id);
	}

	public static Map<Integer, Object> defaults() {
		return sDefaults;
	}
}
