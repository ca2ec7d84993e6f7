/*
 * Draws per-day decorations for a month calendar view: it bolds days with assignments, colors exam
 * days, labels holidays and lays out dots under each day. onCalendarViewDrawStarted must run
 * before the per-day callbacks, because it fixes the dot radius, text size, display settings and
 * the day number of the first displayed date; the other callbacks add their day offset to that
 * number to look up day information in the current database.
 */
package com.pelvelio.istudiezpro.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.DayInfo;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.overrides.CalendarView;
import com.pelvelio.istudiezpro.settings.SettingsStorage;

import java.util.Calendar;

public class CalendarDrawDelegate implements CalendarView.DrawDelegate
{
    /**
     * Day number from ModelUtils.getTDay for day 0 of the first displayed month; each per-day
     * callback adds its offset to it.
     */
    private int mStartDay;
    private int mColorDotRadius = 7;
    private final Paint mColorDotPaint = new Paint();
    private final Paint mHolidayPaint;
    private final String mHolidayText;
    private int mAuxAreaVOffset;
    private int mDefaultDotColor;
    private boolean mMultiDots;
    private boolean mColorDots;
    private boolean mExams;
    
    public CalendarDrawDelegate()
    {
        mColorDotPaint.setAntiAlias(true);
        mColorDotPaint.setStyle(Paint.Style.FILL);
        
        mHolidayPaint = new TextPaint();
        mHolidayPaint.setTextAlign(Paint.Align.CENTER);
        mHolidayPaint.setAntiAlias(true);
        mHolidayText = Global.getLocalizedString("CalendarLabel");
    }
    
    
    public int getDayTextVertiocalOffset()
    {
        // Lifts the day number by one dot diameter plus 4 pixels, using the radius from the last
        // draw start; with the default radius of 7 this gives -18.
        return -2 * mColorDotRadius - 4;
    }
    
    
    public void onCalendarViewDrawStarted(Context context, Calendar firstDisplayedDate, int dayWidth, int dayHeight)
    {
        // The radius scales with cell height: a 96-pixel day gives 6 in multi-dot mode, or 96 / 12
        // = 8 when only one dot is shown.
        mColorDotRadius = dayHeight / 16;
        int year = firstDisplayedDate.get(Calendar.YEAR);
        int month = firstDisplayedDate.get(Calendar.MONTH);
        mStartDay = ModelUtils.getTDay(year, month, 0);
        mHolidayPaint.setTextSize(dayHeight * 11 / 50);
        mHolidayPaint.setColor(AndroidUtils.getThemeColor(android.R.attr.textColorSecondary, context));
        mAuxAreaVOffset = dayHeight * 10 / 30;
        
        SettingsStorage settings = App.getSettings();
        mMultiDots = settings.calDisplayMultiDots();
        if (!mMultiDots)
            mColorDotRadius = dayHeight / 12;
        // Per-dot colors apply only in multi-dot mode; otherwise every dot uses the primary text
        // color.
        mColorDots = mMultiDots && settings.calDisplayColorDots();
        if (!mColorDots)
            mDefaultDotColor = AndroidUtils.getThemeColor(android.R.attr.textColorPrimary, context);
        mExams = settings.calDisplayExams();
    }
    
    
    public void onCalendarViewAdjustDayText(int dayOfs, TextPaint dayPaint)
    {
        DayInfo info = Database.getCurrent().getDayAttributes().getDayInfoForTDay(mStartDay + dayOfs);
        dayPaint.setTypeface(Typeface.defaultFromStyle( info.hasAssignments() ? Typeface.BOLD : Typeface.NORMAL));
        if (mExams && info.hasExams())
            {
            // When exams are shown, exam days get a fixed red-orange; otherwise the paint keeps
            // the color the caller set.
            dayPaint.setColor(0xFFEE4422);
            }
    }
    
    
    public void onCalendarViewDayDrawn(Canvas c, int dayOfs, RectF dayBounds)
    {
        DayInfo dayInfo = Database.getCurrent().getDayAttributes().getDayInfoForTDay(mStartDay + dayOfs);
        int dayCenterX = (int)dayBounds.centerX();
        int dayCenterY = (int)dayBounds.centerY();
        // Holidays show the localized label instead of dots, a third of the cell height below the
        // center.
        if (dayInfo.isHoliday())
            c.drawText(mHolidayText, dayCenterX, (dayCenterY + mAuxAreaVOffset), mHolidayPaint);
        else
            {
            int dots = dayInfo.getDotsCount();
            if (!mMultiDots && dots > 1)
                dots = 1;
            // up to 6 dots per row, rows with fewer dots are centered
            for (int i = 0; i < dots; i++)
                {
                // With r = 6 the step is 14; for 2 dots, i = 0 gives 2 - 42 + 28 = -12 and i = 1
                // gives -26 + 28 = 2, so after adding r the centers sit at -6 and +8 from the day
                // center.
                int xOfs = 2 + (i % 6 - 3) * (2 + 2 * mColorDotRadius);
                int yOfs = (i / 6) * (2 + 2 * mColorDotRadius);
                if (dots < 6)
                    xOfs += 0 + (6 - dots) * (mColorDotRadius + 1);
                else if (dots < 12 && i >= 6)
                    xOfs += 0 + (12 - dots) * (mColorDotRadius + 1);
                int dotColor = mColorDots ? dayInfo.getDotColor(i) : mDefaultDotColor;
                mColorDotPaint.setColor(dotColor);
                c.drawCircle(dayCenterX + xOfs + mColorDotRadius, dayCenterY + yOfs + 4*mColorDotRadius, mColorDotRadius, mColorDotPaint);
                }
            }
    }


 
}
