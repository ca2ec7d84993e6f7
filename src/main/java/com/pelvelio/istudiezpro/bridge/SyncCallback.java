/*
 * Receives a sync outcome: a success flag plus a result object.
 */
package com.pelvelio.istudiezpro.bridge;

public interface SyncCallback {
	void onSyncCompleted(boolean ok, Object result);
}
