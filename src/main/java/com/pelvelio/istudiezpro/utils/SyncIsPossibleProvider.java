package com.pelvelio.istudiezpro.utils;

/**
 * An activity that lets sync run while it is on top (SyncUtils.syncIsBlockedByUI).
 */
public interface SyncIsPossibleProvider
{
	boolean isSyncPossible();
}
