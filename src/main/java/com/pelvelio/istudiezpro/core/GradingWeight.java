package com.pelvelio.istudiezpro.core;

/** A grading weight (type 9) of a course. */
public class GradingWeight extends Entity {
	public static final int NAME = 10600, WEIGHT = 10601;
	/** The owning course (internal id). */
	public static final int COURSE = 10610;

	public static final Kind KIND = new Kind(9, "grading_weight", GradingWeight::new)
			.column(NAME, "name", Kind.Type.STRING)
			.column(WEIGHT, "weight", Kind.Type.FLOAT)
			.ref(COURSE, "course", 2, true);

	public GradingWeight() {
		super(KIND);
	}

	/** a = course handle. */
	@Override
	protected void initNew(long a, long b) {
		init(COURSE, YObject.forHandle(a, Course.class));
		init(WEIGHT, 0f);
	}
}
