/*
 * Passes database objects between screens as strings inside Intents and Bundles, under a single
 * key. The string comes from a shared static DBObjectRepsHolder, and the same holder turns it back
 * into an object, so both sides of a hand-off use one instance.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.utils.DBObjectRepsHolder;

public class DBObjectUIPresenter {
    private static final String ARG_PARAM_OBJECT_REP = "edited_object_rep";

    /**
     * Static, so encoding and decoding anywhere in the process go through this one holder.
     */
    static DBObjectRepsHolder sRepsHolder = new DBObjectRepsHolder();

    public static void putObjectToIntent(ObjectProxy proxy, Intent i) {
        // A null object leaves the intent without extras for this key, and readers then get null.
        if (proxy == null)
            return;

        Bundle bundle = new Bundle();
        putObjectToBundle(proxy, bundle);
        i.putExtras(bundle);
    }

    public static void putObjectToBundle(ObjectProxy proxy, Bundle b) {
        if (proxy == null)
            return;

        String objectRep = sRepsHolder.getObjectRepresentation(proxy);
        b.putString(ARG_PARAM_OBJECT_REP, objectRep);
    }

    public static ObjectProxy getObjectFromIntent(Intent intent) {
        if (intent == null)
            return null;

        return getObjectFromBundle(intent.getExtras());
    }

    /**
     * Returns null for a null bundle or a missing key instead of failing.
     */
    public static ObjectProxy getObjectFromBundle(Bundle b) {
        String objectRep = b != null ? b.getString(ARG_PARAM_OBJECT_REP) : null;

        return objectRep != null ? sRepsHolder.restoreObjectFromRep(objectRep) : null;
    }

    public interface DBObjectEditor {
        void editDBObject(DBObjectProxy item);
    }
}
