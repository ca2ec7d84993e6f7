package com.pelvelio.istudiezpro.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Backups, delete-all and sample data. A backup (.istd) is one JSON document:
 * {"format", "version", "device", "time" (seconds), "tables": {table: [{column: value}]}}, every row
 * of every table of the database (blobs as {"base64": ...}, NULLs left out). The settings go along,
 * except the device's own state (sync switch, server and account, delivered reminders). The shipped
 * sample data has the same form plus "day0": its TDay columns (named *_day) move by whole weeks so
 * that day0's week is the current one.
 */
public class Backup {
	public static final String FORMAT = "planner-data";
	static final String FILE_NAME = "backup.istd";
	static final String SAMPLE_RESOURCE = "sample_data";
	/** Counted in getBackupInfo: semesters, courses, exams, assignments, instructors. */
	static final int[] COUNTED = { 1, 2, 4, 6, 7 };

	/** All data and settings as one document (sync may use it too). */
	public static JSONObject document() throws JSONException {
		SQLiteDatabase sql = Core.db().sql();
		JSONObject tables = new JSONObject();
		for (String t : tables(sql)) {
			JSONArray rows = new JSONArray();
			Cursor c = sql.query(t, null, null, null, null, null, null);
			while (c.moveToNext()) {
				JSONObject r = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) r.putOpt(c.getColumnName(i), read(c, i));
				if (!isDeviceState(t, r)) rows.put(r);
			}
			c.close();
			tables.put(t, rows);
		}
		String device = Core.host().getDeviceName();
		return new JSONObject().put("format", FORMAT).put("version", 1).put("device", device != null ? device : "")
				.put("time", System.currentTimeMillis() / 1000).put("tables", tables);
	}

	/** Replaces all data and settings (but the device's own state) with the document's. */
	public static void replaceAll(JSONObject doc) throws JSONException {
		write(doc.getJSONObject("tables"), true, true, 0);
	}

	/** createBackupFile: the path of a fresh backup in the data directory (a FileProvider root); no file there on failure. */
	public static String writeFile() {
		File f = new File(Core.dataDir(), FILE_NAME);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(document().toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			f.delete();
		}
		return f.getPath();
	}

	/** getBackupInfo: {device, Long time, Integer counts of COUNTED}, or null for a file that is no backup. */
	public static Object[] info(String path) {
		try {
			JSONObject doc = readFile(path);
			JSONObject tables = doc.getJSONObject("tables");
			Object[] r = new Object[2 + COUNTED.length];
			r[0] = doc.optString("device");
			r[1] = doc.getLong("time");
			for (int i = 0; i < COUNTED.length; i++) {
				JSONArray rows = tables.optJSONArray(Kind.forType(COUNTED[i]).table);
				r[2 + i] = rows != null ? rows.length() : 0;
			}
			return r;
		} catch (Exception e) {
			return null;
		}
	}

	/** loadBackupFile: true when the data was replaced by the backup's. */
	public static boolean load(String path) {
		try {
			replaceAll(readFile(path));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** dbDeleteAllData: every entity goes, settings stay; alsoServer = the synced copy too. Then 124 fires. */
	public static void deleteAll(boolean alsoServer) {
		try {
			write(new JSONObject(), true, false, 0);
		} catch (JSONException e) {
			// nothing to read from an empty document
		}
		Sync.dataErased(alsoServer);
		Listeners.post(Listeners.DB_ERASED);
	}

	/** dbLoadSampleData: adds the shipped sample semester, dated around today; its courses take the global letters as new ones do. */
	public static void loadSample() {
		try {
			JSONObject doc = new JSONObject(new String(Core.host().loadResource(SAMPLE_RESOURCE), StandardCharsets.UTF_8));
			write(doc.getJSONObject("tables"), false, false, Math.floorDiv(Dates.today() - doc.getInt("day0"), 7) * 7);
		} catch (JSONException e) {
			// the shipped file is valid
		}
		for (Entity c : new ArrayList<>(Core.db().all(2))) GradeScales.seed((Course) c);
	}

	/**
	 * Writes the rows of tables into the existing tables in one transaction, after emptying the
	 * data tables (clearData) and the settings but the device's own (clearSettings), then reloads
	 * the core.
	 */
	static void write(JSONObject tables, boolean clearData, boolean clearSettings, int dayShift) throws JSONException {
		Database db = Core.db();
		SQLiteDatabase sql = db.sql();
		HashSet<String> settings = new HashSet<>(db.mSettings.keySet());
		DayEventData.reload(); // its table exists before rows go in
		sql.beginTransaction();
		try {
			for (String t : tables(sql)) {
				boolean isSettings = t.equals(Database.SETTINGS_TABLE);
				if (isSettings && clearSettings) {
					for (String key : settings)
						if (!isDeviceKey(key)) sql.delete(t, "key = ?", new String[] { key });
				} else if (!isSettings && clearData)
					sql.delete(t, null, null);
				JSONArray rows = tables.optJSONArray(t);
				if (rows == null) continue;
				HashSet<String> columns = columns(sql, t);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject r = rows.getJSONObject(i);
					if (isDeviceState(t, r)) continue;
					ContentValues cv = new ContentValues();
					for (Iterator<String> it = r.keys(); it.hasNext(); ) {
						String col = it.next();
						if (columns.contains(col)) put(cv, col, r.get(col), col.endsWith("_day") ? dayShift : 0);
					}
					sql.insertWithOnConflict(t, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			sql.setTransactionSuccessful();
		} finally {
			sql.endTransaction();
		}
		// the entities read before are stale now: screens holding them see them deleted
		ArrayList<Entity> old = new ArrayList<>();
		for (ArrayList<Entity> l : db.byType().values()) old.addAll(l);
		db.load();
		for (Entity e : old) {
			e.mDeleted = true;
			e.mStaged.clear();
			e.dropIfUnused();
		}
		DayEventData.reload();
		Changes.entitiesChanged(~0L);
		settings.addAll(db.mSettings.keySet());
		for (String key : settings)
			if (key.matches("s\\d+")) Changes.settingChanged(Integer.parseInt(key.substring(1)));
	}

	/** The device's own settings rows: sync on (400), its server and account, the reminders already delivered. */
	static boolean isDeviceKey(String key) {
		return key.startsWith("sync.") || key.equals("s400") || key.equals("s" + Sync.SETTING_SERVER)
				|| key.equals(Notifications.LAST_KEY) || key.equals(Notifications.LAST_REP_KEY);
	}

	static boolean isDeviceState(String table, JSONObject row) {
		return table.equals(Database.SETTINGS_TABLE) && isDeviceKey(row.optString("key"));
	}

	static ArrayList<String> tables(SQLiteDatabase sql) {
		ArrayList<String> r = new ArrayList<>();
		Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext())
			if (!c.getString(0).startsWith("sqlite_") && !c.getString(0).equals("android_metadata")) r.add(c.getString(0));
		c.close();
		return r;
	}

	static HashSet<String> columns(SQLiteDatabase sql, String table) {
		HashSet<String> r = new HashSet<>();
		Cursor c = sql.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) r.add(c.getString(1));
		c.close();
		return r;
	}

	private static Object read(Cursor c, int i) throws JSONException {
		switch (c.getType(i)) {
			case Cursor.FIELD_TYPE_NULL: return null;
			case Cursor.FIELD_TYPE_INTEGER: return c.getLong(i);
			case Cursor.FIELD_TYPE_FLOAT: return c.getDouble(i);
			case Cursor.FIELD_TYPE_BLOB: return new JSONObject().put("base64", Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP));
			default: return c.getString(i);
		}
	}

	private static void put(ContentValues cv, String col, Object v, int shift) {
		if (v instanceof Integer || v instanceof Long) cv.put(col, ((Number) v).longValue() + shift);
		else if (v instanceof Number) cv.put(col, ((Number) v).doubleValue());
		else if (v instanceof JSONObject) cv.put(col, Base64.decode(((JSONObject) v).optString("base64"), Base64.NO_WRAP));
		else if (v instanceof Boolean) cv.put(col, (Boolean) v ? 1 : 0);
		else if (v != JSONObject.NULL) cv.put(col, v.toString());
	}

	static JSONObject readFile(String path) throws IOException, JSONException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(path)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		}
		JSONObject doc = new JSONObject(b.toString("UTF-8"));
		if (!FORMAT.equals(doc.optString("format"))) throw new JSONException("not a backup");
		return doc;
	}
}
