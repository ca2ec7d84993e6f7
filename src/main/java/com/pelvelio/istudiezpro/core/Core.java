package com.pelvelio.istudiezpro.core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The core's start-up state: host callbacks, the database, locale and week start. initGlobal,
 * periodicTask and finalizeGlobal end here.
 */
public class Core {
	/** What the core asks of the app (Global adapts ResourceLoader, SysCallbacks, MainThreadPoster). */
	public interface Host {
		byte[] loadResource(String name);

		void displayAlert(String title, String message, String[] buttons, long callback, long context, int alertType);

		/** Later calls Global.runCallbackInMainThread(id) on the main thread. */
		void postToMain(long id);

		default boolean resourceIsAvailable(String name) { return false; }
		default void openURL(String url) {}
		default void showSyncUI(int action) {}
		default boolean trySync() { return false; }
		default String getDeviceUID() { return null; }
		default String getDeviceName() { return null; }
	}

	static Host sHost;
	static Database sDb;
	static File sDataDir;
	static int sFirstDayOfWeek = 1;
	static String sTimePattern;
	static Locale sLocale = Locale.US;
	static String sTimeZone;
	static int sTheme;
	private static final HashMap<Long, Runnable> sPosted = new HashMap<>();
	private static final ArrayList<Runnable> sTickers = new ArrayList<>();
	private static long sNextPosted = 1;

	public static synchronized void init(String dataPath, Host host, int firstDayOfWeek, String timePattern,
			String lang, String country, String variant, String timeZone) {
		finish();
		sHost = host;
		sDataDir = new File(dataPath);
		sFirstDayOfWeek = firstDayOfWeek;
		sTimePattern = timePattern;
		sLocale = lang != null ? new Locale(lang, country != null ? country : "", variant != null ? variant : "") : Locale.US;
		sTimeZone = timeZone;
		Strings.load(host.loadResource("default_localized_strings"));
		Kind.loadAll();
		sDb = new Database(sDataDir);
		install();
	}

	/** Modules that register values, settings or observers: one line each. */
	private static void install() {
		Schedule.install();
		GradingItem.install();
		Sync.install();
		Grading.install();
	}

	public static synchronized void finish() {
		if (sDb != null) sDb.close();
		sDb = null;
		Listeners.clearObjects();
		Changes.clear();
		Alerts.clear();
		sTickers.clear();
		GradingItem.sDeferred.clear();
		YObject.clearRegistry();
		synchronized (sPosted) {
			sPosted.clear();
		}
	}

	/** Every 20 ms on the main thread: runs the tickers, then delivers the coalesced changes. */
	public static void periodicTask() {
		if (sDb == null) return;
		for (Runnable r : new ArrayList<>(sTickers)) r.run();
		Changes.flush();
	}

	/** Work for every tick (time-driven refreshes); cleared by finish(). */
	public static synchronized void addTicker(Runnable r) {
		sTickers.add(r);
	}

	public static Database db() {
		return sDb;
	}

	public static Host host() {
		return sHost;
	}

	public static File dataDir() {
		return sDataDir;
	}

	/** Calendar constant of the first weekday (1 = Sunday), as given to initGlobal. */
	public static int firstDayOfWeek() {
		return sFirstDayOfWeek;
	}

	public static String timePattern() {
		return sTimePattern;
	}

	public static Locale locale() {
		return sLocale;
	}

	public static int theme() {
		return sTheme;
	}

	public static void setTheme(int theme) {
		sTheme = theme;
	}

	/** Runs r later on the main thread (runCallbackInMainThread). */
	public static void post(Runnable r) {
		long id;
		synchronized (sPosted) {
			id = sNextPosted++;
			sPosted.put(id, r);
		}
		sHost.postToMain(id);
	}

	public static void runPosted(long id) {
		Runnable r;
		synchronized (sPosted) {
			r = sPosted.remove(id);
		}
		if (r != null) r.run();
	}

	/** createNewObject: a new, unsaved entity (a and b as the callers pass them). */
	public static Entity createNewObject(int type, long a, long b) {
		Kind k = Kind.forType(type);
		if (k == null) return null;
		Entity e = k.mFactory.make();
		e.initNew(a, b);
		return e;
	}
}
