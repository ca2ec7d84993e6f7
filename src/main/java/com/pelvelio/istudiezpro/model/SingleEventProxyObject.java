/*
 * Wraps one day event held by the native core behind a pointer. Each getter reads a numbered
 * day-event value through getValueNamed and casts it to the expected type, and setNotes writes the
 * notes value back. The action methods hand the pointer to Global to convert a class into an exam,
 * cancel the event or serialize it. onAddAssignment takes a course from the exam or the occurrence
 * and opens the assignment editor.
 */
package com.pelvelio.istudiezpro.model;

import android.app.Activity;
import android.content.Context;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.AssignmentDetailsFragment;

import java.util.HashSet;

/**
 * One day event: a class instance, an exam or an external calendar event, read through the
 * day-event values.
 */
public class SingleEventProxyObject extends ObjectProxy {
    public static final int VAL_TITLE = 20000;
    public static final int VAL_COLOR = 20001;
    public static final int VAL_START_TIME = 20002;
    public static final int VAL_END_TIME = 20003;
    public static final int VAL_TYPE = 20004;
    public static final int VAL_FOOTER = 20005;
    public static final int VAL_TIME_RANGE = 20006;
    public static final int VAL_NOTES = 20007;
    public static final int VAL_ICON_ID = 20008;
    public static final int VAL_TDAY = 20009;
    public static final int VAL_LOCAL_EVENT_ID = 20010;
    public static final int VAL_EXAM = 20011;
    public static final int VAL_OCCURRENCE = 20012;
    public static final int VAL_INSTRUCTORS = 20013;
    public static final int VAL_GRADE_STR = 20014;
    public static final int VAL_COUNTDOWN = 20015;
    public static final int VAL_MONTH_DAY = 20016;
    public static final int VAL_SHORT_TIME_LEFT = 20021;

    public SingleEventProxyObject(long ptr) {
        super(ptr);
    }

    /**
     * This overrides the base read path, so every getter here reads day-event values from
     * Global.getDayEventValue by VAL_ index.
     */
    public Object getValueNamed(int valueIdx) {
        return Global.getDayEventValue(ptr(), valueIdx);
    }

    public String getTitle() {return (String)getValueNamed(VAL_TITLE);}

    public String getTypeString() {return (String)getValueNamed(VAL_TYPE);}

    public String getTimeRangeString() {return (String)getValueNamed(VAL_TIME_RANGE);}

    public String getLocationString() {return (String)getValueNamed(VAL_FOOTER);}

    public String getNotes() {return (String)getValueNamed(VAL_NOTES);}

    /**
     * This writes under the same VAL_NOTES index that getNotes reads.
     */
    public void setNotes(String notes) {
        Global.setDayEventValue(ptr(), VAL_NOTES, notes);
    }

    public int getColor() {return (Integer)getValueNamed(VAL_COLOR);}

    public String getIconId() {return (String)getValueNamed(VAL_ICON_ID);}

    public int getIconResourceId() {
        return ModelUtils.getIconResourceForIdentifier(App.getAppContext(), getIconId());
    }

    public int getTDay() {return (Integer)getValueNamed(VAL_TDAY);}

    public int getMonthDay() {return (Integer)getValueNamed(VAL_MONTH_DAY);}

    /**
     * Not 0 for an event of the device calendar.
     */
    public long getLocalEventId() {
        // An absent id becomes 0, which marks an event that is not from the device calendar.
        Object v = getValueNamed(VAL_LOCAL_EVENT_ID);
        return v != null ? (Long)v : 0;
    }

    public ExamObject getExam() {return (ExamObject)getValueNamed(VAL_EXAM);}

    public OccurrenceObject getOccurrence() {return (OccurrenceObject)getValueNamed(VAL_OCCURRENCE);}

    public HashSet<InstructorObject> getInstructors() {return (HashSet<InstructorObject>)getValueNamed(VAL_INSTRUCTORS);}

    public String getGradeString() {return (String)getValueNamed(VAL_GRADE_STR);}

    public String getCountdownString() {return (String)getValueNamed(VAL_COUNTDOWN);}

    /**
     * Opens a new assignment of the event's course, due on the event's day.
     */
    public void onAddAssignment(Activity activity) {
        ExamObject exam = getExam();
        OccurrenceObject occurrence = getOccurrence();
        // The exam's course is tried first, then the occurrence's. An event with neither gives a
        // null course, which is passed on as is.
        CourseObject course = exam != null ? exam.getCourse() : occurrence != null ? occurrence.getCourse() : null;
        // The new assignment's due day is the event's tday value.
        AssignmentDetailsFragment.EditAssignment(activity, AssignmentObject.createAssignment(course, getTDay()));
    }

    public void onConvertToExam(Context context, ObjectInteractionCallback callback) {
        // Global receives the callback, so Global reports when the conversion finishes, not this
        // method.
        Global.convertClassToExam(ptr(), callback);
    }

    public void onCancelEvent(Context context, ObjectInteractionCallback callback) {
        // Cancelling returns no status here, so a callback, when one is given, always hears
        // success right after the call.
        Global.cancelDayEvent(ptr());
        if (callback != null)
            callback.onObjectInteractionFinished(true);
    }

    @Override
    public String serialRepresentation() {
        // The class name and a colon go before the event's serial string, so the owning class can
        // be read back from the text.
        return getClass().getName() + ":" + Global.serialRepresentationForEvent(ptr());
    }
}
