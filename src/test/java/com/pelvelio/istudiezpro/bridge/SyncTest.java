package com.pelvelio.istudiezpro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingTestHook;
import com.pelvelio.istudiezpro.stubs.SyncServer;
import com.pelvelio.istudiezpro.utils.InAppPurchaseUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync and purchase as the screens call them, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	static final String EMAIL = "student@example.com";
	static final int SEMESTER_NAME = 10000;

	/** Records the sync screens asked for and answers alerts with a set button. */
	static class Callbacks extends SysCallbacks {
		int syncUI;
		int answer;
		String alertMessage;

		@Override
		public void showSyncUI(int action) {
			syncUI = action;
		}

		@Override
		public void displayAlert(String title, String message, String[] buttonTitles, long callback, long context, int alertType) {
			alertMessage = message;
			Global.onAlertButtonClicked(answer, callback, context);
		}
	}

	/** What a SyncOperationCallback heard. */
	static class Outcome implements SyncUtils.SyncOperationCallback {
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
		Global.setSettingString(mServer.getBaseUrl(), 401);
		BillingTestHook.setPaid("test_full.version.with.sync", paid);
		InAppPurchaseUtils.onMainActivityResume(null);
		SyncUtils.onStarted();
	}

	/** Runs the main looper until the HTTP answers have come back. */
	static void await(Outcome outcome) {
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

	@Before
	public void setUp() throws Exception {
		mServer = SyncServer.start(0);
	}

	@After
	public void tearDown() {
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
		assertEquals(SyncUtils.STATUS_OFF, SyncUtils.getStatus());
	}

	@Test
	public void dataSyncedUpIsSyncedBackOnAnotherDevice() {
		startDevice("data", true);
		long semester = Global.createNewObject(Global.OBJECT_TYPE_SEMESTER, 0, 0);
		Global.setObjectValue(semester, SEMESTER_NAME, "Fall", false);
		String uid = Global.serialRepresentationForObject(semester);
		Outcome created = new Outcome();
		SyncUtils.createAccount(EMAIL, "secret", created);
		await(created);
		assertTrue(created.success);
		assertEquals(SyncUtils.STATUS_OK, SyncUtils.getStatus());
		Outcome synced = new Outcome();
		SyncUtils.performSync(true, (ok, result) -> synced.onSyncOperationComplete(ok, null));
		await(synced);
		assertTrue(synced.success);

		Global.finalizeGlobal();
		startDevice("other", true);
		assertEquals(0, Global.getDBObjectsCount()[0]);
		Outcome pulled = new Outcome();
		SyncUtils.SyncStatChangedCallback listener = new SyncUtils.SyncStatChangedCallback() {
			public void onSyncStarted() {}
			public void onSyncFinished() {
				pulled.onSyncOperationComplete(true, null);
			}
			public void onSyncStatusChanged(int status) {}
		};
		SyncUtils.addListener(listener);
		// logging in starts the first sync
		SyncUtils.loginUser(EMAIL, "secret", (ok, result) -> assertTrue(ok));
		await(pulled);
		SyncUtils.removeListener(listener);
		assertEquals("Fall", Global.getObjectValue(Global.objectForSerialRepresentation(uid), SEMESTER_NAME, -1));
		assertEquals(EMAIL, Global.syncLastEmail(Global.SYNC_EMAIL_USER));
	}

	@Test
	public void restorePasswordIsSentForKnownAccountsOnly() {
		startDevice("data", true);
		Outcome created = new Outcome();
		SyncUtils.createAccount(EMAIL, "secret", created);
		await(created);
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
}
