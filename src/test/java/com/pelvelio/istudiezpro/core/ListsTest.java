package com.pelvelio.istudiezpro.core;

import com.pelvelio.istudiezpro.bridge.NativeEventCallback;

/**
 * Helpers for the core's tests; the lists themselves are tested through the model containers
 * (bridge/ListsProxiesTest).
 */
public class ListsTest {
	/** Counts the events it receives. */
	static class Counter implements NativeEventCallback {
		int fired;

		public void onNativeEventFired(int evt) {
			fired++;
		}

		public String getListenerUUID() {
			return "counter";
		}
	}
}
