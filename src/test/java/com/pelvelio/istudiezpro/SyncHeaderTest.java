package com.pelvelio.istudiezpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingTestHook;
import com.pelvelio.istudiezpro.bridge.Global;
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
import org.robolectric.shadows.ShadowLooper;

/** The drawer header of a signed-in device: the account shown, a tap syncs now. */
@RunWith(RobolectricTestRunner.class)
public class SyncHeaderTest {
	SyncServer mServer;
	ActivityController<MainActivity> mController;

	/** Runs the main looper until done[0] is set by the HTTP answers. */
	static void await(boolean[] done) throws InterruptedException {
		for (int i = 0; i < 500 && !done[0]; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("no answer", done[0]);
	}

	@Before
	public void setUp() throws Exception {
		mServer = SyncServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("navigation_drawer_learned", true).commit();
		Global.setSettingString(mServer.getBaseUrl(), 401);
		BillingTestHook.setPaid("test_full.version.with.sync", true);
		InAppPurchaseUtils.onMainActivityResume(null);
	}

	@After
	public void tearDown() {
		if (mController != null)
			mController.pause().stop().destroy();
		SyncUtils.disableSync();
		mServer.stop();
	}

	@Test
	public void headerShowsTheAccountAndATapSyncs() throws Exception {
		final boolean[] created = { false };
		SyncUtils.createAccount("student@example.com", "secret", (ok, result) -> created[0] = ok);
		await(created);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		View area = mController.get().findViewById(R.id.area_sync);
		assertEquals(View.VISIBLE, area.getVisibility());
		assertEquals("student@example.com", ((TextView) mController.get().findViewById(R.id.label_sync_stat)).getText().toString());

		final boolean[] synced = { false };
		SyncUtils.SyncStatChangedCallback listener = new SyncUtils.SyncStatChangedCallback() {
			public void onSyncStarted() {}
			public void onSyncFinished() { synced[0] = true; }
			public void onSyncStatusChanged(int status) {}
		};
		SyncUtils.addListener(listener);
		area.performClick();
		await(synced);
		SyncUtils.removeListener(listener);
		assertEquals(SyncUtils.STATUS_OK, SyncUtils.getStatus());
	}
}
