/*
 * Supplies four colored assignment headers for a list and, before each draw, works out the item
 * offset where each header's group begins. Slots 0 to 3 are completed, overdue, today and
 * next-days, with colors and localized titles filled through fillHeadersInfo. onDrawStarted
 * refreshes the offsets and the next-days title from the list's current data source, which is
 * either a day assignments container or a proxy wrapping one.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.model.DayAssignmentsContainer;
import com.pelvelio.istudiezpro.model.RecyclerViewDataSourceProxy;

public class CellMarkersAssDecorator extends CellMarkerBaseDecorator {

    public CellMarkersAssDecorator() {
        // Four header slots, one per case in fillHeadersInfo.
        super(4);
    }

    @Override
    protected void fillHeadersInfo(View parent, int[] colors, String[] texts) {
        Resources res = parent.getContext().getResources();
        for (int i=0; i<4; i++) {
            switch (i) {
                case 0:
                    colors[i] = res.getColor(R.color.day_ass_marker_completed);
                    texts[i] = Global.getLocalizedString("Complete");
                    break;
                case 1:
                    colors[i] = res.getColor(R.color.day_ass_marker_over);
                    texts[i] = Global.getLocalizedString("Overdue");
                    break;
                case 2:
                    colors[i] = res.getColor(R.color.day_ass_marker_today);
                    texts[i] = Global.getLocalizedString("Today");
                    break;
                case 3:
                    colors[i] = res.getColor(R.color.day_ass_marker_next);
                    // onDrawStarted overwrites slot 3 with the settings text whenever it finds a
                    // container.
                    texts[i] = Global.getLocalizedString("STNextXDaysLabel", 10);
                    break;
            }
        }
    }

    @Override
    protected void onDrawStarted() {
        RecyclerView rv = getParent();
        if (rv == null)
            return;
        RecyclerViewAdapter adapter = (RecyclerViewAdapter) rv.getAdapter();
        RecyclerViewAdapter.DataSource ds = adapter.getDataSource();
        DayAssignmentsContainer container = null;
        RecyclerViewDataSourceProxy proxy = null;
        // Unwrapping the proxy keeps group counts native, while the proxy still tells which group
        // is hidden.
        if (ds instanceof DayAssignmentsContainer)
            container = (DayAssignmentsContainer) ds;
        else if (ds instanceof RecyclerViewDataSourceProxy) {
            proxy = (RecyclerViewDataSourceProxy)ds;
            container = (DayAssignmentsContainer) proxy.getDataSource();
        }
        if (container != null) {
            int cnt = container.getGroupsCount();
            int off = 0;

            // init bounds
            int[] arr = getHeaderOffsets();
            // Slots reset to -1 so a type with no shown group gets no header offset.
            for (int i=0; i<arr.length; i++)
                arr[i] = -1;

            for (int i=0; i<cnt; i++) {
                // Skipping the hidden group without adding its size keeps the offsets in line with
                // the proxy's shown indices.
                if (proxy != null && proxy.isGroupHidden(i))
                    continue; // skip hidden group
                int type = container.getGroupType(i);
                // Offsets are running item totals: shown groups of types 0 and 2 with 3 and 5
                // items give offsets 0 and 3, leaving slots 1 and 3 at -1; a later group of the
                // same type overwrites the earlier offset.
                arr[type] = off;
                off += container.getGroupObjectsCount(i);
            }

            // update Next X Days title
            String[] titles = getHeaderTitles();
            titles[3] = App.getSettings().assignmentsNextHeaderString();
        }
    }
}
