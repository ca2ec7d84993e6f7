/*
 * Analog clock face that draws an outline circle with hour and minute hands for a time of day
 * given in seconds. The stroke widths come from the display density and the color from a theme
 * attribute at construction. The paint is created on the first draw, and setTime triggers a
 * redraw.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

/**
 * Simple clock view
 */
public class ClockView extends View {
    Paint mPaint;
    /**
     * 18*60 is 1080 seconds, which draws with the minute hand at 18 minutes and the hour hand just
     * past the top.
     */
    int mTime = 18*60;   // seconds of day
    int mColor;
    float mThickness;
    float mThicknessMinute;

    public ClockView(Context context) {
        super(context);
        initSelf(context);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSelf(context);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSelf(context);
    }

    void initSelf (Context context) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        mThickness = metrics.density * 2;
        mThicknessMinute = metrics.density * 1;
        mColor = AndroidUtils.getThemeColor(R.attr.iconTintColor, context);
    }

    public void setTime (int seconds) {
        mTime = seconds;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint takes the color read in initSelf only once, when it is created.
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAntiAlias(true);
            mPaint.setColor(mColor);
        }

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int xc = w>>1;
        int yc = h>>1;
        // Uses half of the shorter side, scaled to 45%, which leaves a margin inside the view.
        float rad = w > h ? (float)yc : (float)xc;
        rad *= 0.45f;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mThickness);

        canvas.drawCircle(xc,yc,rad,mPaint);

        // Converts fractional hours into an angle on a 12-hour dial. For example, 9000 s is 2.5 h,
        // which gives 2.5/12 of a turn, or 75 degrees; values of 12 h or more wrap around through
        // sin and cos.
        double a = (mTime / 3600.0) / 12.0 * 2.0 * Math.PI;
        // Uses whole minutes from integer division. For example, 9000 s gives 150 % 60 = 30
        // minutes, which is half a turn.
        double b = (mTime / 60 % 60) / 60.0 * 2.0 * Math.PI;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mThickness);
        float h1 = rad * 0.5f;
        // Each hand runs from a short tail pointing the opposite way, 20% of the hand's length, to
        // its tip. Angle 0 points up because the tip subtracts cos and y grows downward.
        float rsx = xc - ((float)(h1*Math.sin(a))* 0.2f);
        float rsy = yc + ((float)(h1*Math.cos(a))* 0.2f);
        float rdx = xc + ((float)(h1*Math.sin(a)));
        float rdy = yc - ((float)(h1*Math.cos(a)));
        canvas.drawLine(rsx,rsy,rdx,rdy,mPaint);

        mPaint.setStrokeWidth(mThicknessMinute);
        // The minute hand is 80% of the radius, against 50% for the hour hand, and drawn with a
        // thinner stroke.
        h1 = rad * 0.8f;
        rsx = xc - ((float)(h1*Math.sin(b))* 0.2f);
        rsy = yc + ((float)(h1*Math.cos(b))* 0.2f);
        rdx = xc + ((float)(h1*Math.sin(b)));
        rdy = yc - ((float)(h1*Math.cos(b)));
        canvas.drawLine(rsx,rsy,rdx,rdy,mPaint);
    }


}
