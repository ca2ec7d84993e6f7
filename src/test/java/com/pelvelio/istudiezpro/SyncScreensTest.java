/*
 * Runs the main activity against a SyncServer stub started for each test, with the app's setting
 * pointed at the stub's base URL and the sync purchase marked paid before any activity is built.
 * The sync helpers poll the main looper in 10 ms steps until a callback sets a one-element flag,
 * so each helper returns only after the server's answer has arrived. Tests cover the drawer header
 * for a signed-in device, the source question on signing in with data on both sides, and the
 * unlock dialog. tearDown destroys any activity, then stops sync and the server.
 */
package com.pelvelio.istudiezpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingTestHook;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.SysCallbacks;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.stubs.SyncServer;
import com.pelvelio.istudiezpro.utils.InAppPurchaseUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sync as the main screen shows it: the drawer header of a signed-in device, the source question. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest {
	SyncServer mServer;
	ActivityController<MainActivity> mController;

	/** Runs the main looper until done[0] is set by the HTTP answers. */
	static void await(boolean[] done) throws InterruptedException {
		// Up to 500 rounds of idle plus a 10 ms sleep, about five seconds. The flag is a
		// one-element array so the callbacks can set it from inside a lambda.
		for (int i = 0; i < 500 && !done[0]; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("no answer", done[0]);
	}

	/** Runs action, which starts a sync; it has finished on return. */
	static void awaitSync(Runnable action) throws InterruptedException {
		final boolean[] synced = { false };
		SyncUtils.SyncStatChangedCallback listener = new SyncUtils.SyncStatChangedCallback() {
			public void onSyncStarted() {}
			public void onSyncFinished() { synced[0] = true; }
			public void onSyncStatusChanged(int status) {}
		};
		// The listener is added before action runs, so a sync that ends quickly still sets the
		// flag.
		SyncUtils.addListener(listener);
		action.run();
		await(synced);
		SyncUtils.removeListener(listener);
	}

	static void createAccount() throws InterruptedException {
		final boolean[] created = { false };
		// A failed create leaves the flag false, and await then fails with "no answer".
		SyncUtils.createAccount("student@example.com", "secret", (ok, result) -> created[0] = ok);
		await(created);
	}

	@Before
	public void setUp() throws Exception {
		mServer = SyncServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("navigation_drawer_learned", true).commit();
		// Points the app at the stub server's base URL.
		Global.setSettingString(mServer.getBaseUrl(), 401);
		BillingTestHook.setPaid("test_full.version.with.sync", true);
		// Lets the purchase utilities read the paid state now, as the main activity's resume
		// would.
		InAppPurchaseUtils.onMainActivityResume(null);
	}

	@After
	public void tearDown() {
		if (mController != null)
			mController.pause().stop().destroy();
		// Sync is disabled before the server stops, and the server state does not carry over into
		// the next test.
		SyncUtils.disableSync();
		mServer.stop();
	}

	@Test
	public void headerShowsTheAccountAndATapSyncs() throws Exception {
		createAccount();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		View area = mController.get().findViewById(R.id.area_sync);
		// For a signed-in device the drawer header shows the sync area, labelled with the
		// account's email.
		assertEquals(View.VISIBLE, area.getVisibility());
		assertEquals("student@example.com", ((TextView) mController.get().findViewById(R.id.label_sync_stat)).getText().toString());

		awaitSync(area::performClick);
		assertEquals(SyncUtils.STATUS_OK, SyncUtils.getStatus());
	}

	/** Signs in again with data on both sides; answer closes the source question, the sync has finished on return. */
	void loginWithDataOnBothSides(java.util.function.Consumer<AlertDialog> answer) throws Exception {
		// Fall is synced to the server, then sync is disabled and Unsynced is added on the device
		// only. Signing in again thus finds data on both sides and raises the source question.
		SemesterObject.createSemester().setValueNamed("Fall", SemesterObject.PROP_NAME, false);
		createAccount();
		awaitSync(() -> SyncUtils.trySync(true));
		SyncUtils.disableSync();
		SemesterObject.createSemester().setValueNamed("Unsynced", SemesterObject.PROP_NAME, false);
		mController = Robolectric.buildActivity(MainActivity.class).setup();

		awaitSync(() -> {
			SyncUtils.loginUser("student@example.com", "secret", (ok, result) -> {});
			// The wait sits inside the awaited action, so awaitSync returns only after the answer
			// has let the sync finish; the Runnable cannot throw, hence the wrapping.
			try {
				for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
					ShadowLooper.idleMainLooper();
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			answer.accept((AlertDialog) ShadowDialog.getLatestDialog());
		});
	}

	@Test
	public void loginWithDataOnBothSidesAsksAndKeepsTheServersData() throws Exception {
		loginWithDataOnBothSides(source -> {
			source.findViewById(R.id.sync_source_server).performClick();
			source.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
		// Keeping the server's data leaves one semester, Fall.
		assertEquals(1, Global.getDBObjectsCount()[0]);
	}

	@Test
	public void backOnTheSourceQuestionEndsTheSyncAndKeepsTheDevicesData() throws Exception {
		loginWithDataOnBothSides(AlertDialog::onBackPressed);
		// Backing out keeps the device's data, so both Fall and Unsynced remain.
		assertEquals(2, Global.getDBObjectsCount()[0]);
	}

	@Test
	public void unlockByEmailAsTheModelAsksForItIsRefusedAndTheDialogStays() throws Exception {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		new SysCallbacks().showSyncUI(11); // as the native side asks for the unlock screen
		ShadowLooper.idleMainLooper();
		AlertDialog unlock = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) unlock.findViewById(R.id.field_email)).setText("student@example.com");
		unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to about five seconds for the refusal toast; the dialog must still be showing
		// afterwards.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals("The email could not be sent.", ShadowToast.getTextOfLatestToast());
		assertTrue(unlock.isShowing());
	}
}
