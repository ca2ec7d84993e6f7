/*
 * Callback that reports whether an object deletion finished successfully.
 */
package com.pelvelio.istudiezpro.bridge;

public interface ObjectDeletedCallback {
    void onObjectDeletionFinished(boolean success);
}
