/*
 * Native-backed list of assignments for a day, split into groups whose types and headers come from
 * the core. The Java side caches the current day, so getTDay needs no native call.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;

public class DayAssignmentsContainer extends ObjectsContainer {
    public static final int GROUP_COMPLETED = 0;
    public static final int GROUP_OVERDUE = 1;
    public static final int GROUP_TODAY = 2;
    public static final int GROUP_NEXT = 3;

    public DayAssignmentsContainer() {super(Bridge.createDayAssignmentsContainer());}

    public int getTDay() {return mDay;}
    public void setTDay(int day) {
        mDay = day;
        Global.assignmentsDayContainerSetTDay(getNativePtr(), day);
    }

    public int setUseCurrentDays() {
        // The core picks the day and returns it; the value is cached and then returned.
        mDay = Global.assignmentsDayContainerSetUseCurrentDays(getNativePtr());
        return mDay;
    }

    public int getGroupType(int group) {
        return Global.assignmentsDayContainerGetGroupType(getNativePtr(), group);
    }

    public String getHeaderText(int group) {
        return Global.assignmentsDayContainerGetHeaderText(getNativePtr(), group);
    }

    private int mDay;
}
