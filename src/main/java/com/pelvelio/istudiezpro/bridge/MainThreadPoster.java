/*
 * Posts a core callback id to a Handler created when the class loads, which later calls
 * Global.runCallbackInMainThread with it.
 */
package com.pelvelio.istudiezpro.bridge;

import android.os.Handler;

public class MainThreadPoster {
	static Handler mHandler = new Handler();
	public static void runCallbackInMainThread(final long ptr)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Global.runCallbackInMainThread(ptr);
			}
		});
	}
}
