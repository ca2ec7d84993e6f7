package com.pelvelio.istudiezpro.core;

import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;

import java.util.List;

/** Whole-model operations behind Global: editing, deleting, lookups, counts, global values. */
public class Model {
	/** finalizeObjectChanges: commit (a new object gets its UID and joins its lists), then call back. */
	public static void finalizeChanges(Entity e, ObjectFinalizedCallback cb) {
		if (e != null) e.commit();
		if (cb != null) cb.onObjectWasFinalized();
	}

	/** deleteObjectWithConfirmation: asks, deletes with dependents, then cb(true); declined: cb(false). */
	public static void deleteWithConfirmation(final Entity e, final ObjectInteractionCallback cb) {
		if (e == null || !e.isValid()) {
			if (cb != null) cb.onObjectInteractionFinished(false);
			return;
		}
		if (e.isNew()) {
			e.delete();
			if (cb != null) cb.onObjectInteractionFinished(true);
			return;
		}
		String[] buttons = { Strings.get("Delete"), Strings.get("Cancel") };
		Alerts.show(deleteTitle(e), deleteMessage(e), buttons, new Alerts.Answer() {
			@Override
			public void onAnswer(int index) {
				boolean yes = index == 0 && e.isValid();
				if (yes) e.delete();
				if (cb != null) cb.onObjectInteractionFinished(yes);
			}
		});
	}

	static String deleteTitle(Entity e) {
		switch (e.getTypeId()) {
			case 1: return Strings.get("STDeleteSemesterAlertTitle");
			case 2: return Strings.get("STDeleteCourseAlertTitle");
			case 3: return Strings.get("STDeleteClassAlertTitle");
			case 4: return Strings.get("STDeleteExamAlertTitle");
			case 6: return Strings.get("STDeleteAssignmentAlertTitle");
			case 7: return Strings.get("STDeleteInstructorAlertTitle");
			case 8: return Strings.get("STDeleteHolidayAlertTitle");
			default: return Strings.get("STDeleteItemAlertTitle");
		}
	}

	static String deleteMessage(Entity e) {
		switch (e.getTypeId()) {
			case 1: return Strings.get("STDeleteSemesterAlertMessage");
			case 2: return Strings.get("STDeleteCourseAlertMessage");
			default: return null;
		}
	}

	/** serialRepresentationForObject: the UID (no ':' inside). */
	public static String serialRepresentation(Entity e) {
		return e != null ? e.getUid() : null;
	}

	/** objectForSerialRepresentation: the stored entity with that UID, or null. */
	public static Entity objectForSerialRepresentation(String rep) {
		Database db = Core.db();
		return db != null ? db.find(rep) : null;
	}

	public static boolean hasObjectOfType(int type) {
		return !Core.db().all(type).isEmpty();
	}

	/** Any user data (semesters, courses, classes, exams, assignments, instructors, holidays). */
	public static boolean hasData() {
		for (int t : new int[] { 1, 2, 3, 4, 6, 7, 8 })
			if (hasObjectOfType(t)) return true;
		return false;
	}

	/** {semesters, courses, exams, assignments, instructors}. */
	public static int[] counts() {
		Database db = Core.db();
		return new int[] { db.all(1).size(), db.all(2).size(), db.all(4).size(), db.all(6).size(), db.all(7).size() };
	}

	/** Notification day choices of assignments (10305 indexes them; 0 = off): days before due. */
	public static final int[] NOTIFICATION_DAYS = { -1, 0, 1, 2, 3, 7 };

	/** getGlobalValue 100-103. */
	public static Object globalValue(int id) {
		switch (id) {
			case 100: return new String[] { Strings.get("STPriorityNone"), "!", "!!" };
			case 101: return new int[] { 0, 1, 2 };
			case 102: return NOTIFICATION_DAYS.clone();
			case 103: return new String[] { Strings.get("None"), Strings.get("On due date"), Strings.get("1 day before"),
					Strings.get("2 days before"), Strings.get("3 days before"), Strings.get("1 week before") };
		}
		return null;
	}

	/** Semesters, courses, classes, exams and assignments that are stored can be copied. */
	public static boolean canCopy(Entity e) {
		if (e == null || !e.isStored()) return false;
		int t = e.getTypeId();
		return t == 1 || t == 2 || t == 3 || t == 4 || t == 6;
	}

	public static List<Entity> all(int type) {
		return Core.db().all(type);
	}
}
