/*
 * Locale-aware helpers for formatting and parsing numbers, times, dates and short strings. They
 * cover lenient float parsing, compact two-decimal float text, a loose e-mail check, time-of-day
 * and month-year strings, and localized reminder-day phrases. The time format, the e-mail pattern
 * and the month-year formatter are each built lazily on first use and cached in a static field.
 * The device locale and 12/24-hour setting in effect at that first call then stay in use for the
 * rest of the process.
 */
package com.pelvelio.istudiezpro.utils;

import android.annotation.TargetApi;
import android.os.Build;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils
{
    static DateFormat sTimeFormat;
    
    public static DateFormat getTimeFormat()
    {
        if (null == sTimeFormat)
        {
            // Reflects the device's 12/24-hour preference as it stands at the first call; later
            // changes are not picked up because the cached instance is reused.
            sTimeFormat = android.text.format.DateFormat.getTimeFormat(App.getAppContext());
        }
        
        return sTimeFormat;
    }
    
    /**
     * Tries Float.valueOf first, which expects a '.' separator; on NumberFormatException it falls
     * back to a default-locale DecimalFormat, so "3,5" can parse as 3.5 where the comma is the
     * decimal mark. Text that neither accepts yields 0, and a null string throws
     * NullPointerException from Float.valueOf, which is not caught here.
     */
    public static float floatFromString(String value)
    {
        float result = 0.0f;
        
        try
        {
            result = Float.valueOf(value);
        }
        catch (NumberFormatException e)
        {
            Number number = null;
            DecimalFormat format = new DecimalFormat();
            
            try
            {
                number = format.parse(value);
            }
            catch (ParseException e1)
            {
                /* ignore */
            }
            
            result = null != number ? number.floatValue() : 0.0f;
        }
        
        return result;
    }
    
    
    public static String formatFloat(float dbl)
    {
        return formatFloat(dbl, false);
    }
    
    public static String formatFloat(float dbl, boolean invariant)
    {
        String result;
        if (invariant)
        {
            // 0.001 is added before rounding to two places; the invariant branch uses
            // Locale.ENGLISH so the separator is always a dot, while the other branch follows the
            // device locale.
            result = String.format(Locale.ENGLISH, "%.02f", dbl + 0.001f);
        }
        else
        {
            result = String.format("%.02f", dbl + 0.001f);
        }
        
        final int len = result.length();
        // Trims trailing zeros from the two decimals, for example 2.5 becomes "2.50" and then
        // "2.5", and 3.0 becomes "3.00" and then "3", dropping the separator along with both
        // zeros.
        if (len >= 3)
        {
            int startIdx = len - 3;
            char arr[] = new char[3];
            result.getChars(startIdx, len, arr, 0);
            
            if (arr[2] == '0')
            {
                if (arr[1] == '0')
                {
                    result = result.substring(0, startIdx);
                }
                else
                {
                    result = result.substring(0, len - 1);
                }
            }
        }
        
        return result;
    }
    
    static Pattern sEmailPattern;
    public static boolean isValidEmailAddress(String address)
    {
        if (null == sEmailPattern)
        {
            sEmailPattern = Pattern.compile("^.+@.+\\..+$");
        }
        
        if (null == address)
        {
            return false;
        }
        
        Matcher matcher = sEmailPattern.matcher(address);
        
        return !address.isEmpty() && matcher.matches();
    }
    
    static public String formatTime(int seconds)
    {
        // Treats seconds as time since midnight and drops leftover seconds, for example 45000
        // gives 12 hours and 30 minutes; the fixed calendar date only carries the time into the
        // formatter.
        final int HHours = seconds / 3600;
        final int MMins = (seconds / 60) % 60;

        GregorianCalendar calendar = new GregorianCalendar(2010, 6, 6, HHours, MMins);
        DateFormat format = FormatUtils.getTimeFormat();
        
        return format.format(calendar.getTime());
    }
    
    static public String formatAssignmentNtfDays(int days)
    {
        // Days 0 and 1 get their own phrases, and any other count, including negatives, is passed
        // into the format string.
        if (days == 0)
        {
            return (Global.getLocalizedString("STAssignmentNotificationsOnDueDate"));
        }
        else if (days == 1)
        {
            return (Global.getLocalizedString("STAssignmentNotificationsDayBefore"));
        }
        else
        {
            return (Global.getLocalizedString("STAssignmentNotificationsDaysFormat", days));
        }
    }
    
    static SimpleDateFormat sTitleFormatter;
    static final String DEFAULT_TITLE_FORMAT = "MMMM y";
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static public String formatMonthYear(Date date)
    {
        if (null == sTitleFormatter)
        {
            Locale locale = App.getAppResources().getConfiguration().locale;
            // On API 18 and later the "MMMM y" skeleton is reordered into the locale's preferred
            // month-year pattern; older versions use the skeleton as a literal pattern.
            final String format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                    android.text.format.DateFormat.getBestDateTimePattern(locale, DEFAULT_TITLE_FORMAT) :
                    DEFAULT_TITLE_FORMAT;
            sTitleFormatter = new SimpleDateFormat(format, locale);
        }
    
        return sTitleFormatter.format(date);
    }
}
