/*
 * Opens or creates the SQLite file and ensures a settings table plus one table per kind, adding
 * any columns a kind has gained. It then loads everything into memory. Entities are indexed by UID
 * in mByUid and by type in mByType, and settings are mirrored in mSettings. save, remove and
 * putSetting write to the file and keep these maps in step. load reads in two passes, rows first
 * and references second.
 */
package com.pelvelio.istudiezpro.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The SQLite store: one table per entity kind (rows keyed by UID) and a key/value settings table.
 * Everything is loaded into entities at open and written through on every commit.
 */
public class Database {
	public static final String FILE_NAME = "model.db";
	static final String SETTINGS_TABLE = "settings";

	final SQLiteDatabase mDb;
	final HashMap<String, Entity> mByUid = new HashMap<>();
	final HashMap<Integer, ArrayList<Entity>> mByType = new HashMap<>();
	final HashMap<String, String> mSettings = new HashMap<>();

	Database(File dir) {
		dir.mkdirs();
		mDb = SQLiteDatabase.openOrCreateDatabase(new File(dir, FILE_NAME), null);
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + SETTINGS_TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
		for (Kind k : Kind.all()) createTable(k);
		load();
	}

	/** The SQLite database itself (backup, sync). New SQL takes its values as parameters. */
	public SQLiteDatabase sql() {
		return mDb;
	}

	void close() {
		mDb.close();
	}

