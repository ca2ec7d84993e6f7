/*
 * Java side of a native assignments list: the constructor gets the native container from Bridge,
 * and the setters push a course or a filter/grouping pair to it through its native pointer.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;

public class AssignmentsContainer extends ObjectsContainer {
    /**
     * Values for setFilterAndGrouping's first argument; the GROUPING_ values below go in its
     * second argument, and the two are sent to the core in a single call.
     */
    public static final int FILTER_CURRENT = 0;
    public static final int FILTER_COMPLETED = 1;
    public static final int FILTER_ALL = 2;

    public static final int GROUPING_DUEDATE = 0;
    public static final int GROUPING_COURSE = 1;
    public static final int GROUPING_PRIORITY = 2;
    public static final int GROUPING_COMPLETIONDATE = 3;
    public static final int GROUPING_COMPLETION = 4;

    public AssignmentsContainer() {
        super(Bridge.createAssignmentsContainer());
    }

    public void setCourse(CourseObject course) {
        // A null course is sent as pointer 0.
        Global.assignmentsContainerSetCourse(getNativePtr(), course != null ? course.ptr() : 0);
    }

    public void setFilterAndGrouping(int filter, int grouping) {
        Global.assignmentsContainerSetFilterAndGrouping(getNativePtr(), filter, grouping);
    }
}
