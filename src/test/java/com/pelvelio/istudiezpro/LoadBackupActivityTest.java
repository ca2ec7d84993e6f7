/*
 * Robolectric tests that open LoadBackupActivity with ACTION_VIEW intents. The cases are a backup
 * from Global.createBackupFile given as a file URI, the same backup given as a content URI, a file
 * of plain text, and an intent with no data. Each test builds the activity with setup() and then
 * checks the shown counts, the MainActivity intent it starts, or the error dialog and the activity
 * finishing. Two tests poll the main looper up to 500 times, 10 ms apart, because their result is
 * not there right after setup.
 */
package com.pelvelio.istudiezpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.SemesterObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/**
 * A backup file opened with the app: its info is shown, and loading it restarts the main screen; a
 * file that is no backup is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadBackupActivityTest {

	@Test
	public void backupFileShowsItsInfo() {
		Application app = RuntimeEnvironment.getApplication();
		// One semester and one course give known counts, so both counters are expected to read 1.
		SemesterObject semester = SemesterObject.createSemester();
		semester.setValueNamed("Fall", SemesterObject.PROP_NAME, true);
		semester.storeChanges(null);
		CourseObject.createCourse(semester).setName("Algebra", false);
		String path = Global.createBackupFile();

		// The backup is read through a file URI, so read permission on external storage is granted
		// first.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
		LoadBackupActivity activity = Robolectric.buildActivity(LoadBackupActivity.class, open).setup().get();

		assertEquals("1", ((TextView) activity.findViewById(R.id.bckp_cnt_semesters)).getText().toString());
		assertEquals("1", ((TextView) activity.findViewById(R.id.bckp_cnt_courses)).getText().toString());
		// The device text is only checked for being non-empty, since its value depends on where
		// the test runs.
		assertTrue(((TextView) activity.findViewById(R.id.bckp_device)).getText().length() > 0);

		activity.findViewById(R.id.bckp_load_button).performClick();
		// Pressing load must start MainActivity with backup_loaded set to true.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("backup_loaded", false));
	}

	@Test
	public void backupFromAMailAttachmentIsCopiedAndShownOnAFreshInstall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Checks that the app has no files directory before the activity runs, as on a first
		// start.
		assertFalse(new File(app.getApplicationInfo().dataDir, "files").exists());
		Uri attachment = Uri.parse("content://mail/attachment/1");
		// The content resolver serves the backup's bytes for this URI, so the activity gets only a
		// stream and no file path.
		shadowOf(app.getContentResolver()).registerInputStream(attachment, new FileInputStream(Global.createBackupFile()));
		LoadBackupActivity activity = Robolectric.buildActivity(LoadBackupActivity.class, new Intent(Intent.ACTION_VIEW, attachment)).setup().get();
		TextView device = activity.findViewById(R.id.bckp_device);
		// Stops as soon as the device text appears or the activity finishes, and otherwise after
		// 500 rounds of 10 ms.
		for (int i = 0; i < 500 && device.getText().length() == 0 && !activity.isFinishing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertFalse(activity.isFinishing());
		assertTrue(device.getText().length() > 0);
	}

	@Test
	public void fileThatIsNoBackupIsRefusedAndTheScreenCloses() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.istd");
		// A file with the backup extension but plain text content must still be refused.
		Files.write(file.toPath(), "not a backup".getBytes());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		LoadBackupActivity activity = Robolectric.buildActivity(LoadBackupActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The title is compared literally, so the test depends on the English string.
		assertEquals("Cannot load the backup", shadowOf(alert).getTitle().toString());
		alert.dismiss();
		ShadowLooper.idleMainLooper();
		// The screen finishes only after the alert is dismissed and the main looper has run.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenStartedWithoutAFileRefusesAndCloses() throws Exception {
		LoadBackupActivity activity = Robolectric.buildActivity(LoadBackupActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		AlertDialog alert = null;
		// Here the alert may only appear after looper work, so it is polled for.
		for (int i = 0; i < 500 && (alert = ShadowAlertDialog.getLatestAlertDialog()) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals("Cannot load the backup", shadowOf(alert).getTitle().toString());
		alert.dismiss();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
