package com.pelvelio.istudiezpro.core;

import java.util.LinkedHashMap;

/**
 * The GRADING_COMMON values (10900-10911) of exams and assignments, and deferred completion.
 * Grading maths (10905-10908 beyond these plain answers) belongs to the grading module.
 */
public class GradingItem {
	public static final int COMPLETED = 10900, COMPLETED_DEF = 10901, WEIGHT = 10902, GRADE_EARNED = 10903,
			GRADE_TOTAL = 10904, WEIGHTS = 10905, GRADE_STR = 10906, NEED_AUTO_GRADE = 10907,
			CAN_HAVE_WEIGHT = 10908, COURSE = 10909, COURSE_NAME = 10910, COLOR = 10911;

	/** Completions set through 10901, applied by flushDeferredCompletions. */
	static final LinkedHashMap<Entity, Boolean> sDeferred = new LinkedHashMap<>();

	static void addTo(Kind k) {
		k.column(COMPLETED, "completed", Kind.Type.BOOL)
				.column(GRADE_EARNED, "grade_earned", Kind.Type.FLOAT)
				.column(GRADE_TOTAL, "grade_total", Kind.Type.FLOAT)
				.ref(WEIGHT, "weight", 9, false)
				.ref(COURSE, "course", 2, true)
				.custom(COMPLETED_DEF, (e, ctx) -> sDeferred.get(e), (e, v) -> {
					if (v instanceof Boolean) sDeferred.put(e, (Boolean) v);
				})
				.computed(COURSE_NAME, (e, ctx) -> {
					Entity c = e.getRef(COURSE);
					return c != null ? (String) c.get(Course.DISPLAY_TITLE) : null;
				})
				.computed(COLOR, (e, ctx) -> {
					Entity c = e.getRef(COURSE);
					return c != null ? Palette.color(c.getInt(Course.COLOR_INDEX, -1)) : Palette.NO_COLOR;
				})
				.computed(WEIGHTS, (e, ctx) -> {
					Course c = ctx > 0 ? YObject.forHandle(ctx, Course.class) : (Course) e.getRef(COURSE);
					return c != null ? c.weights() : new GradingWeight[0];
				})
				.computed(CAN_HAVE_WEIGHT, (e, ctx) -> {
					Course c = ctx > 0 ? YObject.forHandle(ctx, Course.class) : (Course) e.getRef(COURSE);
					return c != null && c.getBool(Course.GRADING_ENABLED) && c.weights().length > 0;
				})
				.computed(NEED_AUTO_GRADE, (e, ctx) -> false);
	}

	/** Sets the initial grading values of a new item of the course (may be null). */
	static void initNew(Entity e, Entity course) {
		e.init(COURSE, course);
		e.init(COMPLETED, false);
		e.init(GRADE_EARNED, 0f);
		e.init(GRADE_TOTAL, 0f);
	}

	static void install() {
	}

	/** flushDefferredCompletions: applies the pending completions; true if any. */
	public static boolean flushDeferredCompletions(boolean extensive) {
		if (sDeferred.isEmpty()) return false;
		LinkedHashMap<Entity, Boolean> pending = new LinkedHashMap<>(sDeferred);
		sDeferred.clear();
		for (java.util.Map.Entry<Entity, Boolean> en : pending.entrySet())
			if (en.getKey().isValid()) en.getKey().setValue(COMPLETED, en.getValue(), false);
		return true;
	}
}
