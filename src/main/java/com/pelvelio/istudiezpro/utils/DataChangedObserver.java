/*
 * Callback run when data changes, given the sender object.
 */
package com.pelvelio.istudiezpro.utils;

public interface DataChangedObserver
    {

    public void onDataChanged(Object sender);

    }
