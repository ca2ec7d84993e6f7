/*
 * Process-wide hub between the native core and Java listeners. getCurrent lazily registers the
 * instance with the core for three event contexts, and onNativeEventFired fans each event out.
 * Entity changes reach only listeners whose type mask overlaps the core's signaling mask, while
 * day-info changes reach every day listener. Shared containers for courses, instructors and day
 * attributes are built lazily under a lock on the singleton. dropCurrent swaps in a fresh instance
 * and clears the day and calendar caches.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.binding.CompositeItemsDataSource;
import com.pelvelio.istudiezpro.binding.EnumItemsDataSource;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class Database implements NativeEventCallback {
    public interface ParametersChangedListener {
        void onDBParametersChanged(Database db);
    }

    public interface EntitiesChangedListener {
        void onDBEntitiesChanged(Database db);
    }

    public interface DayInfoChangedListener {
        void onDayInfoChanged(Database db);
    }

    /**
     * Context ids given to the core at registration and handed back to onNativeEventFired to tell
     * the events apart.
     */
    static final int CONTEXT_DB_PARAMETERS = 1;
    static final int CONTEXT_DB_ENTITIES = 2;
    static final int CONTEXT_DAY_INFO = 3;

    static Database sDatabase = new Database();

    /**
     * Each entities listener maps to the bitwise OR of every mask it was added with.
     */
    HashMap<EntitiesChangedListener, Long> mEntitiesChangedListeners = new HashMap<>();
    HashSet<DayInfoChangedListener> mDayInfoChangedListeners = new HashSet<>();

    GrouppedCoursesContainer mCourses;
    CompositeItemsDataSource mCoursesWithNoCourse;

    InstructorsContainer mInstructors;
    DayAttribsContainer mDayAttribs;

    private Database() {}

    public static Database getCurrent() {
        synchronized (sDatabase) {
            // Registration with the core runs once per instance, inside the lock, so concurrent
            // first calls do not register twice.
            if (!sDatabase.mInitialized) {
                sDatabase.initializeDatabase();
                sDatabase.mInitialized = true;
            }
        }
        return sDatabase;
    }

    /**
     * The core has closed: its lists, listeners and day marks go with it (Robolectric restarts the
     * app in one process).
     */
    public static void dropCurrent() {
        // The next getCurrent call initializes the new instance, which registers it with the core
        // again.
        sDatabase = new Database();
        DayInfo.dropCache();
        // the device calendars are read again through the new app's resolver
        NativeCalendarProvider.sCals = null;
        NativeCalendarProvider.sObserverCreated = false;
        NativeCalendarProvider.EventsCache.dropCache();
    }

    protected void initializeDatabase() {
        Global.addDBParametersChangedListener(this, CONTEXT_DB_PARAMETERS);
        Global.addDBEntitiesChangedListener(this, CONTEXT_DB_ENTITIES);
        Global.addEventsCacheChangedListener(this, CONTEXT_DAY_INFO);
    }

    public EnumItemsDataSource getGrouppedCourses(boolean includeNoCourse) {
        synchronized (sDatabase) {
            // The grouped courses container is built once and reused. A new composite pairing
            // NullCourseSource with it is built on each call that asks for the no-course entry.
            if (mCourses == null)
                mCourses = new GrouppedCoursesContainer();
            if (includeNoCourse)
                mCoursesWithNoCourse = new CompositeItemsDataSource(new NullCourseSource(), mCourses);
        }
        return includeNoCourse ? mCoursesWithNoCourse : mCourses;
    }

    public InstructorsContainer getInstructors() {
        synchronized (sDatabase) {
            if (mInstructors == null)
                mInstructors = new InstructorsContainer();
        }
        return mInstructors;
    }

    public DayAttribsContainer getDayAttributes() {
        synchronized (sDatabase) {
            if (mDayAttribs == null)
                mDayAttribs = new DayAttribsContainer();
        }
        return mDayAttribs;
    }

    /**
     * Sets bit i for each entity type i: types 1 and 3 give 0b1010 = 10, and no arguments give 0.
     */
    public static long getMaskForEntityTypes(int ...entities) {
        long mask = 0;
        for (int i: entities)
            mask |= 1 << i;

        return mask;
    }

    public void addEntitiesChangedListener(EntitiesChangedListener l, long entitiesMask) {
        // Adding a listener that is already registered widens its mask: adding with 2 and then
        // with 8 leaves the mask at 10.
        if (mEntitiesChangedListeners.containsKey(l))
            entitiesMask |= mEntitiesChangedListeners.get(l);
        mEntitiesChangedListeners.put(l, entitiesMask);
    }

    public void removeEntitiesChangedListener(EntitiesChangedListener l) {
        mEntitiesChangedListeners.remove(l);
    }

    public void addDayInfoChangedListener(DayInfoChangedListener l) {
        mDayInfoChangedListeners.add(l);
    }

    public void removeDayInfoChangedListener(DayInfoChangedListener l) {
        mDayInfoChangedListeners.remove(l);
    }

    @Override
    public String getListenerUUID() {
        // Generated on first use, so the same id is returned for the life of this instance.
        if (mUUID == null)
            mUUID = UUID.randomUUID().toString();
        return mUUID;
    }

    @Override
    public void onNativeEventFired(int context) {
        switch (context) {
            case CONTEXT_DB_ENTITIES: {
                // A zero mask names no entity type, so no listener is called.
                long entitiesMask = Global.getSignalingEntitiesMask();
                if (entitiesMask != 0) {
                    for (Map.Entry<EntitiesChangedListener, Long> entry : mEntitiesChangedListeners.entrySet()) {
                        EntitiesChangedListener l = entry.getKey();
                        // A listener fires when any bit matches: a stored mask of 10 fires for a
                        // signaled mask of 8.
                        if ((entry.getValue() & entitiesMask) != 0)
                            l.onDBEntitiesChanged(this);
                    }
                }
                break;
            }
            case CONTEXT_DB_PARAMETERS: {
                break;
            }
            case CONTEXT_DAY_INFO: {
                // Every day-info listener is called, with no filtering.
                for (DayInfoChangedListener l: mDayInfoChangedListeners)
                    l.onDayInfoChanged(this);
                break;
            }
        }
    }

    /**
     * Set by getCurrent after initializeDatabase, under the singleton lock.
     */
    private boolean mInitialized = false;
    String mUUID;

    /**
     * Source with a single null item and a null label, combined with the courses to offer a
     * no-course choice.
     */
    static class NullCourseSource implements EnumItemsDataSource {
        @Override
        public boolean isOrderInverted() { return false; }
        @Override
        public int getEnumsCountForProperty(int property) { return 1; }
        @Override
        public Object getEnumAtIndexForProperty(int index, int propIndex) { return null; }
        @Override
        public String getStringForItemOrValue(Object value) { return null; }
    }
}
