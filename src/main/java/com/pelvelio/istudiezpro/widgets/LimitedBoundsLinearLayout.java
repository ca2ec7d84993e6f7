/*
 * LinearLayout that clamps the measure specs it receives between optional minimum and maximum
 * sizes before normal measurement. The limits come from XML attributes or the setters, and a value
 * of 0 turns that limit off.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvelio.istudiezpro.R;

public class LimitedBoundsLinearLayout extends LinearLayout {
    private int mMinWidth, mMinHeight;
    private int mMaxWidth = 0; // no limit
    private int mMaxHeight = 0;

    public LimitedBoundsLinearLayout(Context context) {
        super(context);

        mMaxWidth = 0;
        mMaxHeight = 0;
    }

    public LimitedBoundsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LimitedBoundsLinearLayout);

        // Each limit is read by its styleable index and defaults to 0, so an absent attribute
        // leaves that bound off.
        mMinWidth = a.getDimensionPixelSize(3, 0);

        mMinHeight = a.getDimensionPixelSize(2, 0);

        mMaxWidth = a.getDimensionPixelSize(1, 0);

        mMaxHeight = a.getDimensionPixelSize(0, 0);

        a.recycle();
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        // requestLayout makes the new limit apply on the next measure pass.
        requestLayout();
    }

    public void setmMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //This layout won't exceed sizes specified in the layout file
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        // A smaller maximum keeps the parent's mode and only shrinks the size. For example, a
        // 600px AT_MOST spec with a 400px maximum becomes 400px AT_MOST.
        if (mMaxWidth > 0 && mMaxWidth < w) {
            final int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
        }if (mMinWidth > 0 && mMinWidth > w) {
            final int mode = MeasureSpec.getMode(widthMeasureSpec);
            // A minimum above the parent's size is forced with EXACTLY. For example, a 300px
            // minimum against a 200px spec yields exactly 300px.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMinWidth, MeasureSpec.EXACTLY); //force minWidth, since it's specified
        }

        final int h = MeasureSpec.getSize(heightMeasureSpec);
        if (mMaxHeight > 0 && mMaxHeight < h) {
            final int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mode);
        }if (mMinHeight > 0 && mMinHeight > h) {
            final int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY); //force minHeight, since it's specified
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
