/*
 * Reports the end of an object interaction and whether it was canceled.
 */
package com.pelvelio.istudiezpro.bridge;

public interface ObjectInteractionCallback {
	void onObjectInteractionFinished(boolean bCanceled);
}
