/*
 * Item decoration that draws arrow-shaped colored labels at the left edge of a RecyclerView, one
 * for each header group, placed beside the first visible item of that group. Subclasses supply
 * colors and texts through fillHeadersInfo, which is called once on the first draw. They also
 * supply each group's starting item index through the array returned by getHeaderOffsets. On each
 * onDrawOver the visible children are walked in order, and tryDrawMarkerForChild uses per-group
 * flags so that each marker is drawn at most once per pass.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;

/**
 * Decorator for cells that draws marker labels while overlaying current visible cells
 * Derived classes need only to prepare the header information that should be kept in
 * the order of processing
 */

public abstract class CellMarkerBaseDecorator extends RecyclerView.ItemDecoration {
    /**
     * Default size, which loadParams replaces with dimension resources on the first draw.
     */
    protected float mMarkerWidth = 100;
    protected float mMarkerHeight = 20;
    private boolean mIsActive = true;
    private Paint mMarkerPaint;
    private Paint mTextPaint;
    private Path mMarkerPath;
    private boolean mWasLoaded = false;
    /**
     * Set only while onDrawOver runs, so subclasses can reach the list through getParent; it is
     * null at all other times.
     */
    RecyclerView mParent;

    int mHeadersCount = 0;
    int [] mColors = null;
    String [] mTexts = null;
    /**
     * Per-pass flags; a flag is true once its group's marker has been drawn or must not be drawn.
     */
    boolean [] mMarkerWasDrawnFlags = null;
    /**
     * Starting item index of each group; a negative value means the group is absent.
     */
    int [] mHeaderOffsets = null;

    protected CellMarkerBaseDecorator(int headersCount) {
        mHeadersCount = headersCount;
        mColors = new int[headersCount];
        mTexts = new String[headersCount];
        mMarkerWasDrawnFlags = new boolean[headersCount];
        mHeaderOffsets = new int[headersCount];
    }

    private void loadParamsIfNeeded(@NonNull View base) {
        if (mWasLoaded)
            return;

        // The flag is set before loading, so the sizes, path, paint and header texts are built
        // only once per decorator instance.
        mWasLoaded = true;
        loadParams(base);
    }

    protected void loadParams(@NonNull View base) {
        Context ctx = base.getContext();
        Resources resources = ctx.getResources();

        mMarkerWidth = resources.getDimension(R.dimen.day_events_marker_width);
        mMarkerHeight = resources.getDimension(R.dimen.day_events_marker_height);

        fillHeadersInfo(base,mColors,mTexts);

        int len = 0;
        for (int i = 0; i < mHeadersCount; ++i) {
            int l = mTexts[i] != null ? mTexts[i].length() : 0;
            if (len < l)
                len = l;
        }

        final float sty = 7;
        // Estimates about 0.4 marker heights per character plus 18 px, using integer arithmetic
        // after the height is cast. For example, height 20 and 10 characters give 80 + 18 = 98.
        int medrawidth = ((int) mMarkerHeight * len * 4 / 10) + 18; // Width needed to fit the longest title
        if (mMarkerWidth < medrawidth)
            mMarkerWidth = medrawidth;

        // Builds a rectangle mMarkerWidth by mMarkerHeight whose right side ends in a point. The
        // tip sits half a height beyond the width, at mid-height.
        mMarkerPath = new Path();
        mMarkerPath.moveTo(0, 0);
        mMarkerPath.lineTo(mMarkerWidth, 0);
        mMarkerPath.lineTo(mMarkerWidth + mMarkerHeight*0.5f, mMarkerHeight*0.5f);
        mMarkerPath.lineTo(mMarkerWidth, mMarkerHeight);
        mMarkerPath.lineTo(0, mMarkerHeight);
        mMarkerPath.close();

        mMarkerPaint = new Paint();
        mMarkerPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new TextPaint();
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setAntiAlias(true);
        // Text size is 70% of the marker height, taken from sty / 10.
        mTextPaint.setTextSize(mMarkerHeight*sty/10.0f);
        mTextPaint.setColor(0xFFFFFFFF);
    }

