/*
 * Proxy for a native occurrence object whose values are read and written through getValueNamed and
 * setValueNamed, keyed by the PROP_ ids declared at the end. Typed getters cast the returned
 * values. The repeat rule is copied to and from three separate properties through a
 * RepeatRuleObject. createOccurrence asks native code to make a new object and wraps its pointer.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativePool;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;

public class OccurrenceObject extends DBObjectProxy {

    /**
     * The TYPE_ values index sClassTypes and are the values repeatsEveryNWeek compares PROP_TYPE
     * against.
     */
    public static final int TYPE_REGULAR = 0;
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_REGULAR_ONLINE = 2;
    public static final int TYPE_SINGLE_ONLINE = 3;

    static String [] sClassTypes;

    /**
     * Builds the localized labels on the first call and returns the same shared array afterwards,
     * indexed by TYPE_ value.
     */
    public static String [] getClassTypesString() {
        if (sClassTypes == null) {
            sClassTypes = new String[4];
            sClassTypes[TYPE_REGULAR] =         Global.getLocalizedString("STNewOccurrenceButtonTitle");
            sClassTypes[TYPE_SINGLE] =          Global.getLocalizedString("STNewSingleOccurrenceButtonTitle");
            sClassTypes[TYPE_REGULAR_ONLINE] =  Global.getLocalizedString("STNewRegularOnlineClassButtonTitle");
            sClassTypes[TYPE_SINGLE_ONLINE] =   Global.getLocalizedString("STNewSingleOnlineClassButtonTitle");
        }
        return sClassTypes;
    }

    /**
     * Passes the course's pointer, or 0 when course is null, and passes the type only when
     * checkDefaultName is set, otherwise -1. The returned pointer is wrapped through
     * proxyForPointer, and the NativePool is closed only after the proxy exists.
     */
    public static OccurrenceObject createOccurrence(CourseObject course, boolean checkDefaultName, int type) {
        NativePool pool = new NativePool();
        OccurrenceObject occurrence = (OccurrenceObject)ObjectProxy.proxyForPointer(
                Global.createNewObject(3, (course != null) ? course.ptr() : 0,
                        checkDefaultName ? type : -1L), OccurrenceObject.class);
        pool.close();
        return occurrence;
    }

    public OccurrenceObject(long ptr) {
        super(ptr);
    }

    @Override
    public Object getValueNamed(int valueName) {
        return super.getValueNamed(valueName);
    }

    /*
        properties
     */

    public RepeatRuleObject getRepeatRule() {
        // Builds a new RepeatRuleObject on each call; changes to it reach this object only through
        // setRepeatRule. The three properties must hold Integer values for the unboxing casts, and
        // an unknown unit number becomes WEEK.
        RepeatRuleObject repeatRule = new RepeatRuleObject();
        repeatRule.setRepeatCount((Integer)getValueNamed(PROP_REPEAT_COUNT));
        repeatRule.setRepeatUnit(RepeatRuleObject.Unit.unitFromInt((Integer) getValueNamed(PROP_REPEAT_UNIT)));
        repeatRule.setWeekdays((Integer)getValueNamed(PROP_REPEAT_WEEKDAYS));
        return repeatRule;
    }
    public void setRepeatRule(RepeatRuleObject repeatRule, boolean post) {
        // Writes the count, the unit number and the weekday mask as three separate property sets,
        // all using the same post flag.
        setValueNamed(repeatRule.getRepeatCount(), PROP_REPEAT_COUNT, post);
        setValueNamed(repeatRule.getRepeatUnit().getInt(), PROP_REPEAT_UNIT, post);
        setValueNamed(repeatRule.getWeekdays(), PROP_REPEAT_WEEKDAYS, post);
    }

    /**
     * True only for a WEEK unit on a TYPE_REGULAR or TYPE_REGULAR_ONLINE occurrence; single
     * occurrences give false even with a weekly unit.
     */
    public boolean repeatsEveryNWeek() {
        if (RepeatRuleObject.Unit.unitFromInt((Integer)getValueNamed(PROP_REPEAT_UNIT)) !=
                RepeatRuleObject.Unit.WEEK)
            return false;
        int type = (Integer)getValueNamed(PROP_TYPE);
        return (type == TYPE_REGULAR) || (type == TYPE_REGULAR_ONLINE);
    }

    public String getRepeatingString() {
        return (String)getValueNamed(PROP_REPEAT_STR);
    }

    public String getIconId() { return (String)getValueNamed(PROP_ICON_ID); }
    public int getWeekDays() { return (Integer)getValueNamed(PROP_REPEAT_WEEKDAYS); }
    public String getDisplayTitle() { return (String)getValueNamed(PROP_DISPLAY_TITLE); }
    public String getDisplayTitle2() { return (String)getValueNamed(PROP_DISPLAY_TITLE2); }
    public String getDisplayTime() { return (String)getValueNamed(PROP_DISPLAY_TIME); }
    public String getDisplayLocation() { return (String)getValueNamed(PROP_DISPLAY_LOC); }

    public CourseObject getCourse() { return (CourseObject)getValueNamed(PROP_COURSE); }
    public void setCourse(CourseObject course, boolean post) { setValueNamed(course, PROP_COURSE, post); }

    public InstructorObject [] getInstructors() { return (InstructorObject[])getValueNamed(PROP_INSTRUCTORS); }

    /*
        properties
     */

    public static final int PROP_NAME = 10200;
    /**
     * PROP_TYPE holds one of the TYPE_ values; every PROP_ id here is a key for getValueNamed and
     * setValueNamed.
     */
    public static final int PROP_TYPE = 10201;
    public static final int PROP_START = 10202;
    public static final int PROP_END = 10203;
    public static final int PROP_FROM = 10204;
    public static final int PROP_TO = 10205;
    public static final int PROP_REPEAT_UNIT = 10206;
    public static final int PROP_REPEAT_COUNT = 10207;
    public static final int PROP_REPEAT_WEEKDAYS = 10208;
    public static final int PROP_ROOM = 10209;
    public static final int PROP_BUILDING = 10210;
    public static final int PROP_INSTRUCTORS = 10211;
    public static final int PROP_WEIGHTS = 10212;
    public static final int PROP_ICON_ID = 10213;
    public static final int PROP_COURSE = 10214;
    public static final int PROP_URL = 10215;
    public static final int PROP_REPEAT_STR = 10216;
    public static final int PROP_DISPLAY_TITLE = 10220;
    public static final int PROP_DISPLAY_TIME = 10221;
    public static final int PROP_DISPLAY_LOC = 10222;
    public static final int PROP_DISPLAY_TITLE2 = 10223;
    public static final int PROP_COURSE_COLOR = 10224;

}
