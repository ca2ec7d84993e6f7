/*
 * Holds a repeat rule in memory as a count, a unit and a weekday bit mask, and formats it as text
 * built from the localized word for "Every", the count, the unit name and, for weekly units, short
 * weekday names. OccurrenceObject copies these three values to and from native properties.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Global;

import java.text.DateFormatSymbols;

public class RepeatRuleObject {

    /**
     * The int values are the ones stored natively, and both unitFromInt and toString treat any
     * value outside 1 to 6 as WEEK.
     */
    public static enum Unit {
        WEEK(0),
        DAY(1),
        WORKING_DAY(2),
        ODD_DAY(3),
        EVEN_DAY(4),
        ODD_WORKING_DAY(5),
        EVEN_WORKING_DAY(6),
        ;
        public int getInt() { return mVal; }
        @Override
        public String toString() {
            switch (mVal) {
                case 1: return Global.getLocalizedString("Days");
                case 2: return Global.getLocalizedString("Working days");
                case 3: return Global.getLocalizedString("STOddDays");
                case 4: return Global.getLocalizedString("STEvenDays");
                case 5: return Global.getLocalizedString("STOddWorkingDays");
                case 6: return Global.getLocalizedString("STEvenWorkingDays");
                default: return Global.getLocalizedString("Weeks");
            }
        }
        public static Unit unitFromInt(int val) {
            switch (val) {
                case 1: return DAY;
                case 2: return WORKING_DAY;
                case 3: return ODD_DAY;
                case 4: return EVEN_DAY;
                case 5: return ODD_WORKING_DAY;
                case 6: return EVEN_WORKING_DAY;
                default: return WEEK;
            }
        }
        private Unit(int val) {
            mVal = val;
        }
        int mVal;
    }

    /**
     * The defaults mean every 1 week, on the day of bit 0.
     */
    int mCount = 1;
    Unit mUnit = Unit.WEEK;
    int mWeekdaysMask = 0x01;

    public RepeatRuleObject() {
    }

    public int getRepeatCount() {
        return mCount;
    }

    public void setRepeatCount(int val) {
        mCount = val;
    }

    public Unit getRepeatUnit() {
        return mUnit;
    }

    public void setRepeatUnit(Unit unit) {
        mUnit = unit;
    }

    public int getWeekdays() {
        return mWeekdaysMask;
    }

    public void setWeekdays(int val) {
        mWeekdaysMask = val;
    }
    /**
     * idx is a bit position; toString reads only bits 0 to 6.
     */
    public void setWeekday(int idx, boolean on) {
        if (on)
            mWeekdaysMask |= (1 << idx);
        else
            mWeekdaysMask &= ~(1 << idx);
    }

    @Override
    public String toString() {
        String res = Global.getLocalizedString("Every") + " " + mCount + " " + mUnit.toString();
        if (mUnit == Unit.WEEK) {

            res += " on ";
            boolean first = true;
            final String [] shortWDNames = new DateFormatSymbols().getShortWeekdays();

            // Bit i maps to getShortWeekdays()[1 + i] because that array starts its names at index
            // 1 with Sunday, so bit 0 is Sunday. Mask 0x05 sets bits 0 and 2 and lists Sunday then
            // Tuesday, joined by ", ".
            for (int i = 0; i < 7; i++) {
                if ((mWeekdaysMask & (1 << i)) != 0) {
                    if (!first)
                        res += ", " + shortWDNames[1 + i];
                    else
                        res += shortWDNames[1 + i];
                    first = false;
                }
            }
        }
        return res;
    }
}
