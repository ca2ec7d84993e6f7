/*
 * Holds a single color value, set once by the constructor and read back through getColor.
 */
package com.pelvelio.istudiezpro.model;

public class DayInfoPointData {

    private int mColor;

    public DayInfoPointData(int color, int itemSubtype, boolean isCompleted, boolean isLate) {
        mColor = color;
        // TODO: account for other parameters
    }

    public int getColor() {
        return mColor;
    }
}
