package com.pelvelio.istudiezpro.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grading maths and texts: item grades, the course grade from its weighted items
 * (or its final grade), letters, GPA per semester and overall, the grade settings 210, 1000-1002
 * and 2000. Grades are fractions 0..1; setting 205 picks percents (0), letters (1) or points (2,
 * range 206-207, where an item's earned value is its points and total only marks it graded).
 */
public class Grading {

	static void install() {
		Course.KIND.custom(Course.GRADING_WEIGHTS, (e, ctx) -> ((Course) e).weights(),
						(e, v) -> setWeights((Course) e, v))
				.custom(Course.GRADING_SCALES, (e, ctx) -> GradeScales.forCourse((Course) e),
						(e, v) -> GradeScales.setCourseScales((Course) e, v))
				.computed(Course.FINAL_GRADE_STR, (e, ctx) -> e.getBool(Course.FINAL_ENABLED)
						? format(e.getFloat(Course.FINAL_GRADE, 0), (Course) e) : Strings.get("None"))
				.computed(Course.SCALES_STRING, (e, ctx) -> {
					StringBuilder sb = new StringBuilder();
					for (GradeScales.Item i : GradeScales.forCourse((Course) e).items)
						sb.append(sb.length() > 0 ? ", " : "").append(i.name);
					return sb.length() > 0 ? sb.toString() : Strings.get("None");
				});
		for (Kind k : new Kind[] { Exam.KIND, Assignment.KIND })
			k.computed(GradingItem.GRADE_STR, (e, ctx) -> {
				Float f = itemFraction(e);
				if (f == null) return null;
				return mode() == 2 ? num(e.getFloat(GradingItem.GRADE_EARNED, 0)) : format(f, courseOf(e, ctx));
			}).computed(GradingItem.NEED_AUTO_GRADE, (e, ctx) -> {
				Course c = courseOf(e, ctx);
				return Settings.getBool(200) && c != null && c.getBool(Course.GRADING_ENABLED)
						&& Settings.getBool(e.getTypeId() == 4 ? 201 : 204);
			});
		Semester.KIND.computed(Semester.GPA, (e, ctx) -> {
			String v = Settings.getBool(200) ? gpaText(Core.db().all(2), (Semester) e) : null;
			return v != null ? Strings.get("GPA") + ": " + v : null;
		});
		Settings.computed(210, () -> {
			String v = gpaText(Core.db().all(2), null);
			return v != null ? v : Strings.get("None");
		});
		Settings.computed(1000, () -> {
			switch (mode()) {
				case 1: return Strings.get("Letters") + ": " + GradeScales.currentName();
				case 2: return Strings.get("Points") + " (" + num(Settings.getFloat(206)) + " - " + num(Settings.getFloat(207)) + ")";
				default: return Strings.get("Percents");
			}
		});
		Settings.computed(1001, Grading::gpaScaleText);
		Settings.computed(1002, GradeScales::currentName);
		Settings.computed(2000, GradeScales::templates);
	}

	static int mode() {
		return Settings.getInt(205);
	}

	/** The course that grades an item: ctx (a course handle) when given, else its own. */
	static Course courseOf(Entity item, long ctx) {
		return ctx > 0 ? YObject.forHandle(ctx, Course.class) : (Course) item.getRef(GradingItem.COURSE);
	}

	/** An item's grade as a fraction, or null when it has none. */
	static Float itemFraction(Entity item) {
		float earned = item.getFloat(GradingItem.GRADE_EARNED, 0), total = item.getFloat(GradingItem.GRADE_TOTAL, 0);
		if (mode() == 2) {
			if (total == 0) return null;
			float s = Settings.getFloat(206), t = Settings.getFloat(207);
			return t != s ? (earned - s) / (t - s) : 0f;
		}
		return total > 0 ? earned / total : null;
	}

	/**
	 * The course grade: its final grade when set, else its completed graded items. Items are
	 * summed per weight (earned of total; points mode: the mean), each weight's share counts by its
	 * size; items without a weight share what the weights leave of 1. Null: no grade.
	 */
	public static Float courseFraction(Course c) {
		if (c.getBool(Course.FINAL_ENABLED)) return c.getFloat(Course.FINAL_GRADE, 0);
		GradingWeight[] weights = c.weights();
		float sumWeights = 0;
		for (GradingWeight w : weights) sumWeights += w.getFloat(GradingWeight.WEIGHT, 0);
		LinkedHashMap<Entity, float[]> groups = new LinkedHashMap<>();
		ArrayList<Entity> items = c.children(6, GradingItem.COURSE);
		if (Settings.getBool(201)) items.addAll(c.children(4, GradingItem.COURSE));
		boolean points = mode() == 2;
		for (Entity i : items) {
			Float f = i.getBool(GradingItem.COMPLETED) ? itemFraction(i) : null;
			if (f == null) continue;
			Entity w = i.getRef(GradingItem.WEIGHT);
			if (w != null && w.stored(GradingWeight.COURSE) != c) w = null;
			float[] g = groups.get(w);
			if (g == null) groups.put(w, g = new float[2]);
			g[0] += points ? f : i.getFloat(GradingItem.GRADE_EARNED, 0);
			g[1] += points ? 1 : i.getFloat(GradingItem.GRADE_TOTAL, 0);
		}
		if (groups.isEmpty()) return null;
		float sum = 0, share = 0, earned = 0, total = 0;
		for (Map.Entry<Entity, float[]> g : groups.entrySet()) {
			float w = g.getKey() != null ? g.getKey().getFloat(GradingWeight.WEIGHT, 0) : Math.max(0, 1 - sumWeights);
			sum += w * g.getValue()[0] / g.getValue()[1];
			share += w;
			earned += g.getValue()[0];
			total += g.getValue()[1];
		}
		return share > 0 ? sum / share : earned / total;
	}

	/** A grade as the course shows it: percents, its letter, or points. */
	public static String format(float f, Course c) {
		switch (mode()) {
			case 1: {
				GradeScales.Item i = GradeScales.letterFor(GradeScales.lettersOf(c), f);
				return i != null ? i.name : percent(f);
			}
			case 2: {
				float s = Settings.getFloat(206);
				return num(s + f * (Settings.getFloat(207) - s));
			}
			default: return percent(f);
		}
	}

	/** As SettingsStorage.formatGradeFloatPercents (setting 203: two decimals). */
	static String percent(float f) {
		if (Settings.getBool(203)) return String.format(Core.locale(), "%.2f%%", f * 100);
		return (int) (f * 100 + 0.5f) + "%";
	}

	/** Up to two decimals, trailing zeros dropped: 2.50 -> "2.5", 3.00 -> "3". */
	static String num(float v) {
		String s = String.format(Core.locale(), "%.2f", v + (v >= 0 ? 0.001f : -0.001f));
		s = s.replaceAll("0+$", "");
		return s.length() > 0 && !Character.isDigit(s.charAt(s.length() - 1)) ? s.substring(0, s.length() - 1) : s;
	}

	/** The course's GPA points, or null when it has no grade or the scale has none for it. */
	static Float gpaValue(Course c) {
		if (!c.getBool(Course.GRADING_ENABLED)) return null;
		Float f = courseFraction(c);
		if (f == null) return null;
		switch (mode()) {
			case 1: {
				GradeScales.Item i = GradeScales.letterFor(GradeScales.lettersOf(c), f);
				return i != null ? GradeScales.gpaForLetter(i.name) : null;
			}
			case 2: {
				float s = Settings.getFloat(206);
				return s + f * (Settings.getFloat(207) - s);
			}
			default: return Settings.getBool(209) ? GradeScales.gpaForPercent(f) : f;
		}
	}

	/** The GPA of the courses (those of the semester, or all), weighted by credits; null: none. */
	static String gpaText(List<Entity> courses, Semester semester) {
		float sum = 0, credits = 0;
		for (Entity e : courses) {
			if (semester != null && e.getRef(Course.SEMESTER) != semester) continue;
			float cr = e.getFloat(Course.CREDIT, 0);
			Float v = cr > 0 ? gpaValue((Course) e) : null;
			if (v == null) continue;
			sum += cr * v;
			credits += cr;
		}
		if (credits == 0) return null;
		float gpa = sum / credits;
		if (mode() == 0 && !Settings.getBool(209)) return percent(gpa);
		return mode() == 2 ? num(gpa) : String.format(Core.locale(), "%.2f", gpa);
	}

	/** Setting 1001: the GPA scale of the current mode, e.g. "A = 4, B = 3". */
	static String gpaScaleText() {
		StringBuilder sb = new StringBuilder();
		if (mode() == 0) {
			float[] p = GradeScales.gpaPercents();
			for (int i = 0; i + 2 < p.length; i += 3)
				sb.append(sb.length() > 0 ? ", " : "").append(percent(p[i + 1])).append(" = ").append(num(p[i]));
		} else {
			Object[] l = GradeScales.gpaLetters();
			String[] n = (String[]) l[0];
			for (int i = 0; i < n.length; i++)
				sb.append(sb.length() > 0 ? ", " : "").append(n[i]).append(" = ").append(num(((float[]) l[1])[i]));
		}
		return sb.length() > 0 ? sb.toString() : Strings.get("STNoGPAScale");
	}

	/**
	 * Course 10104 setter: GradingWeightRep objects (fields mName, mWeight, mObject, mNativeWeight,
	 * read by reflection: the core does not see app classes). Existing weights are updated, the
	 * others created; the course's weights left out are deleted.
	 */
	static void setWeights(Course c, Object v) {
		HashSet<Entity> kept = new HashSet<>();
		if (v instanceof Object[]) {
			for (Object rep : (Object[]) v) {
				if (rep == null) continue;
				String name = (String) field(rep, "mName");
				float weight = ((Number) field(rep, "mWeight")).floatValue();
				long h = ((Number) field(rep, "mNativeWeight")).longValue();
				Object proxy = field(rep, "mObject");
				if (h == 0 && proxy != null) h = handleOfProxy(proxy);
				GradingWeight w = YObject.forHandle(h, GradingWeight.class);
				if (w == null || !w.isStored() || w.stored(GradingWeight.COURSE) != c)
					w = (GradingWeight) Core.createNewObject(9, c.handle(), 0);
				w.init(GradingWeight.NAME, name);
				w.init(GradingWeight.WEIGHT, weight);
				w.commit();
				kept.add(w);
			}
		}
		for (GradingWeight w : c.weights())
			if (!kept.contains(w)) w.delete();
	}

	private static Object field(Object o, String name) {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (ReflectiveOperationException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/** ObjectProxy.ptr() of a proxy the core cannot name. */
	private static long handleOfProxy(Object proxy) {
		for (Class<?> k = proxy.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Method m = k.getDeclaredMethod("ptr");
				m.setAccessible(true);
				return ((Number) m.invoke(proxy)).longValue();
			} catch (ReflectiveOperationException e) {
				// look in the superclass
			}
		}
		return 0;
	}
}
