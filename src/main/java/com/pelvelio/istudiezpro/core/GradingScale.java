package com.pelvelio.istudiezpro.core;

/** One letter of a course's grading scale (type 10): name and range, fractions 0..1. */
public class GradingScale extends Entity {
	public static final int NAME = 10800, MIN_VAL = 10801, MAX_VAL = 10802;
	/** The owning course (internal id). */
	public static final int COURSE = 10810;

	public static final Kind KIND = new Kind(10, "grading_scale", GradingScale::new)
			.column(NAME, "name", Kind.Type.STRING)
			.column(MIN_VAL, "min_val", Kind.Type.FLOAT)
			.column(MAX_VAL, "max_val", Kind.Type.FLOAT)
			.ref(COURSE, "course", 2, true);

	public GradingScale() {
		super(KIND);
	}

	/** a = course handle. */
	@Override
	protected void initNew(long a, long b) {
		init(COURSE, YObject.forHandle(a, Course.class));
		init(MIN_VAL, 0f);
		init(MAX_VAL, 1f);
	}
}
