/*
 * Answers per-course counts and grade text on demand from the course's stored children, caching
 * nothing. Every instance registers itself in a static weak list. One shared observer posts each
 * live instance that has a course when a change touches an entity type in MASK or one of the
 * listed setting ids. Until setCourse is called, every count is 0 and the grade is "-".
 */
package com.pelvelio.istudiezpro.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A course's statistics: classes and exams left (from now on), assignments left
 * and passed, the grade. Its listeners (106) fire when the course's data or grade settings change.
 */
public class CourseStatistics extends YObject {
	public static final int CLASSES_LEFT = 0, EXAMS_LEFT = 1, ASS_LEFT = 2, ASS_LEFT_SHORT = 3, ASS_PASSED = 4,
			ASS_PASSED_SHORT = 5, GRADE = 6, STUDENTS = 7, ATTENDANCE = 8;
	/** Courses, classes, exams, assignments, holidays, weights, scales. */
	private static final long MASK = (1L << 2) | (1L << 3) | (1L << 4) | (1L << 6) | (1L << 8) | (1L << 9) | (1L << 10);

	/**
	 * Weak references let instances be collected. Cleared entries are pruned on the next relevant
	 * change.
	 */
	private static final ArrayList<WeakReference<CourseStatistics>> sLive = new ArrayList<>();
	private static final Changes.Observer sObserver = new Changes.Observer() {
		@Override
		public void onModelChanged(long entityMask, Set<Integer> settings) {
			boolean s = false;
			// Any single setting id in these ranges is enough to notify, even with no entity
			// change.
			for (int id : settings) s |= id == 110 || id == 122 || (id >= 200 && id < 300) || id >= 1000;
			if ((entityMask & MASK) == 0 && !s) return;
			synchronized (sLive) {
				// Walks backward so remove(i) does not skip the following entry.
				for (int i = sLive.size() - 1; i >= 0; i--) {
					CourseStatistics c = sLive.get(i).get();
					if (c == null) sLive.remove(i);
					else if (c.mCourse != null) Listeners.post(c);
				}
			}
		}
	};

	private Course mCourse;

	public CourseStatistics() {
		synchronized (sLive) {
			sLive.add(new WeakReference<>(this));
		}
		Changes.addObserver(sObserver);
	}

	public void setCourse(Course c) {
		mCourse = c;
		Listeners.post(this);
	}

	private List<Entity> items(int type) {
		// Type 3 children point at the course through Occurrence.COURSE, and every other type
		// through GradingItem.COURSE.
		return mCourse != null && mCourse.isStored() ? mCourse.children(type, type == 3 ? Occurrence.COURSE : GradingItem.COURSE)
				: new ArrayList<Entity>();
	}

	public boolean hasClasses() {
		return !items(3).isEmpty();
	}

	public boolean hasExams() {
		return !items(4).isEmpty();
	}

	/** Class instances from now to the end of each class's range (two years at most). */
	public int classesLeft() {
		int today = Dates.today(), now = Schedule.nowSecs(), n = 0;
		ScheduleCalendar cal = Schedule.calendar();
		Semester sem = mCourse != null ? mCourse.semester() : null;
		for (Entity e : items(3)) {
			Occurrence o = (Occurrence) e;
			// A missing END counts as today. The range is capped two years ahead and at the
			// semester's end: with today 20000 and END 21000, the end is 20730.
			int end = Math.min(o.getInt(Occurrence.END, today), today + 730);
			if (sem != null) end = Math.min(end, sem.getInt(Semester.END, end));
			for (int d = today; d <= end; d++)
				if ((d > today || o.getInt(Occurrence.FROM, 0) > now) && Schedule.classOccursOn(o, d, cal)
						&& !DayEventData.isCancelled(o, d))
					n++;
		}
		return n;
	}

	public int examsLeft() {
		int today = Dates.today(), now = Schedule.nowSecs(), n = 0;
		for (Entity x : items(4)) {
			int d = x.getInt(Exam.DATE, 0);
			// An exam today counts only if it starts later than now, and past dates never count.
			if (d > today || (d == today && x.getInt(Exam.FROM, 0) > now)) n++;
		}
		return n;
	}

	/** {value, description} for a Global.COURSE_STAT_* index. */
	public Object[] strings(int idx) {
		int left = 0, passed = 0;
		// The assignment counts are computed on every call, whatever idx is asked.
		for (Entity a : items(6)) {
			if (a.getBool(GradingItem.COMPLETED)) passed++;
			else left++;
		}
		switch (idx) {
			case CLASSES_LEFT: return pair(classesLeft(), "STClassesLeftLabel");
			case EXAMS_LEFT: return pair(examsLeft(), "STExamsLeftLabel");
			case ASS_LEFT: return pair(left, "STAssignmentsLeftLabel");
			case ASS_LEFT_SHORT: return pair(left, "STLeftLabel");
			case ASS_PASSED: return pair(passed, "STAssignmentsPassedLabel");
			case ASS_PASSED_SHORT: return pair(passed, "STPassedLabel");
			case GRADE: {
				// When there is no stored course, or courseFraction answers null, the grade shows
				// "-".
				Float f = mCourse != null && mCourse.isStored() ? Grading.courseFraction(mCourse) : null;
				boolean fin = mCourse != null && mCourse.getBool(Course.FINAL_ENABLED);
				return new Object[] { f != null ? Grading.format(f, mCourse) : "-", Strings.get(fin ? "Final Grade" : "Grade") };
			}
			case STUDENTS: return new Object[] { "-", Strings.get("Students") };
			default: return new Object[] { "-", Strings.get("Attendance") };
		}
	}

	private static Object[] pair(int n, String key) {
		return new Object[] { String.valueOf(n), Strings.get(key) };
	}
}
