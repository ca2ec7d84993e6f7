package com.pelvelio.istudiezpro.core;

import com.pelvelio.istudiezpro.bridge.NativeEventCallback;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * NativeEventCallback sets, one per source: a container object or one of the channels below. A
 * listener is in a source's set once (re-adding keeps one entry). post() marks a source; flush()
 * (from periodicTask) fires each marked source once, never inside the call that changed data.
 */
public class Listeners {
	public static final Object DB_PARAMETERS = "db_parameters";
	public static final Object DB_ENTITIES = "db_entities";
	public static final Object EVENTS_CACHE = "events_cache";
	public static final Object NOTIFICATIONS = "notifications";
	public static final Object UIDS = "uids";
	public static final Object DB_ERASED = "db_erased";
	public static final Object GRADE_SETTINGS = "grade_settings";

	private static final IdentityHashMap<Object, LinkedHashMap<NativeEventCallback, Integer>> sSets = new IdentityHashMap<>();
	private static final LinkedHashSet<Object> sPending = new LinkedHashSet<>();
	private static boolean sFiring;

	public static synchronized void add(Object source, NativeEventCallback cb, int evt) {
		if (cb == null) return;
		LinkedHashMap<NativeEventCallback, Integer> set = sSets.get(source);
		if (set == null) sSets.put(source, set = new LinkedHashMap<>());
		set.put(cb, evt);
	}

	public static synchronized void remove(Object source, NativeEventCallback cb) {
		LinkedHashMap<NativeEventCallback, Integer> set = sSets.get(source);
		if (set != null) set.remove(cb);
	}

	/** Drops a source with its listeners (a container that goes away). */
	public static synchronized void removeSource(Object source) {
		sSets.remove(source);
		sPending.remove(source);
	}

	public static synchronized boolean hasListeners(Object source) {
		LinkedHashMap<NativeEventCallback, Integer> set = sSets.get(source);
		return set != null && !set.isEmpty();
	}

	/** Marks the source to fire on the next flush. */
	public static synchronized void post(Object source) {
		sPending.add(source);
	}

	/** Fires every marked source; sources marked while firing wait for the next flush. */
	static void flush() {
		ArrayList<Object> sources;
		synchronized (Listeners.class) {
			if (sFiring || sPending.isEmpty()) return;
			sFiring = true;
			sources = new ArrayList<>(sPending);
			sPending.clear();
		}
		try {
			for (Object source : sources) {
				if (source == DB_ENTITIES) Changes.sSignalingMask = Changes.takeFiredMask();
				ArrayList<Map.Entry<NativeEventCallback, Integer>> list;
				synchronized (Listeners.class) {
					LinkedHashMap<NativeEventCallback, Integer> set = sSets.get(source);
					if (set == null) {
						if (source == DB_ENTITIES) Changes.sSignalingMask = 0;
						continue;
					}
					list = new ArrayList<>(set.entrySet());
				}
				for (Map.Entry<NativeEventCallback, Integer> en : list) {
					synchronized (Listeners.class) {
						LinkedHashMap<NativeEventCallback, Integer> set = sSets.get(source);
						if (set == null || !set.containsKey(en.getKey())) continue;
					}
					en.getKey().onNativeEventFired(en.getValue());
				}
				if (source == DB_ENTITIES) Changes.sSignalingMask = 0;
			}
		} finally {
			Changes.sSignalingMask = 0;
			synchronized (Listeners.class) {
				sFiring = false;
			}
		}
	}

	/** At shutdown: drops the object sources (containers); the channels keep their listeners. */
	static synchronized void clearObjects() {
		sSets.keySet().removeIf(k -> k instanceof YObject);
		sPending.clear();
	}
}
