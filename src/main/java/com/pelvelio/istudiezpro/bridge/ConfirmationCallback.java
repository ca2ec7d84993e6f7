/*
 * Reports an operation's outcome; setSettingInt passes true after storing the value.
 */
package com.pelvelio.istudiezpro.bridge;

public interface ConfirmationCallback {
	public void onOpertionConfirmedCB(boolean ret);
}
