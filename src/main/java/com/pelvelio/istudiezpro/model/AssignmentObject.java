/*
 * Wraps a native assignment object: a static factory asks the core to create one and wraps the
 * returned pointer, and each getter reads one property by numeric id through the inherited
 * getValueNamed. The four package-private ids are read only by the getters in this class.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativePool;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;

public class AssignmentObject extends GradingObject {
    public static final int PROP_TITLE = 10300;
    public static final int PROP_DESCRIPTION = 10301;
    public static final int PROP_DUEDATE = 10303;
    public static final int PROP_PRIORITY = 10304;
    public static final int PROP_NTF_DAYS_IDX = 10305;
    public static final int PROP_NTF_SECS = 10306;

    static final int PROP_DISPLAY_TITLE = 10320;
    static final int PROP_COURSE_NAME = 10321;
    static final int PROP_COURSE_COLOR = 10322;
    static final int PROP_UIINFO = 10323;

    public static AssignmentObject createAssignment(CourseObject course, int assignmentType) {
        NativePool pool = new NativePool();
        // A null course is sent to the core as pointer 0. The NativePool is closed only after the
        // proxy exists, so the proxy is built while the pool is still open.
        long ptr = Global.createNewObject(6, course != null ? course.ptr() : 0, assignmentType);
        AssignmentObject assignment = (AssignmentObject)ObjectProxy.proxyForPointer(ptr, AssignmentObject.class);
        pool.close();
        return assignment;
    }

    public AssignmentObject(long ptr) {
        super(ptr);
    }

    public String getDisplayTitle() {return getValueNamed(PROP_DISPLAY_TITLE);}

    public String getDescription() {return getValueNamed(PROP_DESCRIPTION);}

    public String getCourseName() {return getValueNamed(PROP_COURSE_NAME);}

    /**
     * Unboxes the Integer returned by the core, so this property must come back non-null.
     */
    public int getCourseColor() {return (Integer)getValueNamed(PROP_COURSE_COLOR);}

    public AssignmentUIInfo getUIInfo() {return getValueNamed(PROP_UIINFO);}
}
