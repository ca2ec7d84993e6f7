/*
 * Native day-events list exposed as grouped data. The core reports four ranges, and each range
 * that is present becomes one group in order, with its own item count and a localized header. The
 * constructor registers a ranges listener that invalidate removes.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;

public class DayEventsContainer extends EventsContainer implements RecyclerViewAdapter.GrouppedDataSource {
    public DayEventsContainer () {
        super(Bridge.createDayEventsContainer());
        // The ranges listener is added only when a native container exists, matching the null
        // check in invalidate.
        if (mContainerProxy != null)
            Global.dayEventsContainerAddRangesListener(mContainerProxy.ptr(), this, 1);
    }

    @Override
    public void invalidate() {
        if (mContainerProxy != null) {
            // Unregistered before the base class invalidates the container.
            Global.dayEventsContainerRemoveRangesListener(mContainerProxy.ptr(), this);
        }
        super.invalidate();
    }

    public void setTDay(int day) {
        // Uses mContainerProxy without a null check, so the native container must exist.
        Global.dayEventsContainerSetTDay(mContainerProxy.ptr(), day);
    }

    /**
     * Four pairs: a negative first value marks a range as absent, and the second value is its item
     * count. For example, {-1,0, 0,3, 3,1, 4,2} yields three groups.
     */
    public int[] getRanges() {return Global.dayEventsContainerGetRanges(mContainerProxy.ptr());}

    @Override
    public int getGroupsCount(Object parent) {
        int[] ranges = getRanges();
        int count = 0;
        if (ranges[0] >= 0)
            ++count;
        if (ranges[2] >= 0)
            ++count;
        if (ranges[4] >= 0)
            ++count;
        if (ranges[6] >= 0)
            ++count;
        return count;
    }

    int _rangeIndexFromGroupIndex(int group) {
        return _rangeIndexFromGroupIndex(group, getRanges());
    }

    /**
     * Counts group down across present ranges only. With {-1,0, 0,3, 3,1, 4,2}, group 1 skips
     * absent range 0, uses up range 1 and returns 2. A group past the last present range gives -1.
     */
    int _rangeIndexFromGroupIndex(int group, int[] ranges) {
        int rangeIdx = 0;
        while (rangeIdx < 4) {
            if (ranges[2 * rangeIdx] >= 0) { // range is presented
                if (group <= 0) // range found
                    return rangeIdx;
                --group;
            }
            ++rangeIdx;
        }
        return -1;
    }

    @Override
    public int getGroupItemsCount(Object parent, int group) {
        int[] r = getRanges();
        int rangeIdx = _rangeIndexFromGroupIndex(group, r);
        // An unmatched group reports 0 items; for range 2 in the example above, the count is r[5]
        // = 1.
        return rangeIdx >= 0 ? r[rangeIdx * 2 + 1] : 0;
    }

    public String getHeaderText(int group) {
        // Range order fixes the headers as all-day, passed, now and next; an unmatched group gets
        // an empty string.
        switch (_rangeIndexFromGroupIndex(group)) {
            case 0: return Global.getLocalizedString("STAllDay");
            case 1: return Global.getLocalizedString("STPassedLabel");
            case 2: return Global.getLocalizedString("STNowLabel");
            case 3: return Global.getLocalizedString("STNextLabel");
        }
        return "";
    }
}
