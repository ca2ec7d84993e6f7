/*
 * Robolectric tests of sync, account and purchase flows through SyncUtils, Global and
 * InAppPurchaseUtils, run against a SyncServer on loopback that setUp starts for each test.
 * startDevice opens a core on a named data folder. A "device" switch is finalizeGlobal followed by
 * startDevice with another folder, so two folders act as two devices on one server account.
 * Answers arrive on the main looper, so await and awaitSync idle it in a loop until a callback
 * records an outcome. One Callbacks instance per test records the sync screen asked for and
 * answers each alert at once with its preset button.
 */
package com.pelvelio.istudiezpro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingTestHook;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.stubs.SyncServer;
import com.pelvelio.istudiezpro.utils.InAppPurchaseUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync and purchase as the screens call them, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Every test uses this address for its account, on every device it starts.
	 */
	static final String EMAIL = "student@example.com";

	/** Records the sync screens asked for and answers alerts with a set button. */
	static class Callbacks extends SysCallbacks {
		/**
		 * Last action passed to showSyncUI; 10 means the buy screen in the first test.
		 */
		int syncUI;
		/**
		 * Button index given back to every alert; it starts at 0 and, being a field of the shared
		 * instance, carries over across device restarts.
		 */
		int answer;
		String alertMessage;
		int alertType;

		@Override
		public void showSyncUI(int action) {
			syncUI = action;
		}

		@Override
		public void displayAlert(String title, String message, String[] buttonTitles, long callback, long context, int alertType) {
			alertMessage = message;
			this.alertType = alertType;
			// The alert is answered inside displayAlert itself, so the flow waiting on it goes on
			// with no UI.
			Global.onAlertButtonClicked(answer, callback, context);
		}
	}

	/** What a SyncOperationCallback heard. */
	static class Outcome implements SyncUtils.SyncOperationCallback {
		/**
		 * Stays null until the callback runs; await polls for exactly that.
		 */
		Boolean success;
		SyncResult result;

		@Override
		public void onSyncOperationComplete(boolean success, SyncResult result) {
			this.success = success;
			this.result = result;
		}
	}

	SyncServer mServer;
	Callbacks mCallbacks = new Callbacks();

	/** A device: the core on its own data folder, the server setting, the billing state. */
	void startDevice(String dir, boolean paid) {
		Application app = RuntimeEnvironment.getApplication();
		Global.initGlobal(app.getDir(dir, 0).getPath(), new ResourceLoader(app.getResources(), app.getPackageName()),
				mCallbacks, 2, null, "en", "US", "", null);
		// Setting 401 gets the server's base URL, so this device's requests go to the loopback
		// server.
		Global.setSettingString(mServer.getBaseUrl(), 401);
		// as App.onCreate, then MainActivity.onResume
		SyncUtils.onStarted();
		// The test purchase flag comes first, then the resume hook runs and reads it.
		BillingTestHook.setPaid("test_full.version.with.sync", paid);
		InAppPurchaseUtils.onMainActivityResume(null);
	}

	/** Runs the main looper until the HTTP answers have come back. */
	static void await(Outcome outcome) {
		// At most 1000 rounds of about 10 ms each, roughly ten seconds. Each round runs the queued
		// main-looper tasks, then sleeps so network threads can reply.
		for (int i = 0; i < 1000 && outcome.success == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("no answer", outcome.success != null);
	}

	/** Runs action, which starts a sync (login, a logged-in start); it has finished on return. */
	void awaitSync(Runnable action) {
		// The sync-finished event is turned into an Outcome. The listener is added before action
		// runs, so a sync that the action starts and finishes fast is not missed.
		Outcome synced = new Outcome();
		SyncUtils.SyncStatChangedCallback listener = new SyncUtils.SyncStatChangedCallback() {
			public void onSyncStarted() {}
			public void onSyncFinished() {
				synced.onSyncOperationComplete(true, null);
			}
			public void onSyncStatusChanged(int status) {}
		};
		SyncUtils.addListener(listener);
		action.run();
		await(synced);
		// The listener is removed, so later syncs do not touch this Outcome.
		SyncUtils.removeListener(listener);
	}

	long semester(String name) {
		// Returns the new semester's handle; its name is set without further calls.
		long h = Global.createNewObject(Global.OBJECT_TYPE_SEMESTER, 0, 0);
		Global.setObjectValue(h, SemesterObject.PROP_NAME, name, false);
		return h;
	}

	void createAccount() {
		Outcome created = new Outcome();
		SyncUtils.createAccount(EMAIL, "secret", created);
		await(created);
		assertTrue(created.success);
	}

	void syncNow() {
		Outcome synced = new Outcome();
		// performSync returns 0 when the sync starts, and the test checks that before waiting.
		assertEquals(0, SyncUtils.performSync(true, (ok, result) -> synced.onSyncOperationComplete(ok, null)));
		await(synced);
		assertTrue(synced.success);
	}

	@Before
	public void setUp() throws Exception {
		mServer = SyncServer.start(0);
	}

	@After
	public void tearDown() {
		// Sync is stopped before the core closes, and the server closes last.
		SyncUtils.disableSync();
		Global.finalizeGlobal();
		mServer.stop();
	}

	@Test
	public void withoutPurchaseCreateAccountAsksForBuyScreenAndReachesNoServer() {
		startDevice("data", false);
		Outcome created = new Outcome();
		SyncUtils.createAccount(EMAIL, "secret", created);
		assertEquals(10, mCallbacks.syncUI);
		// No await: the callback has already run before createAccount returns, reporting failure
		// and reaching no server.
		assertFalse(created.success);

		// once paid, the account is unknown to the server: a refusal with its message
		BillingTestHook.setPaid("test_full.version.with.sync", true);
		InAppPurchaseUtils.onMainActivityResume(null);
		Outcome login = new Outcome();
		SyncUtils.loginUser(EMAIL, "secret", login);
		await(login);
		assertFalse(login.success);
		assertEquals("Wrong email or password.", login.result.descr);
		assertEquals("Wrong email or password.", mCallbacks.alertMessage);
		// The refused login leaves sync off, and the server's message reaches both the result and
		// the alert.
		assertEquals(SyncUtils.STATUS_OFF, SyncUtils.getStatus());
	}

	@Test
	public void dataSyncedUpIsSyncedBackOnAnotherDevice() {
		startDevice("data", true);
		// The semester's serial string is taken on this device so the other device can look up the
		// same object.
		String uid = Global.serialRepresentationForObject(semester("Fall"));
		createAccount();
		assertEquals(SyncUtils.STATUS_OK, SyncUtils.getStatus());
		syncNow();

		Global.finalizeGlobal();
		startDevice("other", true);
		// Index 0 of getDBObjectsCount, which these tests compare with the number of semesters
		// they made; it is 0 on the fresh folder.
		assertEquals(0, Global.getDBObjectsCount()[0]);
		// Logging in starts a sync, and awaitSync waits until that sync finishes.
		awaitSync(() -> SyncUtils.loginUser(EMAIL, "secret", (ok, result) -> assertTrue(ok)));
		assertEquals("Fall", Global.getObjectValue(Global.objectForSerialRepresentation(uid), SemesterObject.PROP_NAME, -1));
		assertEquals(EMAIL, Global.syncLastEmail(Global.SYNC_EMAIL_USER));
	}

	@Test
	public void firstSyncWithDataOnBothSidesAsksThenLaterSyncsMergeBothSides() {
		startDevice("data", true);
		String fall = Global.serialRepresentationForObject(semester("Fall"));
		createAccount();
		syncNow();
		Global.finalizeGlobal();

		// the other device's unsynced semester: keep the server's data (button 0)
		startDevice("other", true);
		semester("Unsynced");
		// Button 0 keeps the server's data, so "Unsynced" is dropped and the count below is 1.
		mCallbacks.answer = 0;
		awaitSync(() -> SyncUtils.loginUser(EMAIL, "secret", (ok, result) -> assertTrue(ok)));
		assertEquals(1, mCallbacks.alertType);
		assertEquals(1, Global.getDBObjectsCount()[0]);
		String spring = Global.serialRepresentationForObject(semester("Spring"));
		syncNow();
		Global.finalizeGlobal();

		// The first device is still logged in, so starting it begins a sync, and awaitSync waits
		// for that.
		awaitSync(() -> startDevice("data", true));
		semester("Winter");
		syncNow();
		// Fall, Spring and Winter, merged from both devices.
		assertEquals(3, Global.getDBObjectsCount()[0]);
		assertEquals("Fall", Global.getObjectValue(Global.objectForSerialRepresentation(fall), SemesterObject.PROP_NAME, -1));
		assertEquals("Spring", Global.getObjectValue(Global.objectForSerialRepresentation(spring), SemesterObject.PROP_NAME, -1));
	}

	@Test
	public void calendarFeedLinkIsMadeAndRegenerated() {
		startDevice("data", true);
		createAccount();
		Outcome key = new Outcome();
		// false asks for the current key and true for a new one; the link read afterwards must
		// differ.
		Global.syncQueryVcalKey(false, (ok, result) -> key.onSyncOperationComplete(ok, null));
		await(key);
		String link = Global.syncVcalString(true);
		assertTrue(link, link.startsWith("https://127.0.0.1:") && link.contains("?key="));
		Outcome again = new Outcome();
		Global.syncQueryVcalKey(true, (ok, result) -> again.onSyncOperationComplete(ok, null));
		await(again);
		assertFalse(link.equals(Global.syncVcalString(true)));
	}

	@Test
	public void restorePasswordIsSentForKnownAccountsOnly() {
		startDevice("data", true);
		createAccount();
		Outcome known = new Outcome();
		SyncUtils.restorePassword(EMAIL, known);
		await(known);
		assertTrue(known.success);
		Outcome unknown = new Outcome();
		SyncUtils.restorePassword("nobody@example.com", unknown);
		await(unknown);
		assertFalse(unknown.success);
		assertEquals("No account uses this email.", unknown.result.descr);
	}

	@Test
	public void unlockByEmailIsRefused() {
		startDevice("data", false);
		Outcome unlock = new Outcome();
		SyncUtils.unlockFullVersion(EMAIL, unlock);
		await(unlock);
		assertFalse(unlock.success);
		assertEquals("Unlock refused", unlock.result.title);
	}

	@Test
	public void errorStatusIsReportedWithItsAnswer() throws Exception {
		// Port 0 lets the system pick a free port, and getAddress().getPort() reads it back for
		// the URL.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] body = "{\"code\":9}".getBytes(StandardCharsets.UTF_8);
		failing.createContext("/", ex -> {
			ex.sendResponseHeaders(500, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		failing.start();
		int[] status = { 0 };
		StringBuilder data = new StringBuilder();
		Outcome closed = new Outcome();
		// A 500 answer still goes through the delegate: first the status in the header callback,
		// then the body as data, then the close that ends await.
		new UrlConnectionBridge("http://127.0.0.1:" + failing.getAddress().getPort() + "/", "GET", new UrlConnectionBridge.IConnectionDelegate() {
			public void onConnectionGotData(UrlConnectionBridge connection, String d) {
				data.append(d);
			}
			public void onConnectionClosed(UrlConnectionBridge connection) {
				closed.onSyncOperationComplete(true, null);
			}
			public void onConnectionGotHeader(UrlConnectionBridge connection, int statusCode, Map<String, List<String>> fields) {
				status[0] = statusCode;
			}
		}).fetch();
		await(closed);
		failing.stop(0);
		assertEquals(500, status[0]);
		assertEquals("{\"code\":9}", data.toString());
	}

	@Test
	public void deleteAllDataWithTheServerCopyEmptiesItLocalOnlyKeepsIt() {
		startDevice("data", true);
		semester("Fall");
		createAccount();
		syncNow();

		// "Delete local data": the next sync brings the server's copy back
		Global.dbDeleteAllData(false);
		assertEquals(0, Global.getDBObjectsCount()[0]);
		syncNow();
		assertEquals(1, Global.getDBObjectsCount()[0]);

		// "Delete all data", confirmed twice: the deletion syncs up at once
		awaitSync(() -> Global.dbDeleteAllData(true));
		Global.finalizeGlobal();
		startDevice("other", true);
		awaitSync(() -> SyncUtils.loginUser(EMAIL, "secret", (ok, result) -> assertTrue(ok)));
		// The second device logs in and gets an empty database from the server.
		assertEquals(0, Global.getDBObjectsCount()[0]);
	}
}
