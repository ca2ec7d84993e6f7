/*
 * Four-group marker decorator for day events, with all-day, past, now and next groups.
 * fillHeadersInfo gives each group a color resource and a localized label. setRanges stores each
 * group's first item index into the base class's offset array, which the base reads on its next
 * draw.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;

/**
 * Day Events marker decorator
 */

public class CellMarkerEventsDecorator extends CellMarkerBaseDecorator {
    /**
     * Indices into the header arrays. They must match both the branches in fillHeadersInfo and the
     * order of the offsets, because the base suppresses earlier groups once a later group's start
     * is visible.
     */
    public static final int ALLDAY = 0;
    public static final int PAST = 1;
    public static final int NOW = 2;
    public static final int NEXT = 3;

    public CellMarkerEventsDecorator() {
        super(4);
    }

    @Override
    protected void fillHeadersInfo(@NonNull View base,@NonNull int [] colors,@NonNull String [] texts) {
        Resources resources = base.getContext().getResources();

        for (int i = 0; i < 4; ++i) {
            switch (i) {
                case 0:
                    colors[i] = resources.getColor(R.color.day_events_marker_allday);
                    // Only the all-day label gets a trailing colon.
                    texts[i] = Global.getLocalizedString("STAllDay") + ":";
                    break;
                case 1:
                    colors[i] = resources.getColor(R.color.day_events_marker_past);
                    texts[i] = Global.getLocalizedString("STPassedLabel");
                    break;
                case 2:
                    colors[i] = resources.getColor(R.color.day_events_marker_now);
                    texts[i] = Global.getLocalizedString("STNowLabel");
                    break;
                case 3:
                    colors[i] = resources.getColor(R.color.day_events_marker_next);
                    texts[i] = Global.getLocalizedString("STNextLabel");
                    break;
            }
        }
    }

    /**
     * A negative offset hides its group. The values are written into the shared array in place and
     * take effect on the next redraw; nothing here invalidates the list.
     */
    public void setRanges (int allDayOffset,int pastOffset,int nowOffset,int nextOffset) {
        int [] offsets = getHeaderOffsets();
        offsets[ALLDAY] = allDayOffset;
        offsets[PAST] = pastOffset;
        offsets[NOW] = nowOffset;
        offsets[NEXT] = nextOffset;
    }

    public int [] getRanges() {
        // Returns the live offset array, not a copy, so writing into it changes what the decorator
        // draws.
        return getHeaderOffsets();
    }
}
