package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A database object. Values live in a generic store (prop id -> boxed value, as the callers cast
 * it); staged changes sit apart until commit. A new entity has no UID until its first commit.
 */
public class Entity extends YObject {
	public final Kind kind;
	String mUid;
	boolean mDeleted;
	boolean mDeleting;
	final HashMap<Integer, Object> mValues = new HashMap<>();
	final HashMap<Integer, Object> mStaged = new HashMap<>();

	protected Entity(Kind kind) {
		this.kind = kind;
	}

	@Override
	public int getTypeId() {
		return kind.typeId;
	}

	public String getUid() {
		return mUid;
	}

	public boolean isNew() {
		return mUid == null;
	}

	/** Stored in the database and not deleted. */
	public boolean isStored() {
		return mUid != null && !mDeleted;
	}

	public boolean isDeleting() {
		return mDeleting;
	}

	@Override
	public boolean isValid() {
		return !mDeleted;
	}

	@Override
	protected boolean isHeld() {
		return isStored();
	}

	/** Sets the values of a new object; a and b are createNewObject's arguments. */
	protected void initNew(long a, long b) {
	}

	// ---- values

	public Object get(int prop) {
		return getValue(prop, -1);
	}

	/** What getObjectValue answers: computed values, then staged, then stored ones. */
	public Object getValue(int prop, long ctx) {
		Kind.Computed c = kind.mComputed.get(prop);
		if (c != null) return c.get(this, ctx);
		if (mStaged.containsKey(prop)) return mStaged.get(prop);
		c = kind.mCustomGet.get(prop);
		if (c != null) return c.get(this, ctx);
		return mValues.get(prop);
	}

	/** The committed value, ignoring staged changes. */
	public Object stored(int prop) {
		return mValues.get(prop);
	}

	public String getString(int prop) {
		return (String) get(prop);
	}

	public int getInt(int prop, int dflt) {
		Object v = get(prop);
		return v instanceof Number ? ((Number) v).intValue() : dflt;
	}

	public float getFloat(int prop, float dflt) {
		Object v = get(prop);
		return v instanceof Number ? ((Number) v).floatValue() : dflt;
	}

	public boolean getBool(int prop) {
		Object v = get(prop);
		return v instanceof Boolean && (Boolean) v;
	}

	public Entity getRef(int prop) {
		Object v = get(prop);
		return v instanceof Entity && ((Entity) v).isValid() ? (Entity) v : null;
	}

	/** Initial value, neither staged nor stored yet (used by initNew and loading). */
	public void init(int prop, Object value) {
		mValues.put(prop, normalize(prop, value));
	}

	/** setObjectValue: stage = true keeps the change for finalize/revert, false commits now. */
	public boolean setValue(int prop, Object value, boolean stage) {
		if (mDeleted || !kind.isWritable(prop)) return false;
		Object v = normalize(prop, value);
		int[] r = kind.mRanges.get(prop);
		Object other = r != null ? get(r[0]) : null;
		int d = v instanceof Integer && other instanceof Integer ? (Integer) v - (Integer) other : 0;
		if (r != null && (r[1] == 2 ? d > 0 : d < 0)) {
			if (r[1] == 1) v = other;
			else mStaged.put(r[0], v);
		}
		mStaged.put(prop, v);
		if (!stage) commit();
		return true;
	}

	private Object normalize(int prop, Object v) {
		Kind.Column c = kind.columnFor(prop);
		if (c == null || !(v instanceof Number)) return v;
		Number n = (Number) v;
		if (c.type == Kind.Type.INT) return n.intValue();
		if (c.type == Kind.Type.FLOAT) return n.floatValue();
		return v;
	}

	public boolean hasStagedChanges() {
		return !mStaged.isEmpty();
	}

	/** Applies staged changes and stores the entity (a new one gets its UID). */
	public void commit() {
		if (mDeleted) return;
		Database db = Core.db();
		boolean added = mUid == null;
		if (added) {
			mUid = UUID.randomUUID().toString();
			db.index(this);
		}
		HashMap<Integer, Object> staged = new HashMap<>(mStaged);
		mStaged.clear();
		for (Map.Entry<Integer, Object> en : staged.entrySet()) {
			Kind.Applier a = kind.mCustomApply.get(en.getKey());
			if (a == null) mValues.put(en.getKey(), en.getValue());
		}
		db.save(this);
		for (Map.Entry<Integer, Object> en : staged.entrySet()) {
			Kind.Applier a = kind.mCustomApply.get(en.getKey());
			if (a != null) a.apply(this, en.getValue());
		}
		onCommitted();
		// a pending completion (10901) alone stores nothing: no change to announce
		if (added || !staged.keySet().equals(java.util.Collections.singleton(GradingItem.COMPLETED_DEF))) Changes.entityChanged(this);
	}

	/** Hook after a commit stored the entity. */
	protected void onCommitted() {
	}

	public void revert() {
		mStaged.clear();
	}

	// ---- deletion

	/** Deletes the entity and what depends on it; references to it from others become null. */
	public void delete() {
		if (mDeleted || mDeleting) return;
		mDeleting = true;
		Database db = Core.db();
		if (mUid != null) {
			for (Kind k : Kind.all()) {
				for (Kind.Column c : k.columns()) {
					if (c.type != Kind.Type.REF || c.refType != kind.typeId) continue;
					for (Entity e : new ArrayList<>(db.all(k.typeId))) {
						if (e.mValues.get(c.prop) != this) continue;
						if (c.owner) e.delete();
						else {
							e.mValues.put(c.prop, null);
							db.save(e);
							Changes.entityChanged(e);
						}
					}
				}
			}
			db.remove(this);
		}
		mDeleted = true;
		mDeleting = false;
		mStaged.clear();
		Changes.entityChanged(this);
		dropIfUnused();
	}
}
