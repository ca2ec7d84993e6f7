/*
 * Draws seven equal cells across the padded width, one per weekday starting at
 * App.getFirstDayOfWeek, with short day names from DateFormatSymbols for the default locale. Days
 * whose bit is set get a rounded rectangle in the selection colour and white text; the others get
 * only the theme's secondary text colour. The setters only store the value and redraw, and the
 * view handles no touch.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

import java.text.DateFormatSymbols;

/**
 * Shows the seven weekdays, from the first day of the week, with the days of a mask highlighted.
 * Bit k of the mask is Calendar weekday k+1 (bit 0 = Sunday). Display only.
 */
public class WeekdaysPicker extends View {
    int mWeekdays;
    int mSelectionColor = Color.GRAY;
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indexed by Calendar weekday 1..7 with index 0 unused, so mNames[day] needs no shift.
     */
    String[] mNames = new DateFormatSymbols().getShortWeekdays();
    RectF mRect = new RectF();

    public WeekdaysPicker(Context context) {
        super(context);
    }

    public WeekdaysPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeekdaysPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWeekdays(int mask) {
        mWeekdays = mask;
        invalidate();
    }

    public void setSelectionColor(int color) {
        mSelectionColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0)
            return;

        float cell = w / 7;
        // The gap is 8% of the smaller of cell width and height, and the corner radius is twice
        // the gap.
        float gap = Math.min(cell, h) * 0.08f;
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Text is 12sp but never taller than 55% of the content height.
        mPaint.setTextSize(Math.min(h * 0.55f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())));
        int textColor = AndroidUtils.getThemeColor(android.R.attr.textColorSecondary, getContext());

        int firstDay = App.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // Calendar weekday 1..7, starting at the first day of the week.
            int day = (firstDay - 1 + i) % 7 + 1;
            // Example: with Monday (2) first, i = 0 gives day 2 and bit 1, and i = 6 gives
            // (2-1+6)%7+1 = 1, Sunday, bit 0.
            boolean on = (mWeekdays & (1 << (day - 1))) != 0;
            float left = getPaddingLeft() + i * cell;
            mRect.set(left + gap, getPaddingTop() + gap, left + cell - gap, getPaddingTop() + h - gap);
            if (on) {
                mPaint.setColor(mSelectionColor);
                canvas.drawRoundRect(mRect, gap * 2, gap * 2, mPaint);
            }
            mPaint.setColor(on ? Color.WHITE : textColor);
            // Moves the baseline so the middle of the text's ascent and descent lands on the cell
            // centre.
            float y = mRect.centerY() - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(mNames[day], mRect.centerX(), y, mPaint);
        }
    }
}
