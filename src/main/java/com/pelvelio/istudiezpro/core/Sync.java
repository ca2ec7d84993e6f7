package com.pelvelio.istudiezpro.core;

import android.net.Uri;
import android.util.Base64;

import com.pelvelio.istudiezpro.bridge.SyncCallback;
import com.pelvelio.istudiezpro.bridge.SyncResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sync with the server: the account, the data (every entity keyed by its UID, merged by UID), the
 * calendar-feed key, and the full-version check in front of them. The server answers JSON
 * {"code":0,...}; a refusal has a non-zero code, a title and a descr. Main thread, except
 * onConnectionData.
 */
public class Sync {
	/** String setting: the server's base URL, ending in '/'. */
	public static final int SETTING_SERVER = 401;
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8777/";

	static final int GET = 0, POST = 1, PUT = 2;
	static final int SYNC_UI_BUY = 10;
	static final int ALERT_SYNC_SOURCE = 1;
	static final int SOURCE_SERVER = 0, SOURCE_DEVICE = 1;

	// settings-table keys of the account state
	static final String KEY_SESSION = "sync.session", KEY_EMAIL = "sync.email", KEY_VCAL = "sync.vcal",
			KEY_BASE = "sync.base";

	/** How the core reaches the server: Global hands it bridge/UrlConnectionBridge. */
	public interface Http {
		/** Starts one request; its answer comes back through onConnectionData/onConnectionClosed(id). */
		void fetch(long id, String url, int method, String[] params, byte[] body);
	}

	public static Http sHttp;

	/** The full version's purchase token; null = not bought. Billing reports it at each start. */
	static String sFullVersionToken;

	interface Answer {
		/** The server's JSON, or null when none came (no connection, HTTP error). */
		void onAnswer(JSONObject answer);
	}

	static class Request {
		final ByteArrayOutputStream mData = new ByteArrayOutputStream();
		final Answer mAnswer;

		Request(Answer answer) {
			mAnswer = answer;
		}
	}

	static final Map<Long, Request> sRequests = new ConcurrentHashMap<>();
	static final AtomicLong sNextRequest = new AtomicLong(1);

	static void install() {
		Settings.define(SETTING_SERVER, DEFAULT_SERVER);
	}

	// ---- HTTP

	static void request(String path, int method, String[] params, byte[] body, Answer answer) {
		long id = sNextRequest.getAndIncrement();
		sRequests.put(id, new Request(answer));
		sHttp.fetch(id, Settings.getString(SETTING_SERVER) + path, method, params, body);
	}

	/** Worker thread: one chunk of an answer. */
	public static void onConnectionData(long id, byte[] data, int length) {
		Request r = sRequests.get(id);
		if (r != null)
			synchronized (r.mData) {
				r.mData.write(data, 0, length);
			}
	}

	public static void onConnectionClosed(long id) {
		Request r = sRequests.remove(id);
		if (r == null) return;
		JSONObject answer = null;
		try {
			synchronized (r.mData) {
				answer = new JSONObject(r.mData.toString("UTF-8"));
			}
		} catch (Exception e) {
			// no body or not JSON: as no connection
		}
		r.mAnswer.onAnswer(answer);
	}

	static boolean isOk(JSONObject answer) {
		return answer != null && answer.optInt("code", -1) == 0;
	}

	static SyncResult result(JSONObject answer, boolean hasAlerts) {
		if (answer == null)
			return new SyncResult(0, -1, false, hasAlerts, Strings.get("STSyncError"), Strings.get("STSyncNoConnection"));
		return new SyncResult(200, answer.optInt("code", -1), true, hasAlerts, answer.optString("title", null), answer.optString("descr", null));
	}

	static void complete(SyncCallback cb, JSONObject answer) {
		cb.onSyncCompleted(isOk(answer), result(answer, false));
	}

	/** A refusal the calling screen does not show itself: an alert tells it. */
	static void failWithAlert(SyncCallback cb, JSONObject answer) {
		SyncResult r = result(answer, true);
		Alerts.show(r.title, r.descr, new String[] { Strings.get("OK") }, index -> {});
		cb.onSyncCompleted(false, r);
	}

	// ---- full version, account

	/**
	 * Log in, create account, sync and the calendar feed need the full version. Without it the buy
	 * screen is asked for and nothing else happens (cb hears a plain failure).
	 */
	static boolean hasFullVersion(SyncCallback cb) {
		if (sFullVersionToken != null) return true;
		Core.host().showSyncUI(SYNC_UI_BUY);
		cb.onSyncCompleted(false, null);
		return false;
	}

