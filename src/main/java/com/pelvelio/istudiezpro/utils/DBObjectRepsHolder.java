/*
 * Converts proxy objects to serial strings and back, keeping new database objects by class so that
 * restoring a string can reconnect to them. The map holds one object per class, so a later new
 * object of the same class replaces the earlier one, and cleanup empties it.
 */
package com.pelvelio.istudiezpro.utils;

import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.DBObjectProxy;

import java.util.HashMap;

public class DBObjectRepsHolder
    {


    HashMap<Class, ObjectProxy> mNewObjects = new HashMap<Class, ObjectProxy>();


    public String getObjectRepresentation(ObjectProxy obj)
        {
        if (obj == null)
            return null;
        if (obj instanceof DBObjectProxy && ((DBObjectProxy)obj).isNew())
            mNewObjects.put(obj.getClass(), obj);
        return obj.serialRepresentation();
        }


    public ObjectProxy restoreObjectFromRep(String rep)
        {
        if (rep == null)
            return null;
        return ObjectProxy.fromSerialRepresentation(rep, mNewObjects);
        }


    public void cleanup()
        {
        mNewObjects.clear();
        }

    }
