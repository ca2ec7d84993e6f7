package com.pelvelio.istudiezpro.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * What is kept per class instance, keyed by the event's rep: its notes and whether it was
 * cancelled. One table beside the entities', read once per opened database.
 */
public class DayEventData {
	static final String TABLE = "day_event_data";

	private static Database sLoadedFor;
	private static final HashMap<String, String> sNotes = new HashMap<>();
	private static final HashMap<String, Boolean> sCancelled = new HashMap<>();

	private static synchronized SQLiteDatabase load() {
		Database db = Core.db();
		if (sLoadedFor != db) {
			sLoadedFor = db;
			sNotes.clear();
			sCancelled.clear();
			db.sql().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (rep TEXT PRIMARY KEY, notes TEXT, cancelled INTEGER)");
			Cursor c = db.sql().query(TABLE, new String[] { "rep", "notes", "cancelled" }, null, null, null, null, null);
			while (c.moveToNext()) {
				if (!c.isNull(1)) sNotes.put(c.getString(0), c.getString(1));
				if (c.getInt(2) != 0) sCancelled.put(c.getString(0), true);
			}
			c.close();
		}
		return db.sql();
	}

	/** Reads the table again once its rows were replaced (backup, delete-all, sample data). */
	static synchronized void reload() {
		sLoadedFor = null;
		load();
	}

	private static void store(String rep) {
		SQLiteDatabase db = load();
		ContentValues cv = new ContentValues();
		cv.put("rep", rep);
		cv.put("notes", sNotes.get(rep));
		cv.put("cancelled", sCancelled.containsKey(rep) ? 1 : 0);
		db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static synchronized String notes(DayEvent e) {
		load();
		return sNotes.get(e.key);
	}

	public static synchronized void setNotes(DayEvent e, String notes) {
		load();
		if (notes == null || notes.length() == 0) sNotes.remove(e.key);
		else sNotes.put(e.key, notes);
		store(e.key);
	}

	public static synchronized boolean isCancelled(Occurrence o, int tday) {
		load();
		return sCancelled.containsKey("c." + o.getUid() + "." + tday);
	}

	/** cancelDayEvent: the class instance no longer shows; others are left as they are. */
	public static synchronized void cancel(DayEvent e) {
		if (e.occurrence == null) return;
		load();
		sCancelled.put(e.key, true);
		store(e.key);
		Changes.entitiesChanged(1L << 3);
	}
}