	public static void storeFullVersionToken(String token) {
		sFullVersionToken = token;
		if (token != null && isLoggedIn()) Core.host().trySync();
	}

	static String state(String key) {
		return Core.db().getSetting(key);
	}

	static void setState(String key, String value) {
		Core.db().putSetting(key, value);
	}

	public static boolean isLoggedIn() {
		return state(KEY_SESSION) != null;
	}

	/** The email last used to log in or register (the account's while logged in), for each type. */
	public static String lastEmail(int type) {
		String email = state(KEY_EMAIL);
		return email != null ? email : "";
	}

	public static void logout() {
		setState(KEY_SESSION, null);
		setState(KEY_VCAL, null);
		setState(KEY_BASE, null);
	}

	public static void loginUser(String email, String password, SyncCallback cb) {
		account("account/login", email, password, cb, true);
	}

	public static void createAccount(String email, String password, SyncCallback cb) {
		account("account/create", email, password, cb, false);
	}

	/** A new session starts with no sync base: the first sync asks when both sides have data. */
	static void account(String path, String email, String password, SyncCallback cb, boolean alertOnRefusal) {
		if (!hasFullVersion(cb)) return;
		setState(KEY_EMAIL, email);
		request(path, POST, new String[] { "email", email, "password", password }, null, answer -> {
			if (!isOk(answer)) {
				if (alertOnRefusal) failWithAlert(cb, answer);
				else complete(cb, answer);
				return;
			}
			logout();
			setState(KEY_SESSION, answer.optString("session"));
			complete(cb, answer);
		});
	}

	public static void restorePassword(String email, SyncCallback cb) {
		request("account/restore", POST, new String[] { "email", email }, null, answer -> complete(cb, answer));
	}

	// ---- calendar feed

	public static void queryVcalKey(boolean forced, SyncCallback cb) {
		if (!hasFullVersion(cb)) return;
		if (!forced && state(KEY_VCAL) != null) {
			cb.onSyncCompleted(true, null);
			return;
		}
		request("vcal/key", POST, new String[] { "session", state(KEY_SESSION), "forced", forced ? "1" : "0" }, null, answer -> {
			if (isOk(answer)) setState(KEY_VCAL, answer.optString("key"));
			complete(cb, answer);
		});
	}

	/** The feed's link; the share screen swaps its 6-letter scheme "https:" for "webcal:". */
	public static String vcalString() {
		String server = Settings.getString(SETTING_SERVER);
		return "https:" + server.substring(server.indexOf("//")) + "vcal?key=" + state(KEY_VCAL);
	}

	// ---- data

	/**
	 * Downloads the server's copy, merges it with the device's by UID against the copy of the last
	 * sync, stores the result on both sides. On an account's first sync with data on both sides
	 * the user chooses which to keep.
	 */
	public static void doSync(boolean forced, SyncCallback cb) {
		if (!hasFullVersion(cb)) return;
		if (!isLoggedIn()) {
			cb.onSyncCompleted(false, null);
			return;
		}
		request("data?session=" + Uri.encode(state(KEY_SESSION)), GET, null, null, answer -> {
			if (!isOk(answer)) {
				complete(cb, answer);
				return;
			}
			try {
				JSONObject server = answer.optJSONObject("data");
				int rev = answer.getInt("rev");
				JSONObject local = localData();
				String baseState = state(KEY_BASE);
				if (baseState == null && server != null && server.length() > 0 && local.length() > 0) {
					Alerts.show(Strings.get("STServerHasDataTitle"), null, null, index -> {
						if (index == SOURCE_DEVICE) store(local, rev, cb);
						else if (index == SOURCE_SERVER) take(server, answer, cb);
						else cb.onSyncCompleted(false, null);
					}, 0, ALERT_SYNC_SOURCE);
					return;
				}
				JSONObject base = baseState != null ? new JSONObject(baseState) : new JSONObject();
				JSONObject merged = merge(local, base, server != null ? server : new JSONObject());
				if (server != null && merged.toString().equals(server.toString())) take(merged, answer, cb);
				else {
					apply(merged);
					store(merged, rev, cb);
				}
			} catch (JSONException e) {
				complete(cb, null);
			}
		});
	}

	/** The server's data becomes the device's. */
	static void take(JSONObject data, JSONObject answer, SyncCallback cb) {
		try {
			apply(data);
			setState(KEY_BASE, data.toString());
			complete(cb, answer);
		} catch (JSONException e) {
			complete(cb, null);
		}
	}

