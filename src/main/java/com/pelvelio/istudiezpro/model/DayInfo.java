/*
 * Per-day summary of assignments, exams, holiday status and colored dots, built by the core and
 * cached in a static map keyed by day. The cache is guarded by its own lock and cleared when day
 * info changes.
 */
package com.pelvelio.istudiezpro.model;

import android.util.SparseArray;

import com.pelvelio.istudiezpro.bridge.Global;

public class DayInfo {
    static SparseArray<DayInfo> sDays = new SparseArray<>();

    static DayInfo getInfo(int tDay) {
        synchronized (sDays) {
            // On a miss the core builds the info and it is stored, so later calls for that day
            // share one instance until dropCache.
            DayInfo info = sDays.get(tDay);
            if (info == null) {
                info = (DayInfo)Global.createDayInfo(tDay);
                sDays.append(tDay, info);
            }
            return info;
        }
    }

    static void dropCache() {
        synchronized (sDays) {
            sDays.clear();
        }
    }

    public DayInfo(boolean hasAssignments, boolean hasExams, boolean isHoliday, DayInfoPointData[] points) {
        mHasAssignments = hasAssignments;
        mHasExams = hasExams;
        mIsHoliday = isHoliday;
        mPoints = points;
    }

    public int getDotsCount() {return mPoints != null ? mPoints.length : 0;}
    /**
     * Expects a non-null points array and idx below getDotsCount().
     */
    public int getDotColor(int idx) {return mPoints[idx].getColor();}
    public boolean hasAssignments() {return mHasAssignments;}
    public boolean hasExams() {return mHasExams;}
    public boolean isHoliday() {return mIsHoliday;}

    private final DayInfoPointData[] mPoints;
    private final boolean mHasAssignments;
    private final boolean mHasExams;
    private final boolean mIsHoliday;
}
