package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Copy and paste. The clipboard holds the copied object's UID; a paste stores a
 * new copy, with its own UID, in the target. A semester or course copy brings what it is made of
 * (courses, classes with their instructors, grading weights and letters), not its exams and
 * assignments.
 */
public class Clipboard {
	/** copyObjectRepresentation (never null). */
	public static String representation(Entity e) {
		return e != null && e.getUid() != null ? e.getUid() : "";
	}

	/**
	 * pasteDataInContext. ctx: the semester (courses), the course (classes, exams, assignments) or
	 * null (semesters, assignment lists without a course). extra: null, or for assignments an
	 * Integer, the list's completed flag (0/1) or the TDay of a day list.
	 */
	public static boolean paste(int type, String data, YObject ctx, Object extra) {
		Entity src = Core.db().find(data);
		if (src == null || src.getTypeId() != type) return false;
		switch (type) {
			case 1:
				if (ctx != null) return false;
				store(copies(src, 0, null));
				return true;
			case 2: {
				if (!(ctx instanceof Semester)) return false;
				Semester to = (Semester) ctx, from = ((Course) src).semester();
				LinkedHashMap<Entity, Entity> c = copies(src, Course.SEMESTER, to);
				// classes keep their place in the semester
				int shift = from != null ? to.getInt(Semester.START, 0) - from.getInt(Semester.START, 0) : 0;
				for (Entity e : c.values())
					if (e instanceof Occurrence) {
						e.init(Occurrence.START, e.getInt(Occurrence.START, 0) + shift);
						e.init(Occurrence.END, e.getInt(Occurrence.END, 0) + shift);
					}
				store(c);
				return true;
			}
			case 3:
				if (!(ctx instanceof Course)) return false;
				store(copies(src, Occurrence.COURSE, (Entity) ctx));
				return true;
			case 4:
			case 6: {
				if (ctx != null && !(ctx instanceof Course)) return false;
				LinkedHashMap<Entity, Entity> c = copies(src, ctx != null ? GradingItem.COURSE : 0, (Entity) ctx);
				Entity copy = c.get(src);
				// a weight belongs to its course
				if (copy.stored(GradingItem.COURSE) != src.stored(GradingItem.COURSE)) copy.init(GradingItem.WEIGHT, null);
				if (type == 6 && ctx == null && extra instanceof Integer) {
					int v = (Integer) extra;
					if (v == 0 || v == 1) copy.init(GradingItem.COMPLETED, v == 1);
					else copy.init(Assignment.DUEDATE, v);
				}
				store(c);
				return true;
			}
		}
		return false;
	}

	/**
	 * New, unstored copies of src and of what it is made of, parents first; references inside the
	 * copied set point at the copies. The root's parentProp (0: none) points at parent.
	 */
	static LinkedHashMap<Entity, Entity> copies(Entity src, int parentProp, Entity parent) {
		ArrayList<Entity> items = new ArrayList<>();
		items.add(src);
		for (int i = 0; i < items.size(); i++) {
			Entity owner = items.get(i);
			for (Kind k : Kind.all()) {
				if (k.typeId == 4 || k.typeId == 6) continue;
				for (Kind.Column col : k.columns())
					if (col.type == Kind.Type.REF && col.owner && col.refType == owner.getTypeId())
						for (Entity e : Core.db().all(k.typeId))
							if (e.stored(col.prop) == owner && !items.contains(e)) items.add(e);
			}
		}
		LinkedHashMap<Entity, Entity> map = new LinkedHashMap<>();
		int order = 0;
		for (Entity c : Core.db().all(2)) order = Math.max(order, c.getInt(Course.ORDER, 0) + 1);
		for (Entity e : items) {
			// made without initNew: a course copy brings its own letters, not the global ones
			Entity n = e.kind.mFactory.make();
			for (Kind.Column col : e.kind.columns()) {
				Object v = e.stored(col.prop);
				n.init(col.prop, map.containsKey(v) ? map.get(v) : v);
			}
			if (n instanceof Course) n.init(Course.ORDER, order++);
			map.put(e, n);
		}
		if (parentProp != 0) map.get(src).init(parentProp, parent);
		return map;
	}

	static void store(LinkedHashMap<Entity, Entity> copies) {
		for (Entity n : copies.values()) n.commit();
	}
}
