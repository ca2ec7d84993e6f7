/*
 * Wraps a drawable and forwards bounds, size, alpha, colour filter and opacity to it. setColor
 * installs a SRC_IN filter that keeps the wrapped shape's alpha but replaces its colour, and null
 * removes the filter.
 */
package com.pelvelio.istudiezpro.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a wrapped drawable in one colour (SRC_IN); a null colour draws it as it is.
 */
public class TintedDrawable extends Drawable {
    Drawable mDrawable;
    Integer mColor;

    public TintedDrawable(Drawable drawable) {
        super();
        // mutate() gives the wrapped drawable its own state, so the tint changes only this copy
        // and not other drawables from the same resource.
        mDrawable = drawable.mutate();
    }

    public void setColor(Integer color) {
        mColor = color;
        mDrawable.setColorFilter(color != null ? new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) : null);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        mDrawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // A filter set here replaces the tint from setColor, and a later setColor replaces it
        // again; mColor is not updated.
        mDrawable.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return mDrawable.getOpacity();
    }
}
