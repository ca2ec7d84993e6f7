/*
 * Stores many-to-many links between instructors and classes (type 12) or exams (type 13), each
 * link holding owning references to both ends. Queries scan every stored link of the type and
 * follow one side to the other; setInstructors compares the stored links with a wanted set,
 * deleting extra links and committing missing ones.
 */
package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/** A class-instructor (type 12) or exam-instructor (type 13) link. */
public class InstructorLink extends Entity {
	public static final int OCC_ITEM = 11200, OCC_INSTRUCTOR = 11201, EXAM_ITEM = 11300, EXAM_INSTRUCTOR = 11301;

	public static final Kind OCC_KIND = new Kind(12, "occurrence_instructor", () -> new InstructorLink(12))
			.ref(OCC_ITEM, "occurrence", 3, true)
			.ref(OCC_INSTRUCTOR, "instructor", 7, true);
	public static final Kind EXAM_KIND = new Kind(13, "exam_instructor", () -> new InstructorLink(13))
			.ref(EXAM_ITEM, "exam", 4, true)
			.ref(EXAM_INSTRUCTOR, "instructor", 7, true);

	InstructorLink(int type) {
		super(type == 12 ? OCC_KIND : EXAM_KIND);
	}

	private static int itemProp(int linkType) {
		return linkType == 12 ? OCC_ITEM : EXAM_ITEM;
	}

	private static int instructorProp(int linkType) {
		return linkType == 12 ? OCC_INSTRUCTOR : EXAM_INSTRUCTOR;
	}

	/** The instructors linked to a class or exam. */
	public static LinkedHashSet<Entity> instructorsOf(Entity item, int linkType) {
		LinkedHashSet<Entity> r = new LinkedHashSet<>();
		for (Entity l : Core.db().all(linkType))
			if (l.stored(itemProp(linkType)) == item && l.getRef(instructorProp(linkType)) != null)
				r.add(l.getRef(instructorProp(linkType)));
		return r;
	}

	/** The classes or exams linked to an instructor. */
	public static ArrayList<Entity> itemsOf(Entity instructor, int linkType) {
		ArrayList<Entity> r = new ArrayList<>();
		for (Entity l : Core.db().all(linkType))
			if (l.stored(instructorProp(linkType)) == instructor && l.getRef(itemProp(linkType)) != null)
				r.add(l.getRef(itemProp(linkType)));
		return r;
	}

	/** Makes the stored links of item match the instructors given (a collection of entities, or null). */
	public static void setInstructors(Entity item, int linkType, Object value) {
		LinkedHashSet<Entity> want = new LinkedHashSet<>();
		if (value instanceof Collection)
			for (Object o : (Collection<?>) value)
				if (o instanceof Entity && ((Entity) o).getTypeId() == 7) want.add((Entity) o);
		// Walks a copy because links are deleted inside the loop.
		for (Entity l : new ArrayList<>(Core.db().all(linkType))) {
			if (l.stored(itemProp(linkType)) != item) continue;
			// A link stays only if its instructor is still wanted, and that instructor is then
			// taken out of want, so afterwards want holds just the instructors lacking a link;
			// e.g. stored {A,B}, wanted {B,C}: A's link is deleted and C's is created.
			if (!want.remove(l.stored(instructorProp(linkType)))) l.delete();
		}
		for (Entity in : want) {
			// An unsaved instructor is committed first so the new link refers to a stored one.
			if (in.isNew()) in.commit();
			InstructorLink l = new InstructorLink(linkType);
			l.init(itemProp(linkType), item);
			l.init(instructorProp(linkType), in);
			l.commit();
		}
	}
}
