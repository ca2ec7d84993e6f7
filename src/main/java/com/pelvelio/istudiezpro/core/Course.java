/*
 * Describes the course entity kind: its stored columns, its semester reference and the values
 * computed on each read. A new course gets its defaults in initNew and is flagged, so that its
 * grade scales are seeded on its first commit. children finds stored entities that point back at
 * this course, and weights sorts those it finds for grading weights.
 */
package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;

/** A course (type 2) of a semester. */
public class Course extends Entity {
	/**
	 * ORDER_INDEX is only a computed String view of the stored int ORDER. For example, a stored
	 * order of 3 answers "3".
	 */
	public static final int NAME = 10100, COLOR_INDEX = 10101, ORDER_INDEX = 10102, GRADING_ENABLED = 10103,
			GRADING_WEIGHTS = 10104, FINAL_ENABLED = 10105, FINAL_GRADE = 10106, GRADING_SCALES = 10107,
			FINAL_GRADE_STR = 10108, SCALES_STRING = 10109, SEMESTER = 10110, CREDIT = 10111,
			DISPLAY_TITLE = 10120, DESCRIPTION = 10121, COLOR = 10123, NEXT_CLASS_DAY = 10124;
	/** The stored order (10102 answers it as a String). */
	static final int ORDER = 10130;

	public static final Kind KIND = new Kind(2, "course", Course::new)
			.column(NAME, "name", Kind.Type.STRING)
			.column(COLOR_INDEX, "color_index", Kind.Type.INT)
			.column(ORDER, "order_index", Kind.Type.INT)
			.column(GRADING_ENABLED, "grading_enabled", Kind.Type.BOOL)
			.column(FINAL_ENABLED, "final_enabled", Kind.Type.BOOL)
			.column(FINAL_GRADE, "final_grade", Kind.Type.FLOAT)
			.column(CREDIT, "credit", Kind.Type.FLOAT)
			.ref(SEMESTER, "semester", 1, true)
			.computed(ORDER_INDEX, (e, ctx) -> String.valueOf(e.getInt(ORDER, 0)))
			.computed(DISPLAY_TITLE, (e, ctx) -> {
				String n = e.getString(NAME);
				// A null or empty name falls back to the localized "Untitled Course".
				return n != null && n.length() > 0 ? n : Strings.get("Untitled Course");
			})
			.computed(DESCRIPTION, (e, ctx) -> {
				Entity s = e.getRef(SEMESTER);
				// A course without a semester describes itself with an empty string.
				return s != null ? (String) s.get(Semester.DISPLAY_NAME) : "";
			})
			.computed(COLOR, (e, ctx) -> Palette.color(e.getInt(COLOR_INDEX, -1)))
			.computed(GRADING_WEIGHTS, (e, ctx) -> ((Course) e).weights());

	/** Set for a new course: takes the global letters when first stored. */
	private boolean mSeedScales;

	public Course() {
		super(KIND);
	}

	@Override
	protected void initNew(long semester, long b) {
		// The color index cycles through the palette by how many courses exist. For example, 9
		// courses with a palette of 8 give index 1.
		int count = Core.db().all(2).size();
		int order = 0;
		// Takes the highest order of all courses, in every semester, plus one, so the new course
		// sorts last. Orders 0 and 3 give 4, and no courses give 0.
		for (Entity c : Core.db().all(2)) order = Math.max(order, c.getInt(ORDER, 0) + 1);
		init(SEMESTER, YObject.forHandle(semester, Semester.class));
		init(COLOR_INDEX, count % Palette.size());
		init(ORDER, order);
		init(GRADING_ENABLED, true);
		init(FINAL_ENABLED, false);
		init(FINAL_GRADE, 0f);
		init(CREDIT, 1f);
		mSeedScales = true;
	}

	@Override
	protected void onCommitted() {
		// The flag is cleared before seeding, so a commit made during seed finds it false and does
		// not seed again.
		if (mSeedScales) {
			mSeedScales = false;
			GradeScales.seed(this);
		}
	}

	/** Stored entities of a type whose reference prop points at this course. */
	public ArrayList<Entity> children(int type, int refProp) {
		ArrayList<Entity> r = new ArrayList<>();
		// Matches by identity against the stored reference, scanning every stored entity of the
		// type on each call.
		for (Entity e : Core.db().all(type))
			if (e.stored(refProp) == this) r.add(e);
		return r;
	}

	/** The course's grading weights, heaviest first (never null). */
	public GradingWeight[] weights() {
		ArrayList<Entity> l = children(9, GradingWeight.COURSE);
		// Sorts by descending weight. A missing weight counts as 0.
		l.sort((x, y) -> Float.compare(y.getFloat(GradingWeight.WEIGHT, 0), x.getFloat(GradingWeight.WEIGHT, 0)));
		// An empty child list gives an empty array, which is why the result is never null.
		return l.toArray(new GradingWeight[0]);
	}

	public Semester semester() {
		return (Semester) getRef(SEMESTER);
	}
}
