/*
 * View that fills its whole measured area with one colour, as a sharp or rounded rectangle. The
 * Paint is created on first use by whichever of setColor, setCornerRadius or onDraw runs first.
 * ColorBinding feeds it a colour from a bound property, in one direction only.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.ObservableProperty;

public class RectView extends View {
    Paint mPaint;
    int mCornerR;

    public RectView(Context context) {
        super(context);
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initObjects() {
        // Returns early after the first call, so a colour set before drawing is kept.
        if(mPaint != null)
            return;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        initObjects();
        mPaint.setColor(color);
        invalidate();
    }

    public void setCornerRadius(int r) {
        initObjects();
        mCornerR = r;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initObjects();
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        final int left = 0;
        final int top = 0;
        final int right = w;
        final int bottom = h;
        final int r = mCornerR;

        // A radius of zero or less draws square corners; a positive radius is used for both x and
        // y.
        if(mCornerR <= 0) {
            canvas.drawRect(left, top, right, bottom, mPaint);
        } else {
            canvas.drawRoundRect(left, top, right, bottom, r, r, mPaint);
        }
    }

    public static class ColorBinding extends BaseBinding {
        RectView mView;
        public ColorBinding(RectView control, ObservableProperty property, Object context) {
            super(control, property, context);
            mView = control;
            refreshUI();
        }

        @Override
        protected void passValueToUI(Object value) {
            // Null values are ignored, and the last colour stays in place.
            if(mView == null || value == null)
                return;
            final int emptyColor = 0;
            // Colour 0 is treated as empty and swapped for the light icon-list background. For
            // example, 0 gives that resource colour, while 0xFFFF0000 passes through unchanged.
            final int color = ((Integer) value == emptyColor) ? App.getAppResources().getColor(R.color.iconlist_background_light, null) : (Integer)value;
            mView.setColor(color);
        }

        @Override
        protected Object getValueFromUI() {
            return 0; //This type of binding is OneWay only
        }
    }
}
