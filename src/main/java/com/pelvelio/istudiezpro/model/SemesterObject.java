/*
 * Proxy for a semester held by the native core. Each getter reads one numbered property through
 * getValueNamed and casts it to the expected type. createSemester opens a NativePool, wraps the
 * pointer from Global.createNewObject as a SemesterObject, and then closes the pool.
 * getTimePosition unboxes its value as an int.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativePool;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;

public class SemesterObject extends DBObjectProxy {
    public static final int PROP_NAME = 10000;
    public static final int PROP_START = 10001;
    public static final int PROP_END = 10002;
    static final int PROP_DISPLAY_NAME = 10020;
    static final int PROP_DESCRIPTION = 10021;
    static final int PROP_GPA = 10022;
    static final int PROP_TIME_POSITION = 10023;

    public static SemesterObject createSemester() {
        NativePool pool = new NativePool();
        SemesterObject semester = (SemesterObject)ObjectProxy.proxyForPointer(
                Global.createNewObject(1, 0, 0), SemesterObject.class);
        pool.close();
        return semester;
    }

    public SemesterObject(long ptr) {
        super(ptr);
    }

    public String getDisplayName() {return (String)getValueNamed(PROP_DISPLAY_NAME);}

    public String getDescription() {return (String)getValueNamed(PROP_DESCRIPTION);}

    /**
     * Null when no GPA is shown.
     */
    public String getFormattedGPA() {return (String)getValueNamed(PROP_GPA);}

    /**
     * 1 current, 2 past, 3 future.
     */
    public int getTimePosition() {return (Integer)getValueNamed(PROP_TIME_POSITION);}

    /**
     * The UI shows the display-name property here, not the PROP_NAME value.
     */
    @Override
    public String getNameForUI() {
        return getDisplayName();
    }
}
