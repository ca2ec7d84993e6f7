package com.pelvelio.istudiezpro.core;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Letter scales (templates, the global custom set, each course's own letters) and the GPA scales.
 * Fractions 0..1. A new course takes the global letters when first stored; saveGradingScales may
 * apply them to every course.
 */
public class GradeScales {
	/** One letter: id, name and range. */
	public static class Item {
		public final String id, name;
		public final float min, max;

		public Item(String id, String name, float min, float max) {
			this.id = id;
			this.name = name;
			this.min = min;
			this.max = max;
		}
	}

	/** A template or custom set; Global builds a GradingScaleSet from it. */
	public static class ScaleSet {
		public final String id, name;
		public final ArrayList<Item> items = new ArrayList<>();

		ScaleSet(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isCustom() {
			return CUSTOM.equals(id);
		}
	}

	public static final String CUSTOM = "custom";
	static final String KEY_CUSTOM = "grade_custom_scale", KEY_GPA_PERC = "gpa_percents", KEY_GPA_LETTERS = "gpa_letters";

	/** Templates: id, name key, then letter/min pairs, highest first (max = the next higher min, or 1). */
	private static final Object[][] TEMPLATES = {
			{ "af", "Letters A-F", "A", .9f, "B", .8f, "C", .7f, "D", .6f, "F", 0f },
			{ "af_pm", "Letters A+ to F", "A+", .97f, "A", .93f, "A-", .9f, "B+", .87f, "B", .83f, "B-", .8f,
					"C+", .77f, "C", .73f, "C-", .7f, "D+", .67f, "D", .63f, "D-", .6f, "F", 0f },
			{ "pass_fail", "Pass / Fail", "Pass", .6f, "Fail", 0f },
	};

	private static ScaleSet template(Object[] t) {
		ScaleSet s = new ScaleSet((String) t[0], Strings.get((String) t[1]));
		float max = 1f;
		for (int i = 2; i < t.length; i += 2) {
			float min = (Float) t[i + 1];
			s.items.add(new Item(s.id + "." + t[i], (String) t[i], min, max));
			max = min;
		}
		return s;
	}

	/** Setting 2000: every template and "custom", fresh on each call. */
	public static LinkedHashMap<String, ScaleSet> templates() {
		LinkedHashMap<String, ScaleSet> r = new LinkedHashMap<>();
		for (Object[] t : TEMPLATES) r.put((String) t[0], template(t));
		r.put(CUSTOM, custom());
		return r;
	}

	/** The global custom letters (the first template's until saved). */
	static ScaleSet custom() {
		ScaleSet s = new ScaleSet(CUSTOM, Strings.get("Custom"));
		String json = Core.db().getSetting(KEY_CUSTOM);
		if (json == null) {
			for (Item i : template(TEMPLATES[0]).items) s.items.add(new Item(CUSTOM + "." + i.name, i.name, i.min, i.max));
			return s;
		}
		try {
			JSONArray a = new JSONArray(json);
			for (int i = 0; i < a.length(); i++) {
				JSONArray t = a.getJSONArray(i);
				s.items.add(new Item(CUSTOM + "." + i, t.getString(0), (float) t.getDouble(1), (float) t.getDouble(2)));
			}
		} catch (JSONException e) {
			// unreadable: empty set
		}
		s.items.sort((x, y) -> Float.compare(y.min, x.min));
		return s;
	}

	/** The global letters: the template of setting 208, else custom. */
	public static ScaleSet current() {
		String id = Settings.getString(208);
		for (Object[] t : TEMPLATES)
			if (t[0].equals(id)) return template(t);
		return custom();
	}

	/** Setting 1002. */
	static String currentName() {
		return current().name;
	}

	/** Course 10107: its own letters as a custom set (highest first). */
	public static ScaleSet forCourse(Course c) {
		ScaleSet s = new ScaleSet(CUSTOM, Strings.get("Custom"));
		for (Entity e : courseRows(c))
			s.items.add(new Item(e.getUid(), e.getString(GradingScale.NAME), e.getFloat(GradingScale.MIN_VAL, 0),
					e.getFloat(GradingScale.MAX_VAL, 0)));
		return s;
	}

	static List<Entity> courseRows(Course c) {
		ArrayList<Entity> l = c.children(10, GradingScale.COURSE);
		l.sort((a, b) -> Float.compare(b.getFloat(GradingScale.MIN_VAL, 0), a.getFloat(GradingScale.MIN_VAL, 0)));
		return l;
	}

	/** Course 10107 setter: flat triples {name, min, max} or null; replaces the course's letters. */
	static void setCourseScales(Course c, Object v) {
		ArrayList<Item> items = new ArrayList<>();
		if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			for (int i = 0; i + 2 < a.length; i += 3)
				items.add(new Item(null, (String) a[i], ((Number) a[i + 1]).floatValue(), ((Number) a[i + 2]).floatValue()));
		}
		replaceRows(c, items);
	}

	static void replaceRows(Course c, List<Item> items) {
		for (Entity e : courseRows(c)) e.delete();
		for (Item i : items) {
			Entity e = Core.createNewObject(10, c.handle(), 0);
			e.init(GradingScale.NAME, i.name);
			e.init(GradingScale.MIN_VAL, i.min);
			e.init(GradingScale.MAX_VAL, i.max);
			e.commit();
		}
	}

	/** A course stored for the first time takes the global letters (when it has none yet). */
	static void seed(Course c) {
		if (courseRows(c).isEmpty()) replaceRows(c, current().items);
	}

	/** Letter items that grade a course: its own, else the global ones. */
	static List<Item> lettersOf(Course c) {
		List<Item> l = c != null ? forCourse(c).items : null;
		return l != null && !l.isEmpty() ? l : current().items;
	}

	/** The letter whose range holds f: the one with the highest min not above f; null below all. */
	static Item letterFor(List<Item> items, float f) {
		Item best = null;
		for (Item i : items)
			if (i.min <= f + 1e-5f && (best == null || i.min > best.min)) best = i;
		return best;
	}

	/** saveGradingScales: mode 205, points range 206/207, template 208 (null = custom with these items). */
	public static void save(int mode, float start, float end, String templateId, Item[] items, boolean applyForAll) {
		if (templateId == null && items != null) {
			JSONArray a = new JSONArray();
			try {
				for (Item i : items) a.put(new JSONArray().put(i.name).put((double) i.min).put((double) i.max));
			} catch (JSONException e) {
				// NaN values: not stored
			}
			Core.db().putSetting(KEY_CUSTOM, a.toString());
		}
		Settings.set(205, mode);
		Settings.set(206, start);
		Settings.set(207, end);
		Settings.set(208, templateId != null ? templateId : "");
		Changes.settingChanged(1000);
		if (applyForAll && mode == 1) {
			List<Item> letters = current().items;
			for (Entity c : new ArrayList<>(Core.db().all(2))) replaceRows((Course) c, letters);
		}
	}

	// ---- GPA scales: percent rows {gpa value, min, max}, letter rows {letter, gpa value}

	public static float[] gpaPercents() {
		float[] d = { 4, .9f, 1, 3, .8f, .9f, 2, .7f, .8f, 1, .6f, .7f, 0, 0, .6f };
		try {
			String json = Core.db().getSetting(KEY_GPA_PERC);
			if (json == null) return d;
			JSONArray a = new JSONArray(json);
			float[] r = new float[a.length()];
			for (int i = 0; i < r.length; i++) r[i] = (float) a.getDouble(i);
			return r;
		} catch (JSONException e) {
			return new float[0];
		}
	}

	/** Letter names and values as parallel lists: {String[], float[]}. */
	public static Object[] gpaLetters() {
		String json = Core.db().getSetting(KEY_GPA_LETTERS);
		if (json == null) return new Object[] { new String[] { "A", "B", "C", "D", "F" }, new float[] { 4, 3, 2, 1, 0 } };
		try {
			JSONArray a = new JSONArray(json);
			String[] n = new String[a.length()];
			float[] v = new float[a.length()];
			for (int i = 0; i < n.length; i++) {
				n[i] = a.getJSONArray(i).getString(0);
				v[i] = (float) a.getJSONArray(i).getDouble(1);
			}
			return new Object[] { n, v };
		} catch (JSONException e) {
			return new Object[] { new String[0], new float[0] };
		}
	}

	public static int gpaCount(boolean percents) {
		return percents ? gpaPercents().length / 3 : ((String[]) gpaLetters()[0]).length;
	}

	/** savePercentsArray: triples or null (empty list). */
	public static void saveGpaPercents(float[] vals) {
		JSONArray a = new JSONArray();
		try {
			if (vals != null)
				for (float f : vals) a.put((double) f);
		} catch (JSONException e) {
			// NaN: not stored
		}
		Core.db().putSetting(KEY_GPA_PERC, a.toString());
		Changes.settingChanged(1001);
	}

	/** saveLetterArrays: parallel arrays or null (empty list). */
	public static void saveGpaLetters(String[] names, float[] vals) {
		JSONArray a = new JSONArray();
		try {
			if (names != null && vals != null)
				for (int i = 0; i < names.length && i < vals.length; i++)
					a.put(new JSONArray().put(names[i]).put((double) vals[i]));
		} catch (JSONException e) {
			// NaN: not stored
		}
		Core.db().putSetting(KEY_GPA_LETTERS, a.toString());
		Changes.settingChanged(1001);
	}

	/** GPA points of a course grade f through the percent scale; null outside every row. */
	static Float gpaForPercent(float f) {
		float[] p = gpaPercents();
		int best = -1;
		for (int i = 0; i + 2 < p.length; i += 3)
			if (p[i + 1] <= f + 1e-5f && (best < 0 || p[i + 1] > p[best + 1])) best = i;
		return best >= 0 ? Float.valueOf(p[best]) : null;
	}

	/** GPA points of a letter; null when the letter has none. */
	static Float gpaForLetter(String letter) {
		Object[] l = gpaLetters();
		String[] n = (String[]) l[0];
		for (int i = 0; i < n.length; i++)
			if (n[i] != null && letter != null && n[i].trim().equalsIgnoreCase(letter.trim())) return ((float[]) l[1])[i];
		return null;
	}
}
