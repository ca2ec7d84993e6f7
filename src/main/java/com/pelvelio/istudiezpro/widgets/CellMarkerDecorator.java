/*
 * Draws arrow-shaped, labelled markers over a RecyclerView of day events where the all-day, past,
 * now and next sections begin. setRanges gives the first item index of each section, and a
 * negative index turns that section off. onDrawOver walks the visible children in order and draws
 * at most one marker per section, on the first child that reaches it. A marker sits at that
 * child's top edge, held at the top padding once the child scrolls above it. Sizes, colors,
 * labels, path and paints load from the parent's resources on the first draw and are reused
 * afterwards.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.bridge.Global;

public class CellMarkerDecorator extends RecyclerView.ItemDecoration
{
    /**
     * Starting sizes; loadParamsIfNeeded overwrites both from resources before any drawing.
     */
    private float mMarkerWidth = 100;
    private float mMarkerHeight = 20;
    private int mAlldayColor;
    private int mPastColor;
    private int mNowColor;
    private int mNextColor;

    private String mAlldayText;
    private String mPastText;
    private String mNowText;
    private String mNextText;

    private Path mMarkerPath;
    private Paint mMarkerPaint;
    private Paint mTextPaint;

    /**
     * Default ranges; -1 leaves the all-day section off.
     */
    private int mAlldayIndex = -1;
    private int mPastIndex = 0;
    private int mNowIndex = 2;
    private int mNextIndex = 3;

    private boolean mIsActive = true;

    private boolean mWasLoaded = false;

    /**
     * Runs only once per decorator, so later resource or locale changes are not picked up.
     */
    private void loadParamsIfNeeded(View parent)
    {
        if (!mWasLoaded)
        {
            mWasLoaded = true;

            Resources res = parent.getContext().getResources();
            mMarkerWidth = res.getDimension(R.dimen.day_events_marker_width);
            mMarkerHeight = res.getDimension(R.dimen.day_events_marker_height);
            mAlldayColor = res.getColor(R.color.day_events_marker_allday);
            mPastColor = res.getColor(R.color.day_events_marker_past);
            mNowColor = res.getColor(R.color.day_events_marker_now);
            mNextColor = res.getColor(R.color.day_events_marker_next);

            mAlldayText = Global.getLocalizedString("STAllDay") + ":";
            mPastText = Global.getLocalizedString("STPassedLabel");
            mNowText = Global.getLocalizedString("STNowLabel");
            mNextText = Global.getLocalizedString("STNextLabel");

            // The all-day label is left out of the width estimate.
            int maxLength = mPastText.length();
            if (maxLength < mNowText.length())
                maxLength = mNowText.length();
            if (maxLength < mNextText.length())
                maxLength = mNextText.length();

            // Width grows with the longest label, using integer math on the truncated height. For
            // height 20 and a 6-character label: 20*6*4/10 + 18 = 66. The resource width is kept
            // if it is larger.
            int newWidth = ((int)mMarkerHeight) * maxLength * 4 / 10 + 18;
            if (mMarkerWidth < newWidth)
            {
                mMarkerWidth = newWidth;
            }

            //create path
            mMarkerPath = new Path();
            // Outline is a rectangle width by height with a triangular tip reaching half a height
            // past its right edge. For width 100 and height 20 the tip point is (110, 10).
            mMarkerPath.moveTo(0,0);
            mMarkerPath.lineTo(mMarkerWidth, 0);
            mMarkerPath.lineTo(mMarkerWidth + mMarkerHeight * 0.5f, mMarkerHeight * 0.5f);
            mMarkerPath.lineTo(mMarkerWidth, mMarkerHeight);
            mMarkerPath.lineTo(0, mMarkerHeight);
            mMarkerPath.close();

            mMarkerPaint = new Paint();
            mMarkerPaint.setStyle(Paint.Style.FILL);

            mTextPaint = new TextPaint();
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            mTextPaint.setAntiAlias(true);
            // Text is 70% of the marker height; white on the section color.
            mTextPaint.setTextSize(mMarkerHeight * 7 / 10);
            mTextPaint.setColor(0xffffffff);
        }
    }

    private void drawMarker(Canvas c, int color, String text, int topPad, View child)
    {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

        final int top = child.getTop();

        // Clamping to the top padding keeps the marker of a child partly scrolled off the top
        // visible at the list's top edge, like a sticky header.
        int actualTop = top >= topPad ? top : topPad;

        // Centers the marker on that edge: top 200 and height 20 give a translation of 190.
        int translateY = actualTop - (int)(0.5f * mMarkerHeight);
        // Save and restore keep the translation from leaking into later drawing on the shared
        // canvas.
        c.save(Canvas.MATRIX_SAVE_FLAG);
        c.translate(0, translateY);
        mMarkerPaint.setColor(color);
        c.drawPath(mMarkerPath, mMarkerPaint);

        // Left inset 10. For height 20 the text size is 14, so the baseline sits at 15.
        c.drawText(text, 10, mTextPaint.getTextSize() + 1, mTextPaint);

        c.restore();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (mIsActive)
        {
            loadParamsIfNeeded(parent);

            final int childCount = parent.getChildCount();
            final int topPad = parent.getPaddingTop();

            // A section with a negative index counts as already shown and is never drawn.
            boolean hadAllday = mAlldayIndex < 0 ? true : false;
            boolean hadPast = mPastIndex < 0 ? true : false;
            boolean hadNow = mNowIndex < 0 ? true : false;
            boolean hadNext = mNextIndex < 0 ? true : false;

            for (int i = 0; i < childCount; i++)
            {
                View child = parent.getChildAt(i);
                RecyclerView.ViewHolder vho = parent.getChildViewHolder(child);

                if (vho instanceof RecyclerViewAdapter.BaseViewHolder)
                {
                    RecyclerViewAdapter.BaseViewHolder holder = ((RecyclerViewAdapter.BaseViewHolder) vho);
                    int idx = holder.getItemIndex();

                    // A visible item in a later section marks every earlier section as shown, so
                    // the first visible child gets the marker of its own section only. With ranges
                    // (-1, 0, 2, 3), a first visible item of index 2 draws Now on it and item 3
                    // draws Next. A first visible item of index 1 draws Past, pinned to the top.
                    if (idx >= mPastIndex && mPastIndex >= 0)
                    {
                        hadAllday = true;
                    }

                    if (idx >= mNowIndex && mNowIndex >= 0)
                    {
                        hadAllday = true;
                        hadPast = true;
                    }

                    if (idx >= mNextIndex && mNextIndex >= 0)
                    {
                        hadAllday = true;
                        hadPast = true;
                        hadNow = true;
                    }

                    // The else-if chain puts at most one marker on each child, checked from the
                    // earliest section on.
                    if (idx >= mAlldayIndex && !hadAllday)
                    {
                        hadAllday = true;
                        drawMarker(c, mAlldayColor, mAlldayText, topPad, child);
                    }
                    else if (idx >= mPastIndex && !hadPast)
                    {
                        hadPast = true;
                        drawMarker(c, mPastColor, mPastText, topPad, child);
                    }
                    else if (idx >= mNowIndex && !hadNow)
                    {
                        hadNow = true;
                        drawMarker(c, mNowColor, mNowText, topPad, child);
                    }
                    else if (idx >= mNextIndex && !hadNext)
                    {
                        hadNext = true;
                        drawMarker(c, mNextColor, mNextText, topPad, child);
                    }
                }
            }
        }
    }

    /**
     * Only sets the flag; it takes effect on the next draw pass.
     */
    public void setActive(boolean flag)
    {
        mIsActive = flag;
    }

    /**
     * Each argument is the first adapter item index of its section, negative to hide it; nothing
     * is redrawn here.
     */
    public void setRanges(int allday, int past, int now, int next )
    {
        mAlldayIndex = allday;
        mPastIndex = past;
        mNowIndex = now;
        mNextIndex = next;
    }

}
