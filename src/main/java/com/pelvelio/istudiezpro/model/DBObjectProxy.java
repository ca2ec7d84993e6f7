/*
 * Base proxy for database objects held by the native core. It keeps the native pointer through
 * ObjectProxy and routes every property read and write, identity query and lifecycle action to
 * Global using that pointer. Property ids are plain ints grouped in per-entity blocks that start
 * at the _NAMES bases. A proxy can be written out as a string and rebuilt from it through
 * ObjectProxy.
 */
package com.pelvelio.istudiezpro.model;

import android.util.Log;

import com.pelvelio.istudiezpro.binding.KVCObject;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectFinalizedCallback;
import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;

public class DBObjectProxy extends ObjectProxy implements KVCObject {
    /**
     * Base ids of each entity's property block: CourseObject's ids start at COURSE_NAMES = 10100
     * and AssignmentObject's at ASSIGNMENT_NAMES = 10300.
     */
    public static final int SEMESTER_NAMES = 10000;
    public static final int COURSE_NAMES = 10100;
    public static final int OCCURRENCE_NAMES = 10200;
    public static final int ASSIGNMENT_NAMES = 10300;
    public static final int INSTRUCTOR_NAMES = 10400;
    public static final int HOLYDAY_NAMES = 10500;
    public static final int EXAM_NAMES = 10700;
    public static final int GRADING_WEIGHT_NAMES = 10600;
    public static final int GRADING_SCALE_NAMES = 10800;
    public static final int GRADING_COMMON_NAMES = 10900;

    /**
     * While true, each new proxy checks its pointer with the core and logs an error for a dead
     * object; construction still succeeds either way.
     */
    static boolean sDoCheck = true;

    public static DBObjectProxy fromSerialRepresentation(String rep) {
        // Returns null when the rebuilt proxy is not a database object proxy, including when
        // ObjectProxy returns null.
        ObjectProxy proxy = ObjectProxy.fromSerialRepresentation(rep, null);
        if (proxy instanceof DBObjectProxy)
            return (DBObjectProxy)proxy;
        return null;
    }

    public DBObjectProxy(long ptr) {
        super(ptr);
        if (sDoCheck && !Global.isObjectValid(ptr()))
            Log.e("DBObjectProxy", "dead object");
    }

    @Override
    public String serialRepresentation() {
        // The string is the class name, a colon, then NEW for an object without a UID, or
        // otherwise the core's serial form.
        return new StringBuilder().append(getClass().getName()).append(":").append(isNew() ? "NEW" : Global.serialRepresentationForObject(ptr())).toString();
    }

    /// KVCObject
    @Override
    public <T> T getValueNamed(int prop) {
        // Passes -1 as the option; the overload below lets the caller choose it.
        return (T)Global.getObjectValue(ptr(), prop, -1);
    }

    public <T> T getValueNamed(int prop, long option) {
        return (T)Global.getObjectValue(ptr(), prop, option);
    }

    @Override
    public boolean setValueNamed(Object value, int property, boolean delayUntilBatchChangeCompletion) {
        // Returns whatever the core reports for the write.
        return Global.setObjectValue(ptr(), property, value, delayUntilBatchChangeCompletion);
    }

    /**
     * CourseObject overrides this with its display title.
     */
    public String getNameForUI() {return toString();}

    /// UID of the object; new objects have none
    public String getUID() {return Global.getObjectUID(ptr());}

    /// whether is new object , not stored in DB and not connected with it
    public boolean isNew() {return Global.getObjectUID(ptr()) == null; }

    /// whether is connected with DB container
    public boolean isConnected() { return Global.isObjectConnected(ptr()); }

    /// whether connected object is being deleted
    public boolean isDeleted() { return Global.isObjectDeleted(ptr()); }

    /**
     * This is the same check the constructor runs while sDoCheck is set.
     */
    public boolean isValid() { return Global.isObjectValid(ptr());}

    public boolean canCopy() { return Global.canCopyObject(ptr());}

    public String getCopyRepresentation() { return Global.copyObjectRepresentation(ptr());}

    public void deleteObjectWithConfirmation(final ObjectInteractionCallback callback) {
        Global.deleteObjectWithConfirmation(ptr(), callback);
    }

    public void storeChanges(final ObjectFinalizedCallback callback) {
        Global.finalizeObjectChanges(ptr(), callback);
    }

}