	/** Uploads data as the successor of the server's revision rev. */
	static void store(JSONObject data, int rev, SyncCallback cb) {
		String path = "data?session=" + Uri.encode(state(KEY_SESSION)) + "&rev=" + rev;
		request(path, PUT, null, data.toString().getBytes(StandardCharsets.UTF_8), answer -> {
			if (isOk(answer)) setState(KEY_BASE, data.toString());
			complete(cb, answer);
		});
	}

	/** Per UID: a record changed (or deleted) on the device since the last sync wins, else the server's. */
	static JSONObject merge(JSONObject local, JSONObject base, JSONObject server) throws JSONException {
		LinkedHashSet<String> uids = new LinkedHashSet<>();
		for (Iterator<String> it = local.keys(); it.hasNext(); ) uids.add(it.next());
		for (Iterator<String> it = server.keys(); it.hasNext(); ) uids.add(it.next());
		JSONObject merged = new JSONObject();
		for (String uid : uids) {
			Object mine = local.opt(uid);
			Object was = base.opt(uid);
			boolean changedHere = mine == null ? was != null : was == null || !mine.toString().equals(was.toString());
			merged.putOpt(uid, changedHere ? mine : server.opt(uid));
		}
		return merged;
	}

	/** Every stored entity: {uid: {"t": type id, column: value, ...}}, references as UIDs. */
	static JSONObject localData() throws JSONException {
		JSONObject data = new JSONObject();
		for (Kind k : Kind.all())
			for (Entity e : Core.db().all(k.typeId))
				data.put(e.getUid(), record(e));
		return data;
	}

	static JSONObject record(Entity e) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("t", e.getTypeId());
		for (Kind.Column c : e.kind.columns()) {
			Object v = e.stored(c.prop);
			if (v instanceof Entity) v = ((Entity) v).getUid();
			else if (v instanceof String[]) {
				JSONArray a = new JSONArray();
				for (String s : (String[]) v) a.put(s);
				v = a;
			} else if (v instanceof byte[]) v = Base64.encodeToString((byte[]) v, Base64.NO_WRAP);
			r.putOpt(c.name, v);
		}
		return r;
	}

	/** Makes the stored entities match data: new and changed ones are written, missing ones deleted. */
	static void apply(JSONObject data) throws JSONException {
		Database db = Core.db();
		HashMap<Entity, JSONObject> changed = new HashMap<>();
		for (Iterator<String> it = data.keys(); it.hasNext(); ) {
			String uid = it.next();
			JSONObject r = data.getJSONObject(uid);
			Entity e = db.find(uid);
			if (e == null) {
				Kind k = Kind.forType(r.getInt("t"));
				if (k == null) continue;
				e = k.mFactory.make();
				e.mUid = uid;
				db.index(e);
			} else if (record(e).toString().equals(r.toString())) continue;
			changed.put(e, r);
		}
		// values after every entity exists, so that references find their targets
		for (Map.Entry<Entity, JSONObject> en : changed.entrySet()) {
			Entity e = en.getKey();
			for (Kind.Column c : e.kind.columns())
				e.mValues.put(c.prop, value(c, en.getValue().opt(c.name)));
			db.save(e);
			Changes.entityChanged(e);
		}
		for (Kind k : Kind.all())
			for (Entity e : new ArrayList<>(db.all(k.typeId)))
				if (!data.has(e.getUid())) e.delete();
	}

	static Object value(Kind.Column c, Object v) throws JSONException {
		if (v == null) return null;
		switch (c.type) {
			case INT: return ((Number) v).intValue();
			case FLOAT: return ((Number) v).floatValue();
			case BOOL: return v;
			case BYTES: return Base64.decode((String) v, Base64.NO_WRAP);
			case REF: return Core.db().find((String) v);
			case STRINGS: {
				JSONArray a = (JSONArray) v;
				String[] s = new String[a.length()];
				for (int i = 0; i < s.length; i++) s[i] = a.getString(i);
				return s;
			}
			default: return v.toString();
		}
	}

	/**
	 * After all data was deleted: alsoServer = the deletion syncs to the server; otherwise the
	 * server keeps its copy and the next sync brings it back.
	 */
	public static void dataErased(boolean alsoServer) {
		if (!alsoServer) setState(KEY_BASE, null);
		else if (isLoggedIn()) Core.host().trySync();
	}
}
