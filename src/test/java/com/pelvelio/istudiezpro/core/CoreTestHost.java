package com.pelvelio.istudiezpro.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pelvelio.istudiezpro.bridge.ResourceLoader;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the core as initGlobal does, with the app's ResourceLoader; alerts are answered with
 * the button index the test sets.
 */
public class CoreTestHost implements Core.Host {
	final ResourceLoader mLoader;
	public int answer = 0;
	public String lastAlertTitle;

	CoreTestHost(ResourceLoader loader) {
		mLoader = loader;
	}

	public static CoreTestHost start() {
		Application app = RuntimeEnvironment.getApplication();
		CoreTestHost host = new CoreTestHost(new ResourceLoader(app.getResources(), app.getPackageName()));
		Core.init(app.getDir("data", 0).getPath(), host, 2, null, "en", "US", "", null);
		return host;
	}

	/** Closes the core and opens it again on the same database. */
	public void reopen() {
		Core.finish();
		Application app = RuntimeEnvironment.getApplication();
		Core.init(app.getDir("data", 0).getPath(), this, 2, null, "en", "US", "", null);
	}

	public byte[] loadResource(String name) {
		return mLoader.loadResource(name);
	}

	public void displayAlert(String title, String message, String[] buttons, long callback, long context, int alertType) {
		lastAlertTitle = title;
		Alerts.answer(answer, callback, context);
	}

	public void postToMain(final long id) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Core.runPosted(id);
			}
		});
	}
}
