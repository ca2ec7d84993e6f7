/*
 * Grid layout manager that recomputes its span count from a fixed column width at the start of
 * each layout pass, whenever the laid-out extent has changed. The span count is set before the
 * grid lays out its children.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid layout manager that updates the span count based on a column width
 */
public class AutoSpanGridLayoutManager extends GridLayoutManager {
    private int mColumnWidth;
    private boolean mColumnWidthChanged;
    private int mPrevSize;

    public AutoSpanGridLayoutManager(Context ctx,int columnWidth) {
        super(ctx, 1);
        this.mColumnWidth = columnWidth;
        this.mColumnWidthChanged = true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getOrientation() == VERTICAL ? getWidth() : getHeight();
        // Recomputes only on the first layout or when the extent differs from the last one seen. A
        // column width of zero or less leaves the span count as it is, which is 1 from the
        // constructor.
        if ((mColumnWidthChanged || mPrevSize != width) && mColumnWidth > 0) {
            mPrevSize = width;
            int totalSpace;
            if (getOrientation() == VERTICAL) {
                totalSpace = width - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = width - getPaddingTop() - getPaddingBottom();
            }
            // Integer division rounds down: 1000 px of usable space with 300 px columns gives 3
            // spans, and anything narrower than one column still gives 1.
            int spanCount = Math.max(1, totalSpace / mColumnWidth);
            setSpanCount(spanCount);
            mColumnWidthChanged = false;
        }
        super.onLayoutChildren(recycler, state);
    }
}
