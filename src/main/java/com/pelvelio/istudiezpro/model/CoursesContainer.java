/*
 * Native-backed courses list; setSemester passes the semester's pointer to the native container,
 * or 0 when the semester is null.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;

public class CoursesContainer extends ObjectsContainer {
    public CoursesContainer() {
        super(Bridge.createCoursesContainer());
    }

    public void setSemester(SemesterObject semester) {
        Global.coursesContainerSetSemester(getNativePtr(), semester != null ? semester.ptr() : 0);
    }
}