    /*
     * Derived classes fill in the marker colors and texts for every header
     */
    protected abstract void fillHeadersInfo(@NonNull View base,@NonNull int [] colors,@NonNull String [] texts);

    protected int [] getHeaderOffsets() {
        return mHeaderOffsets;
    }

    protected String [] getHeaderTitles() {
        return mTexts;
    }

    public void setVisible (boolean visible) {
        mIsActive = visible;
    }

    protected void drawMarker(Canvas c,int color,String text,int topMargin,View view) {
        int y = view.getTop();
        if (y < topMargin)
            y = topMargin;
        // First clamps the y position to topMargin, so a first child that has partly scrolled off
        // keeps its label at the list's top padding. Half the height is then subtracted to center
        // the marker. For example, a child at top 100 with a height of 20 draws from 90.
        y -= (int) (mMarkerHeight * 0.5f);

        c.save();
        c.translate(0f, y);
        mMarkerPaint.setColor(color);

        c.drawPath(mMarkerPath, mMarkerPaint);
        // Text starts 10 px in, with its baseline one pixel below the text size measured from the
        // marker top.
        c.drawText(text, 10, mTextPaint.getTextSize() + 1, mTextPaint);
        c.restore();

    }

    protected RecyclerView getParent() {
        return mParent;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent,RecyclerView.State state) {
        if (!mIsActive)
            return;

        // Loading happens here because the resources and texts need a view context.
        loadParamsIfNeeded(parent);
        mParent = parent;

        onDrawStarted();

        // Fill the marker drawing flags, will be true if the marker is to be hidden
        for (int i = 0; i < mHeadersCount; ++i) {
            // Groups with a negative offset start as already drawn, so they never get a marker.
            mMarkerWasDrawnFlags[i] = mHeaderOffsets[i] < 0;
        }

        final int count = parent.getChildCount();
        final int topY = parent.getPaddingTop();

        for (int i = 0; i < count; i++) {
            final View view = parent.getChildAt(i);
            final RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
            // Only holders of the adapter's BaseViewHolder type carry an item index; any other
            // child gets no marker.
            if (vh instanceof RecyclerViewAdapter.BaseViewHolder) {
                int idx = ((RecyclerViewAdapter.BaseViewHolder) vh).getItemIndex();
                tryDrawMarkerForChild(c,topY,view,idx);
            }
        }

        mParent = null;
    }

    /**
     * Hook called before the flags are reset, so a subclass can update the offsets for this pass.
     */
    protected void onDrawStarted () {
    }

    /*!
     * Evaluates if the marker should be drawn and does so appropriately
     * The drawn flags are updated to skip unneeded markers
     */
    protected void tryDrawMarkerForChild(Canvas c,int topY,View view,int idx) {
        // Look for marker ranges that were completely traversed and do not generate
        // any new marker

        for (int i = 1; i < mHeadersCount; ++i) {
            // Once an item at or past a later group's start is visible, every earlier group is
            // marked done. For example, with offsets {0,3,5,8} and the first visible item at index
            // 6, groups 0 and 1 are suppressed, and group 2 is drawn on this child, clamped to the
            // top.
            if (idx >= mHeaderOffsets[i] && mHeaderOffsets[i] >= 0)
                for (int j = 0; j < i; ++j)
                    mMarkerWasDrawnFlags[j] = true;
        }

        // Look for marker to be drawn
        for (int i = 0; i < mHeadersCount; ++i) {
            // Only the first group that has started and is not yet drawn gets a marker; the break
            // keeps it to one marker per child.
            if (idx >= mHeaderOffsets[i] && !mMarkerWasDrawnFlags[i]) {
                mMarkerWasDrawnFlags[i] = true;
                drawMarker(c, mColors[i], mTexts[i], topY, view);
                break;
            }
        }
    }
}
