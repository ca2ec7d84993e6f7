package com.pelvelio.istudiezpro.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The central change notification. Entities and settings report here; on the next tick the core's
 * observers (containers, caches) hear what changed, then the Java listeners of the channels fire.
 */
public class Changes {
	public interface Observer {
		/** entityMask = OR of 1 << typeId of changed entities; settings = changed setting ids. */
		void onModelChanged(long entityMask, Set<Integer> settings);
	}

	private static final ArrayList<Observer> sObservers = new ArrayList<>();
	private static long sPendingMask;
	private static long sFiredMask;
	private static final HashSet<Integer> sPendingSettings = new HashSet<>();
	static long sSignalingMask;

	public static synchronized void addObserver(Observer o) {
		if (!sObservers.contains(o)) sObservers.add(o);
	}

	public static synchronized void removeObserver(Observer o) {
		sObservers.remove(o);
	}

	public static void entityChanged(Entity e) {
		entitiesChanged(1L << e.getTypeId());
	}

	public static synchronized void entitiesChanged(long mask) {
		sPendingMask |= mask;
	}

	public static synchronized void settingChanged(int id) {
		sPendingSettings.add(id);
	}

	/** getSignalingEntitiesMask: valid while the entities channel fires, else 0. */
	public static long signalingMask() {
		return sSignalingMask;
	}

	static synchronized long takeFiredMask() {
		long m = sFiredMask;
		sFiredMask = 0;
		return m;
	}

	/** Runs on every tick: tells the observers, then posts the channels that the change touches. */
	static void flush() {
		long mask;
		HashSet<Integer> settings;
		ArrayList<Observer> observers;
		synchronized (Changes.class) {
			mask = sPendingMask;
			settings = new HashSet<>(sPendingSettings);
			sPendingMask = 0;
			sPendingSettings.clear();
			observers = new ArrayList<>(sObservers);
		}
		if (mask != 0 || !settings.isEmpty()) {
			for (Observer o : observers) o.onModelChanged(mask, settings);
			if (mask != 0) {
				synchronized (Changes.class) {
					sFiredMask |= mask;
				}
				Listeners.post(Listeners.DB_ENTITIES);
				Listeners.post(Listeners.UIDS);
				Listeners.post(Listeners.EVENTS_CACHE);
				Listeners.post(Listeners.NOTIFICATIONS);
			}
			boolean grades = false, ntf = false, days = false;
			for (int id : settings) {
				if ((id >= 200 && id < 300) || id >= 1000) grades = true;
				if (id >= 150 && id < 200) ntf = true;
				if (id == 110 || id == 122 || id == 300) days = true;
			}
			if (!settings.isEmpty()) Listeners.post(Listeners.DB_PARAMETERS);
			if (grades) Listeners.post(Listeners.GRADE_SETTINGS);
			if (ntf || days) Listeners.post(Listeners.NOTIFICATIONS);
			if (days) {
				Listeners.post(Listeners.EVENTS_CACHE);
				Listeners.post(Listeners.UIDS);
			}
		}
		Listeners.flush();
	}

	static synchronized void clear() {
		sObservers.clear();
		sPendingMask = sFiredMask = sSignalingMask = 0;
		sPendingSettings.clear();
	}
}
