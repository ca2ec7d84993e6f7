package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Describes one entity type: its table, its stored columns and its value hooks. Other parts of
 * the core add values to a kind with column(), computed() and custom().
 */
public class Kind {
	public enum Type { STRING, INT, FLOAT, BOOL, BYTES, STRINGS, REF }

	/** A stored value: one table column. */
	public static class Column {
		public final int prop;
		public final String name;
		public final Type type;
		/** REF: the type id pointed to; owner = deleting the target deletes this entity too. */
		public final int refType;
		public final boolean owner;

		Column(int prop, String name, Type type, int refType, boolean owner) {
			this.prop = prop; this.name = name; this.type = type; this.refType = refType; this.owner = owner;
		}
	}

	/** A value computed from the entity; ctx is the getObjectValue context (-1 normally). */
	public interface Computed {
		Object get(Entity e, long ctx);
	}

	/** A value kept outside the columns (links, sets): stage as given, apply on commit. */
	public interface Applier {
		void apply(Entity e, Object value);
	}

	public interface Factory {
		Entity make();
	}

	private static final Kind[] sKinds = new Kind[20];

	public final int typeId;
	public final String table;
	final Factory mFactory;
	final ArrayList<Column> mColumns = new ArrayList<>();
	final HashMap<Integer, Column> mByProp = new HashMap<>();
	final HashMap<Integer, Computed> mComputed = new HashMap<>();
	final HashMap<Integer, Computed> mCustomGet = new HashMap<>();
	final HashMap<Integer, Applier> mCustomApply = new HashMap<>();
	final HashMap<Integer, int[]> mRanges = new HashMap<>();

	public Kind(int typeId, String table, Factory factory) {
		this.typeId = typeId;
		this.table = table;
		mFactory = factory;
		sKinds[typeId] = this;
	}

	public Kind column(int prop, String name, Type type) {
		return add(new Column(prop, name, type, 0, false));
	}

	public Kind ref(int prop, String name, int refType, boolean owner) {
		return add(new Column(prop, name, Type.REF, refType, owner));
	}

	private Kind add(Column c) {
		mColumns.add(c);
		mByProp.put(c.prop, c);
		return this;
	}

	/** Read-only value; overrides a column of the same id for reads. */
	public Kind computed(int prop, Computed c) {
		mComputed.put(prop, c);
		return this;
	}

	/** Read/write value not stored in a column: get answers it (staged value wins while editing). */
	public Kind custom(int prop, Computed get, Applier apply) {
		mComputed.remove(prop);
		mCustomGet.put(prop, get);
		mCustomApply.put(prop, apply);
		return this;
	}

	/** Keeps start <= end when one is set (the editors re-read the other field): a start past the end
	 *  takes the end along; an end before the start takes the start along (endMode 0), is held at
	 *  the start (1) or stays (-1). */
	public Kind range(int start, int end, int endMode) {
		mRanges.put(start, new int[] {end, 2});
		if (endMode >= 0) mRanges.put(end, new int[] {start, endMode});
		return this;
	}

	public Column columnFor(int prop) {
		return mByProp.get(prop);
	}

	public ArrayList<Column> columns() {
		return mColumns;
	}

	public boolean isWritable(int prop) {
		return mByProp.containsKey(prop) || mCustomApply.containsKey(prop);
	}

	public static Kind forType(int typeId) {
		loadAll();
		return typeId >= 0 && typeId < sKinds.length ? sKinds[typeId] : null;
	}

	/** Kinds in load order: targets of references come before the entities pointing at them. */
	public static Kind[] all() {
		loadAll();
		ArrayList<Kind> l = new ArrayList<>();
		for (int t : new int[] { 1, 2, 7, 9, 10, 3, 4, 6, 8, 12, 13 })
			if (sKinds[t] != null) l.add(sKinds[t]);
		return l.toArray(new Kind[0]);
	}

	/** Type id of an entity class (for typed arrays such as GradingWeight[]); 0 if none. */
	public static int typeIdOf(Class<?> c) {
		Class<?>[] classes = { null, Semester.class, Course.class, Occurrence.class, Exam.class, null,
				Assignment.class, Instructor.class, Holiday.class, GradingWeight.class, GradingScale.class };
		for (int i = 0; i < classes.length; i++)
			if (classes[i] == c) return i;
		return 0;
	}

	private static boolean sLoaded;

	/** Makes sure every entity class has registered its kind. */
	static synchronized void loadAll() {
		if (sLoaded) return;
		sLoaded = true;
		Object[] kinds = { Semester.KIND, Course.KIND, Occurrence.KIND, Exam.KIND, Assignment.KIND,
				Instructor.KIND, Holiday.KIND, GradingWeight.KIND, GradingScale.KIND,
				InstructorLink.OCC_KIND, InstructorLink.EXAM_KIND };
	}
}
