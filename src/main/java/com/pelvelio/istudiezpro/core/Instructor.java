/*
 * Defines the instructor entity with stored contact fields and a photo, plus read-only values
 * derived from its links: a display name, the titles of the courses taught, and the linked classes
 * and exams. Linked items come from InstructorLink.itemsOf, type 12 for classes and 13 for exams.
 */
package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.TreeSet;

/** An instructor (type 7) with contacts and a photo. */
public class Instructor extends Entity {
	public static final int IMAGE_DATA = 10401, EMAILS = 10402, PHONES = 10403, PAGES = 10404, TITLE = 10405,
			COMPANY = 10406, DEPARTMENT = 10407, NOTES = 10408, NAME = 10409, LIST_NAME = 10420,
			LIST_COURSES = 10421, OCCURRENCES = 10422, EXAMS = 10423;

	public static final Kind KIND = new Kind(7, "instructor", Instructor::new)
			.column(IMAGE_DATA, "image", Kind.Type.BYTES)
			.column(EMAILS, "emails", Kind.Type.STRINGS)
			.column(PHONES, "phones", Kind.Type.STRINGS)
			.column(PAGES, "pages", Kind.Type.STRINGS)
			.column(TITLE, "title", Kind.Type.STRING)
			.column(COMPANY, "company", Kind.Type.STRING)
			.column(DEPARTMENT, "department", Kind.Type.STRING)
			.column(NOTES, "notes", Kind.Type.STRING)
			.column(NAME, "name", Kind.Type.STRING)
			.computed(LIST_NAME, (e, ctx) -> displayName(e))
			.computed(LIST_COURSES, (e, ctx) -> {
				// The TreeSet drops duplicate course titles and sorts them, so an instructor of
				// two classes of one course lists that course once.
				TreeSet<String> names = new TreeSet<>();
				for (int t : new int[] { 12, 13 })
					for (Entity item : InstructorLink.itemsOf(e, t)) {
						// Classes and exams keep their course under different ids, so the link
						// type picks the property.
						Entity c = item.getRef(t == 12 ? Occurrence.COURSE : GradingItem.COURSE);
						if (c != null) names.add((String) c.get(Course.DISPLAY_TITLE));
					}
				return String.join(", ", names);
			})
			.computed(OCCURRENCES, (e, ctx) -> InstructorLink.itemsOf(e, 12).toArray(new Occurrence[0]))
			.computed(EXAMS, (e, ctx) -> InstructorLink.itemsOf(e, 13).toArray(new Exam[0]));

	public Instructor() {
		super(KIND);
	}

	public static String displayName(Entity e) {
		String n = e.getString(NAME);
		// Blank or all-space names fall back to a localized placeholder; other names are trimmed.
		return n != null && n.trim().length() > 0 ? n.trim() : Strings.get("Unnamed Instructor");
	}

	/** getSortedInstructorNamesString: display names sorted, comma separated. */
	public static String sortedNames(ArrayList<Entity> instructors) {
		ArrayList<String> names = new ArrayList<>();
		// Null entries are skipped, and the sort ignores case.
		for (Entity e : instructors) if (e != null) names.add(displayName(e));
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return String.join(", ", names);
	}
}
