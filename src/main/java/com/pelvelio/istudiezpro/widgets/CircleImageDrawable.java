/*
 * Drawable that fills a colored circle centered in its bounds and draws an icon resource on top at
 * the icon's intrinsic size. The icon is loaded on the first draw after setDrawable and cached
 * until setDrawable or invalidateDependentObjects clears it. The intrinsic size is the circle's
 * diameter plus padding on both sides.
 */
package com.pelvelio.istudiezpro.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

/**
 * Drawable for a circular image
 */

public class CircleImageDrawable extends Drawable {
    /**
     * Resource id of the icon; 0 means there is no icon.
     */
    int mDrawableId;
    Drawable mDrawable;
    Paint mPaint;
    float mSize;
    float mPad;

    public CircleImageDrawable() {
        super();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF00FF00);
        mSize = 24;
        mPad = 4;
    }

    public void setDrawable(@DrawableRes int drawable) {
        mDrawableId = drawable;
        // Clears the cached icon so that draw reloads it for the new id.
        mDrawable = null;
        invalidateSelf();
    }

    public void setSizes(float size,float pad) {
        mSize = size;
        mPad = pad;
        invalidateSelf();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas c) {
        // Loads the icon through the application-wide resources on the first draw that needs it.
        if (mDrawableId != 0 && mDrawable == null)
            mDrawable = App.getAppResources().getDrawable(mDrawableId,null);

        Rect rect = getBounds();

        float dx = rect.right - rect.left;
        float dy = rect.bottom - rect.top;
        float xc = rect.left + dx*0.5f;
        float yc = rect.top + dy*0.5f;

        // The radius comes from mSize and not from the bounds, so larger bounds only move the
        // center.
        c.drawCircle(xc,yc,mSize*0.5f,mPaint);

        if (mDrawable != null) {
            dx = mDrawable.getIntrinsicWidth();
            dy = mDrawable.getIntrinsicHeight();

            // Centers the icon on the circle. For example, a 24x24 icon on a circle centered at
            // (16,16) gets bounds (4,4)-(28,28).
            float left = xc - dx * 0.5f;
            float top = yc - dy * 0.5f;
            mDrawable.setBounds((int)left,(int)top,(int)(left+dx),(int)(top+dy));
            mDrawable.draw(c);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Releases the cached icon through AndroidUtils.finalizeDrawable; the next draw reloads it if
     * an id is still set.
     */
    public void invalidateDependentObjects() {
        if (mDrawable != null) {
            AndroidUtils.finalizeDrawable(mDrawable);
            mDrawable = null;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // With the default size of 24 and padding of 4, the result is 32.
        return (int)(mSize + mPad*2);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int)(mSize + mPad*2);
    }
}
