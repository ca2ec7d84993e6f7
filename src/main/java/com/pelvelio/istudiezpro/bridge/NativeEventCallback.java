/*
 * Listener passed to Global's add*Listener methods; onNativeEventFired receives an int event code.
 */
package com.pelvelio.istudiezpro.bridge;

public interface NativeEventCallback {
	public void	   onNativeEventFired(int evt);
	public String getListenerUUID();
}
