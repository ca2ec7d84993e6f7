/*
 * Occurrence container made by Bridge.createCourseItemsContainer; setCourse narrows its native
 * side to one course, and a null course is passed as pointer 0.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;

public class OccurrencesContainer extends ObjectsContainer {

    CourseObject mCourse;

    public OccurrencesContainer() {
        super(Bridge.createCourseItemsContainer());
    }

    public void setCourse(CourseObject course) {
        mCourse = course;
        Global.courseItemsContainerSetCourse(getNativePtr(), (mCourse != null) ? mCourse.ptr() : 0);
    }

}
