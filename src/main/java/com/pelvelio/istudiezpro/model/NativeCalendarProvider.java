/*
 * Reads the device's calendars and event instances from the Android calendar provider and hands
 * events for a day range to native code through Global.addExternalCalEvent. loadCalendars fills
 * the static sCals list once. getCalendarNames, getDisplayedCalendars and setDisplayedCalendars
 * all index that list in the same sorted order. The disabled set saved in settings decides each
 * calendar's used flag and also which calendars' events are skipped. Events are cached in 30-day
 * chunks held by EventsCache, and a content observer registered on first use clears both the
 * calendar list and the chunks when the provider reports a change. sNoAccess records whether the
 * latest query hit a SecurityException.
 */
package com.pelvelio.istudiezpro.model;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.SparseArray;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;

public class NativeCalendarProvider {

    /**
     * Julian day number of 1 January 1970; subtracting it from the provider's START_DAY and
     * END_DAY gives the day counts (tday) that the rest of this class works with.
     */
    static final int JULIAN_DAY_1st_1970 = 2440588;

    /**
     * Column order fixes the indexes read in loadCalendars: 0 id, 1 account, 2 display name, 3
     * colour.
     */
    public static final String [] CALENDAR_PROJECTION = new String [] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR
    };

    /**
     * Column order fixes the cursor indexes used by EventData and EventsRange, for example 1 and 2
     * for the Julian start and end days, 8 for the all-day flag, 11 for the calendar id and 14 for
     * the event id.
     */
    public static final String [] EVENT_PROJECTION = new String [] {
            CalendarContract.Instances._ID,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.START_MINUTE,
            CalendarContract.Instances.END_MINUTE,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_ID
    };

    /**
     * Receives provider change notifications on the looper of the Handler it was built with.
     */
    static class CalendarObserver extends ContentObserver {
        public CalendarObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Clearing sCals makes the next loadCalendars query the provider again instead of
            // returning the old list.
            sCals = null;
            super.onChange(selfChange);
            onExtCalendarsChanged();
        }
    }

    static boolean sObserverCreated = false;
    /**
     * Registers one observer for the whole calendar provider URI, descendants included, the first
     * time either loading path runs; new Handler() binds to the calling thread's looper, so that
     * first call must come from a thread that has one.
     */
    static protected void createObserverIfNeeded(ContentResolver cr) {
        if (sObserverCreated)
            return;
        sObserverCreated = true;
        cr.registerContentObserver(CalendarContract.CONTENT_URI, true, new CalendarObserver(new Handler()));
    }

    /**
     * One calendar as listed in settings; used is the only field changed after creation, by
     * setDisplayedCalendars.
     */
    static class CalendarRec {
        CalendarRec(long id, String name, boolean used) {
            this.id = id;
            this.name = name;
            this.used = used;
        }
        final long id;
        final String name;
        boolean used;
    }

    /**
     * Set when a provider query throws SecurityException and reset at the start of each load, so
     * it reflects only the latest attempt.
     */
    static boolean sNoAccess  = false;
    static CalendarRec [] sCals;

    public static boolean isLastLoadFailedOnNoPermissions() {
        return sNoAccess;
    }

    public static void onExtCalendarsChanged() {
        EventsCache.dropCache();
        Global.externalCalendarsWereChanged();
    }

    /**
     * Returns at once while sCals is filled, so the provider is queried only on first use, after a
     * change notification, or after a failed query left sCals null.
     */
    public static void loadCalendars() {
        sNoAccess = false;
        if (sCals != null)
            return;
        ContentResolver cr = App.getAppContext().getContentResolver();
        createObserverIfNeeded(cr);
        Cursor cur = null;
        try {
            cur = cr.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
        } catch (SecurityException ex) {
            // On a permission failure sCals stays null, so callers see zero calendars and the next
            // call tries the query again.
            sNoAccess = true;
            return;
        }
        ArrayList<CalendarRec> lst = new ArrayList<CalendarRec>();
        HashSet<Long> disabled = App.getSettings().disabledCalendars();
        if (cur != null) {
            while (cur.moveToNext()) {
                final long calID = cur.getLong(0);
                final String accountName = cur.getString(1);
                final String displayName = cur.getString(2);
                final int color = cur.getInt(3);
                // A calendar is marked used unless its id is in the saved disabled set; with no
                // saved set every calendar is used. Display name "School" on account "Main" gives
                // the name "School (Main)".
                lst.add(new CalendarRec(calID, displayName + " (" + accountName + ")", disabled == null || !disabled.contains(calID)));
            }
            cur.close();
        }
        sCals = new CalendarRec[lst.size()];
        sCals = lst.toArray(sCals);
        // Sorting by the combined name sets the index order shared by getCalendarNames,
        // getDisplayedCalendars and setDisplayedCalendars, so each position in their arrays refers
        // to the same calendar.
        Arrays.sort(sCals, new Comparator<CalendarRec>() {
            @Override
            public int compare(CalendarRec lhs, CalendarRec rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
    }

    public static String[] getCalendarNames() {
        loadCalendars();
        // When loading failed sCals is null and an empty array is returned.
        int cnt = sCals != null ? sCals.length : 0;
        String [] res = new String[cnt];
        for (int i  = 0; i < cnt; i++)
            res[i] = sCals[i].name;
        return res;
    }

    public static boolean [] getDisplayedCalendars() {
        loadCalendars();
        int cnt = sCals != null ? sCals.length : 0;
        boolean [] res = new boolean[cnt];
        for (int i  = 0; i < cnt; i++)
            res[i] = sCals[i].used;
        return res;
    }

    /**
     * flags must be indexed like getCalendarNames and be no longer than sCals. The saved disabled
     * set is replaced by the ids whose flag is false, so calendars past flags.length are not
     * recorded as disabled.
     */
    public static void setDisplayedCalendars(boolean [] flags) {
        if (sCals == null)
            return;
        HashSet<Long> disabled = new HashSet<Long>();
        for (int i = 0, cnt = flags.length; i < cnt; i++) {
            sCals[i].used = flags[i];
            if (!flags[i])
                disabled.add((Long)sCals[i].id);
        }
        App.getSettings().setDisabledCalendars(disabled);
    }

    /**
     * lastDay is exclusive while the cache takes an inclusive end, hence lastDay-1; for example
     * firstDay 100 and lastDay 107 ask for days 100 to 106.
     */
    public static void iterateDayEvents(int firstDay, int lastDay, long nativePointer) {
        sNoAccess = false;
        ContentResolver cr = App.getAppContext().getContentResolver();
        createObserverIfNeeded(cr);
        EventsCache.iterateDayEvents(firstDay, lastDay-1, nativePointer, cr);
    }

    /**
     * Holds event instances in chunks of RANGE_LENGTH days keyed by chunk index, so repeated
     * requests for nearby days reuse the same provider query.
     */
    static class EventsCache {

        final static int RANGE_LENGTH = 30;
        final static int RANGES_MAX_CNT = 6;

        /**
         * Chunk index of a day: day 75 / 30 gives chunk 2, which startSegmentForDay turns into
         * first day 60, covering days 60 to 89.
         */
        static int rangeIndexForDay(int tday) {
            return tday / RANGE_LENGTH;
        }

        static int startSegmentForDay(int tday) {
            return (tday / RANGE_LENGTH) * RANGE_LENGTH;
        }

        static class EventData {
            /**
             * All-day instances are kept only if their day span overlaps the 30-day chunk starting
             * at startTDay. Timed instances are always kept here and are checked against the
             * requested days later, in checkInIteration.
             */
            static EventData dataForCursor(Cursor cur, int startTDay, TimeZone tz) {
                if (cur.getInt(8) != 0) {
                    int startSD = cur.getInt(1) - JULIAN_DAY_1st_1970;
                    int endSD = cur.getInt(2) - JULIAN_DAY_1st_1970;
                    if (endSD < startTDay || startSD >= startTDay + RANGE_LENGTH)
                        return null;
                }
                return new EventData(cur);
            }

            EventData(Cursor cur) {
                allDay = cur.getInt(8) != 0;
                instance_id = cur.getLong(0);
                event_id = cur.getLong(14);
                startTDay = cur.getInt(1) - JULIAN_DAY_1st_1970;
                startMinute = cur.getInt(9);
                endTDay = cur.getInt(2) - JULIAN_DAY_1st_1970;
                endMinute = cur.getInt(10);
                calendarName = cur.getString(3);
                color = cur.getInt(4);
                title = cur.getString(5);
                descr = cur.getString(6);
                loc = cur.getString(7);
            }

            /**
             * Reports the instance only if its days overlap the requested inclusive range and its
             * instance id has not been reported in this pass. An instance spanning two chunks is
             * stored in both, and alreadyChecked stops it being sent twice.
             */
            void checkInIteration(int startTDay, int endTDay, long nativePointer, HashSet<Long> alreadyChecked) {
                if (startTDay > this.endTDay || endTDay < this.startTDay)
                    return;
                if (alreadyChecked.contains(instance_id))
                    return;
                alreadyChecked.add(instance_id);
                Global.addExternalCalEvent(nativePointer, instance_id, event_id, this.startTDay, startMinute, this.endTDay, endMinute, calendarName, color, title, descr, loc, allDay);
            }

            public final int startTDay;
            public final int endTDay;
            public final int startMinute;
            public final int endMinute;
            public final String calendarName;
            public final int color;
            public final String title;
            public final String descr;
            public final String loc;
            public final long instance_id;
            public final long event_id;
            public final boolean allDay;
        }

        static class EventsRange {

            /**
             * Queries every instance in the chunk containing tday and keeps those whose calendar
             * is not in the saved disabled set.
             */
            EventsRange(int tday, ContentResolver cr) {
                startDay = startSegmentForDay(tday);
                events = new ArrayList<EventData>();
                lastUsed = System.currentTimeMillis();
                GregorianCalendar firstDay = ModelUtils.getCalendarForTDay(startDay);
                GregorianCalendar lastDay = ModelUtils.getCalendarForTDay(startDay + RANGE_LENGTH);
                // The window runs from one second after the chunk's first day starts to one second
                // before the day after the chunk starts.
                long firstTime = firstDay.getTimeInMillis() + 1000;
                long lastTime = lastDay.getTimeInMillis() - 1000;
                int firstOffset = firstDay.getTimeZone().getOffset(firstTime);
                int lastOffset = lastDay.getTimeZone().getOffset(lastTime);
                // A negative zone offset moves the start earlier and a positive one moves the end
                // later, so the window only ever widens. At +2 hours the end moves two hours past
                // the chunk's last day, and dataForCursor drops any extra all-day instances this
                // brings in.
                if (firstOffset < 0)
                    firstTime += firstOffset;
                if (lastOffset > 0)
                    lastTime += lastOffset;
                Cursor cur = null;
                try {
                    cur = CalendarContract.Instances.query(cr, EVENT_PROJECTION, firstTime, lastTime);
                } catch (SecurityException ex) {
                    // The chunk has no events and getChunkForRange does not cache it, so the
                    // next call queries again.
                    sNoAccess = true;
                    return;
                }
                // Disabled calendars are filtered while building, so a cached chunk keeps the
                // filtering it was built with until dropCache clears it.
                HashSet<Long> disabled = App.getSettings().disabledCalendars();
                if (cur != null) {
                    while (cur.moveToNext()) {
                        long cal_id = cur.getLong(11);
                        if (disabled != null && disabled.contains(cal_id))
                            continue;
                        EventData data = EventData.dataForCursor(cur, tday, firstDay.getTimeZone());
                        if (data != null) {
                            events.add(data);
                        }
                    }
                    cur.close();
                }
            }

            void iterateDayEvents(int startTDay, int endTDay, long nativePointer, HashSet<Long> alreadyChecked) {
                for (EventData data : events) {
                    data.checkInIteration(startTDay, endTDay, nativePointer, alreadyChecked);
                }
            }

            public final ArrayList<EventData> events;
            public final int startDay;
            long lastUsed;
        }

        /**
         * Visits every chunk from the one holding startTDay to the one holding endTDay, both
         * inclusive; one checkedEvents set spans the whole call, so each instance is reported at
         * most once.
         */
        static void iterateDayEvents(int startTDay, int endTDay, long nativePointer, ContentResolver cr) {
            int startRange = rangeIndexForDay(startTDay);
            int endRange = rangeIndexForDay(endTDay);
            HashSet<Long> checkedEvents = new HashSet<Long>();
            for (int i = startRange; i <= endRange; i++) {
                EventsRange range = getChunkForRange(i, cr);
                if (range != null) {
                    range.iterateDayEvents(startTDay, endTDay, nativePointer, checkedEvents);
                }
            }
        }

        /**
         * Cached chunks keyed by chunk index; each chunk's lastUsed decides which is evicted.
         */
        static SparseArray<EventsRange> sChunks = new SparseArray<EventsRange>();

        /**
         * Returns the cached chunk, refreshing its lastUsed, or builds a new one. Eviction starts
         * only when more than RANGES_MAX_CNT (6) are held, so at most 7 stay cached: with 7, the
         * oldest by lastUsed is removed before the new chunk is added.
         */
        static EventsRange getChunkForRange(int rangeIndex, ContentResolver cr) {
            EventsRange res = sChunks.get(rangeIndex);
            if (res == null) {
                if (sChunks.size() > RANGES_MAX_CNT) { // remove oldest chunk
                    int oldestIndex = 0;
                    for (int i = 0, cnt = sChunks.size(); i < cnt; i++) {
                        if (sChunks.valueAt(i).lastUsed < sChunks.valueAt(oldestIndex).lastUsed)
                            oldestIndex = i;
                    }
                    sChunks.removeAt(oldestIndex);
                }
                res = new EventsRange(rangeIndex * RANGE_LENGTH, cr);
                if (!sNoAccess)
                    sChunks.put(rangeIndex, res);
            } else {
                res.lastUsed = System.currentTimeMillis();
            }
            return res;
        }
        
        /**
         * Called from onExtCalendarsChanged; later requests rebuild each chunk from the provider.
         */
        static void dropCache() {
            sChunks.clear();
        }
        
    }
    
}
