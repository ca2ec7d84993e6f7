/*
 * Runs the app inside Robolectric from main: JUnitCore runs the nested Device class, which starts
 * a SyncServer, points the app's sync-server setting at it and builds MainActivity. After the main
 * looper is idled, the decor view is drawn into a bitmap. A showing dialog is drawn centred over a
 * dimmed copy of the screen. Visible texts of the screen and of the dialog are printed, the PNG is
 * written, then the activity is torn down and the server stopped. The process exit code is 0 only
 * when the run succeeded.
 */
package com.pelvelio.istudiezpro;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.stubs.SyncServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as a device would (App, then MainActivity through its
 * lifecycle), saves a PNG of the screen and prints the texts on it. Not a test.
 */
public class Start {
	static final String SHOT = "target/screen.png";

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp")
	public static class Device {
		@Test
		public void run() throws Exception {
			// App.onCreate has run; the app's server setting (401) points at the stand-in server
			SyncServer server = SyncServer.start(0);
			Global.setSettingString(server.getBaseUrl(), 401);
			System.out.println("Sync server stand-in at " + server.getBaseUrl());
			// setup() drives the activity from creation to resumed, and visible() attaches its
			// window so the decor view gets a real size.
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
			MainActivity activity = controller.get();
			// Runs main-thread work posted during startup, so layouts and any dialog exist before
			// drawing.
			ShadowLooper.idleMainLooper();
			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's size, so the view must have been laid out;
			// createBitmap throws on a zero width or height.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			screen.draw(canvas);
			System.out.println("Texts on screen:");
			printTexts(screen);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View dialogView = dialog.getWindow().getDecorView();
				// Half-transparent black over the screen, then the dialog's decor shifted to the
				// centre.
				canvas.drawARGB(0x80, 0, 0, 0);
				canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
				dialogView.draw(canvas);
				System.out.println("Texts in the dialog:");
				printTexts(dialogView);
			}
			// The path is relative to the working directory; try-with-resources closes the stream
			// even if compress throws.
			try (FileOutputStream out = new FileOutputStream(SHOT)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + new File(SHOT).getAbsolutePath());
			// Lifecycle teardown runs before the server is stopped.
			controller.pause().stop().destroy();
			server.stop();
		}

		static void printTexts(View view) {
			// Hidden views and views with no on-screen area are skipped together with their whole
			// subtree.
			if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println("  " + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					printTexts(((ViewGroup) view).getChildAt(i));
		}
	}

	public static void main(String[] args) {
		// Robolectric is told to instrument the Android classes itself instead of using its
		// preinstrumented jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Device.class);
		// Failures only print their stack traces; the exit code carries the outcome.
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
