/*
 * Draws one antialiased filled circle centred in the padded content area, its radius half the
 * smaller side. setColor paints it flat. setGradientColor only stores a colour, and onDraw builds
 * the radial gradient lazily because the gradient depends on the current size. onSizeChanged drops
 * the shader so the next draw rebuilds it. The Paint is created on first use by whichever of these
 * runs first.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A disc filling the view: a solid colour, or a gradient made from one colour.
 */
public class CircleView extends View {
    Paint mPaint;
    Integer mGradientColor;

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The constructors create no Paint, so every entry point calls this; it only builds the Paint
     * the first time.
     */
    private void initObjects() {
        if(mPaint != null)
            return;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.TRANSPARENT);
    }

    public void setColor(int color) {
        initObjects();
        // Clearing the gradient colour stops onDraw from installing a shader again.
        mGradientColor = null;
        mPaint.setShader(null);
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Null draws nothing.
     */
    public void setGradientColor(Integer color) {
        initObjects();
        mGradientColor = color;
        // Drops any earlier gradient, so the next draw builds one from the new colour.
        mPaint.setShader(null);
        mPaint.setColor(color != null ? color : Color.TRANSPARENT);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initObjects();
        final float w = getWidth() - getPaddingLeft() - getPaddingRight();
        final float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 100x60 content area gives r = 30; a zero or negative size draws nothing.
        final float r = Math.min(w, h) * 0.5f;
        if(r <= 0)
            return;
        final float cx = getPaddingLeft() + w * 0.5f;
        final float cy = getPaddingTop() + h * 0.5f;

        if(mGradientColor != null && mPaint.getShader() == null) {
            // Lighter centre fading into the colour itself.
            final int c = mGradientColor;
            // Each channel moves halfway to 255 while alpha is kept, e.g. red 64 becomes
            // (64+255)/2 = 159.
            final int light = Color.argb(Color.alpha(c), (Color.red(c) + 255) / 2, (Color.green(c) + 255) / 2, (Color.blue(c) + 255) / 2);
            // The gradient centre sits 0.3 r up and left of the circle centre with radius 1.3 r;
            // CLAMP keeps the base colour beyond that radius.
            mPaint.setShader(new RadialGradient(cx - r * 0.3f, cy - r * 0.3f, r * 1.3f, light, c, Shader.TileMode.CLAMP));
        }
        canvas.drawCircle(cx, cy, r, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient depends on the size; rebuilt on the next draw.
        if(mPaint != null && mGradientColor != null)
            mPaint.setShader(null);
    }
}