	private void createTable(Kind k) {
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + k.table + " (uid TEXT PRIMARY KEY)");
		HashSet<String> have = new HashSet<>();
		// Column 1 of table_info is the column name.
		Cursor c = mDb.rawQuery("PRAGMA table_info(" + k.table + ")", null);
		while (c.moveToNext()) have.add(c.getString(1));
		c.close();
		// Only missing columns are added. Nothing is dropped or retyped, so existing rows survive
		// new columns, which start NULL.
		for (Kind.Column col : k.columns())
			if (!have.contains(col.name))
				mDb.execSQL("ALTER TABLE " + k.table + " ADD COLUMN " + col.name + " " + sqlType(col.type));
	}

	private static String sqlType(Kind.Type t) {
		switch (t) {
			// BOOL is stored as 0 or 1. STRINGS, REF and STRING fall through to TEXT.
			case INT: case BOOL: return "INTEGER";
			case FLOAT: return "REAL";
			case BYTES: return "BLOB";
			default: return "TEXT";
		}
	}

	/** Reads every table into entities, then resolves references by UID (also after the file was replaced). */
	public void load() {
		// Reloading builds new entity objects from the factories, so entities obtained before load
		// are no longer indexed.
		mByUid.clear();
		mByType.clear();
		mSettings.clear();
		Cursor s = mDb.query(SETTINGS_TABLE, new String[] { "key", "value" }, null, null, null, null, null);
		while (s.moveToNext()) mSettings.put(s.getString(0), s.getString(1));
		s.close();
		for (Kind k : Kind.all()) {
			Cursor c = mDb.query(k.table, null, null, null, null, null, null);
			while (c.moveToNext()) {
				Entity e = k.mFactory.make();
				e.mUid = c.getString(c.getColumnIndexOrThrow("uid"));
				for (Kind.Column col : k.columns()) {
					int i = c.getColumnIndex(col.name);
					// Row columns absent from the table (index -1) leave that property unset.
					if (i >= 0) e.mValues.put(col.prop, read(c, i, col.type));
				}
				index(e);
			}
			c.close();
		}
		// References are resolved only after every table is read, so a reference to any kind can
		// be found. A UID with no loaded row becomes null.
		for (ArrayList<Entity> list : mByType.values())
			for (Entity e : list)
				for (Kind.Column col : e.kind.columns())
					if (col.type == Kind.Type.REF) {
						Object uid = e.mValues.get(col.prop);
						e.mValues.put(col.prop, uid instanceof String ? mByUid.get(uid) : null);
					}
	}

	private static Object read(Cursor c, int i, Kind.Type t) {
		if (c.isNull(i)) return null;
		switch (t) {
			case INT: return c.getInt(i);
			case BOOL: return c.getInt(i) != 0;
			case FLOAT: return c.getFloat(i);
			case BYTES: return c.getBlob(i);
			case STRINGS:
				try {
					// STRINGS are stored as JSON array text. A malformed value reads as null
					// instead of failing the load.
					JSONArray a = new JSONArray(c.getString(i));
					String[] r = new String[a.length()];
					for (int k = 0; k < r.length; k++) r[k] = a.getString(k);
					return r;
				} catch (Exception e) {
					return null;
				}
			default: return c.getString(i);
		}
	}

	void index(Entity e) {
		mByUid.put(e.mUid, e);
		ArrayList<Entity> l = mByType.get(e.getTypeId());
		if (l == null) mByType.put(e.getTypeId(), l = new ArrayList<>());
		// The contains check keeps the type list free of duplicates when the same entity is
		// indexed again.
		if (!l.contains(e)) l.add(e);
	}

	/** Writes the entity's row (insert or replace). */
	void save(Entity e) {
		// Entities without a UID, or marked deleted, are never written.
		if (e.mUid == null || e.mDeleted) return;
		ContentValues cv = new ContentValues();
		cv.put("uid", e.mUid);
		for (Kind.Column col : e.kind.columns()) {
			Object v = e.mValues.get(col.prop);
			// A null value is written as SQL NULL, so clearing a property clears its column.
			if (v == null) { cv.putNull(col.name); continue; }
			switch (col.type) {
				case INT: cv.put(col.name, ((Number) v).intValue()); break;
				case BOOL: cv.put(col.name, ((Boolean) v) ? 1 : 0); break;
				case FLOAT: cv.put(col.name, ((Number) v).floatValue()); break;
				case BYTES: cv.put(col.name, (byte[]) v); break;
				case STRINGS: {
					JSONArray a = new JSONArray();
					for (String s : (String[]) v) a.put(s);
					cv.put(col.name, a.toString());
					break;
				}
				case REF: {
					Entity r = (Entity) v;
					// A reference to an entity that has no UID yet is stored as NULL.
					if (r.mUid != null) cv.put(col.name, r.mUid);
					else cv.putNull(col.name);
					break;
				}
				default: cv.put(col.name, v.toString());
			}
		}
		// REPLACE overwrites the whole row that has the same UID.
		mDb.insertWithOnConflict(e.kind.table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void remove(Entity e) {
		if (e.mUid == null) return;
		// Deletes the row, then drops the entity from both indexes.
		mDb.delete(e.kind.table, "uid = ?", new String[] { e.mUid });
		mByUid.remove(e.mUid);
		ArrayList<Entity> l = mByType.get(e.getTypeId());
		if (l != null) l.remove(e);
	}

	/** Stored entities of one type, in load/creation order (do not modify). */
	public List<Entity> all(int typeId) {
		ArrayList<Entity> l = mByType.get(typeId);
		// A read-only view of the live list, which changes as entities are indexed or removed.
		return l != null ? Collections.unmodifiableList(l) : Collections.<Entity>emptyList();
	}

	public Entity find(String uid) {
		return uid != null ? mByUid.get(uid) : null;
	}

	public String getSetting(String key) {
		return mSettings.get(key);
	}

	public void putSetting(String key, String value) {
		// A null value deletes the key from both the map and the table.
		if (value == null) {
			mSettings.remove(key);
			mDb.delete(SETTINGS_TABLE, "key = ?", new String[] { key });
		} else {
			mSettings.put(key, value);
			ContentValues cv = new ContentValues();
			cv.put("key", key);
			cv.put("value", value);
			mDb.insertWithOnConflict(SETTINGS_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/** Every stored entity, by type. */
	public Map<Integer, ArrayList<Entity>> byType() {
		// Returns the live, modifiable index map itself.
		return mByType;
	}
}
