/*
 * View that fills its whole area with the palette color for a course color index. setColorIndex
 * resolves the color and redraws the view. The paint is made on the first draw with whatever color
 * has been set by then, and later index changes update it in place.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvelio.istudiezpro.bridge.Global;

/**
 * Course color
 */

public class CourseColorView extends View {
    /**
     * Stays -1 until setColorIndex is called. Until then mColor is 0, so a view drawn before any
     * index is set fills with the transparent color 0.
     */
    private int mColorIndex = -1;
    private int mColor;
    private Paint mPaint;

    public CourseColorView(Context context) {
        super(context);
    }

    public CourseColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CourseColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getColorIndex () {
        return mColorIndex;
    }

    public void setColorIndex (int colorIndex) {
        mColorIndex = colorIndex;
        mColor = Global.getIntColorForColorIndex(mColorIndex);
        // The paint does not exist before the first draw; in that case onDraw picks up mColor when
        // it creates the paint.
        if (mPaint != null) {
            mPaint.setColor(mColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
        }

        canvas.drawRect(new RectF(0,0,w,h),mPaint);
    }
}
