/*
 * Looks up cached per-day info. It registers itself with the current Database on construction and
 * clears that cache whenever the core reports a day-info change, so later lookups are rebuilt.
 */
package com.pelvelio.istudiezpro.model;

public class DayAttribsContainer implements Database.DayInfoChangedListener {
    public DayAttribsContainer() {Database.getCurrent().addDayInfoChangedListener(this);}

    public DayInfo getDayInfoForTDay(int tDay) {return DayInfo.getInfo(tDay);}

    @Override
    public void onDayInfoChanged(Database db) {
        DayInfo.dropCache();
    }
}
