/*
 * Native-backed list of a course's grading scales; setCourse hands the course's pointer to the
 * native container, or 0 when the course is null.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;

public class CourseGradingScalesContainer extends ObjectsContainer {
    public CourseGradingScalesContainer() {
        super(Bridge.createCourseGradingScalesContainer());
    }

    public void setCourse(CourseObject course) {
        Global.courseGradingScalesContainerSetCourse(getNativePtr(), course != null ? course.ptr() : 0);
    }
}
