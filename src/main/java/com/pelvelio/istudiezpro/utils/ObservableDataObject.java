package com.pelvelio.istudiezpro.utils;

/**
 * A data object that tells registered observers about its changes.
 */
public interface ObservableDataObject
    {

    public void registerDataSetObserver(DataChangedObserver observer);

    public void unregisterDataSetObserver(DataChangedObserver observer);

    }
