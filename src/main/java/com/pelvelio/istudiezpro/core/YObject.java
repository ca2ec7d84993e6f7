package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of every model object. Each one gets a unique positive handle when made and stays in one
 * registry while anything holds it: a Java proxy (retain/release), an open autorelease pool, or
 * the object itself (isHeld: a stored entity, a live container).
 */
public class YObject {
	private static final HashMap<Long, YObject> sRegistry = new HashMap<>();
	private static final ArrayList<long[]> sPoolIds = new ArrayList<>();
	private static final ArrayList<ArrayList<YObject>> sPools = new ArrayList<>();
	private static long sNextHandle = 1;
	private static long sNextPool = 1;

	private final long mHandle;
	private int mRetainCount;
	private int mPoolCount;

	protected YObject() {
		synchronized (sRegistry) {
			mHandle = sNextHandle++;
			sRegistry.put(mHandle, this);
			if (!sPools.isEmpty()) {
				sPools.get(sPools.size() - 1).add(this);
				mPoolCount++;
			}
		}
	}

	public final long handle() {
		return mHandle;
	}

	/** The live object for a handle, or null (0, unknown or dropped). */
	public static YObject forHandle(long handle) {
		synchronized (sRegistry) {
			return sRegistry.get(handle);
		}
	}

	/** The live object for a handle if it is of the class, else null. */
	public static <T> T forHandle(long handle, Class<T> cls) {
		YObject o = forHandle(handle);
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	public static long handleOf(YObject o) {
		return o != null ? o.mHandle : 0;
	}

	/** Global.OBJECT_TYPE_* of entities; 0 for other objects (containers, statistics ...). */
	public int getTypeId() {
		return 0;
	}

	/** Alive and not deleted. */
	public boolean isValid() {
		return true;
	}

	/** True while the object keeps itself (stored entity, live container). */
	protected boolean isHeld() {
		return false;
	}

	public void retain() {
		synchronized (sRegistry) {
			mRetainCount++;
		}
	}

	public void release() {
		synchronized (sRegistry) {
			if (mRetainCount > 0) mRetainCount--;
		}
		dropIfUnused();
	}

	/** Leaves the registry when no proxy, pool or owner holds it any more. */
	public void dropIfUnused() {
		synchronized (sRegistry) {
			if (mRetainCount == 0 && mPoolCount == 0 && !isHeld())
				sRegistry.remove(mHandle);
		}
	}

	public static long startPool() {
		synchronized (sRegistry) {
			long id = sNextPool++;
			sPoolIds.add(new long[] { id });
			sPools.add(new ArrayList<YObject>());
			return id;
		}
	}

	/** Closes the pool and every pool opened after it (pools nest LIFO). */
	public static void closePool(long id) {
		ArrayList<YObject> dropped = new ArrayList<>();
		synchronized (sRegistry) {
			int at = -1;
			for (int i = sPoolIds.size() - 1; i >= 0; i--)
				if (sPoolIds.get(i)[0] == id) { at = i; break; }
			if (at < 0) return;
			while (sPools.size() > at) {
				ArrayList<YObject> pool = sPools.remove(sPools.size() - 1);
				sPoolIds.remove(sPoolIds.size() - 1);
				for (YObject o : pool) o.mPoolCount--;
				dropped.addAll(pool);
			}
		}
		for (YObject o : dropped) o.dropIfUnused();
	}

	/** Forgets every object; used when the core shuts down. */
	static void clearRegistry() {
		synchronized (sRegistry) {
			sRegistry.clear();
			sPools.clear();
			sPoolIds.clear();
		}
	}
}
