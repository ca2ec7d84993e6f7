package com.pelvelio.istudiezpro.utils;

/**
 * Implemented by screens that do not block a sync while they are on top.
 */
public interface SyncIsPossibleProvider
    {

    public boolean isSyncPossible();

    }
