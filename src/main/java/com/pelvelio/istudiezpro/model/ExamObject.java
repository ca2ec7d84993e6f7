/*
 * Wraps a native exam object and exposes its properties by numeric property ID through the
 * inherited getValueNamed accessor. createExam asks native code for a new object of native type 4
 * under an optional course, passing 0 when there is no course, and wraps the returned pointer as
 * an ExamObject. Exam-type labels are localized once and cached in a static array. Grading is
 * allowed only when the inherited settings-and-course check passes and the exam-grading setting is
 * also on.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativePool;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;

public class ExamObject extends GradingObject {

    public final static int PROP_INSTRUCTORS = 10700;
    public final static int PROP_DATE        = 10702;
    public final static int PROP_FROM        = 10703;
    public final static int PROP_TO          = 10704;
    public final static int PROP_ROOM        = 10705;
    public final static int PROP_BUILDING    = 10706;
    public final static int PROP_ICON_ID     = 10707;
    public final static int PROP_NAME        = 10708;
    public final static int PROP_NOTES       = 10709;
    public final static int PROP_TYPE        = 10710;
    public final static int PROP_URL         = 10711;
    public final static int PROP_DISPLAY_TITLE = 10720;
    public final static int PROP_DISPLAY_TIME = 10721;
    public final static int PROP_DISPLAY_LOC   = 10722;
    public final static int PROP_DISPLAY_DATE  = 10723;
    public final static int PROP_SHORT_MONTH   = 10724;
    public final static int PROP_FROM_STR      = 10725;
    public final static int PROP_TO_STR        = 10726;
    public final static int PROP_UPCOMING_HEADER = 10727;

    /**
     * Cached localized labels, filled on the first call to getExamTypesString with exactly two
     * entries.
     */
    static String sExamTypes[];

    public static ExamObject createExam(CourseObject courseObj, int exam_type) {

        NativePool pool = new NativePool();
        // 4 is the native object type for exams
        ExamObject exam = (ExamObject) ObjectProxy.proxyForPointer(
                Global.createNewObject(4,
                        courseObj != null ? courseObj.ptr() : 0, exam_type),
                ExamObject.class);
        pool.close();
        return exam;
    }

    public static String[] getExamTypesString() {
        // Labels are looked up only once, so later calls return the same array without reading the
        // localized strings again.
        if (sExamTypes == null) {
            sExamTypes = new String[2];
            sExamTypes[0] = Global.getLocalizedString("Exam");
            sExamTypes[1] = Global.getLocalizedString("STOnlineExamLabel");
        }
        return sExamTypes;
    }

    public ExamObject(long ptr) {
        super(ptr);
    }

    public InstructorObject[] getInstructors() {
        // The cast relies on the native side returning an InstructorObject array for this
        // property.
        return (InstructorObject[]) getValueNamed(PROP_INSTRUCTORS);
    }
    public String getIconId() { return (String) getValueNamed(PROP_ICON_ID); }

    /**
     * Returns true if this exam supports grading.
     */
    @Override
    public boolean canBeGraded() {
        // Both the general grades-and-course check and the exam-specific setting must hold.
        return super.canBeGraded() && App.getSettings().gradeExamsEnabled();
    }

    @Override
    public boolean canBeGraded(CourseObject course) {
        // Same combination as above, but the course check uses the passed course instead of the
        // exam's own.
        return super.canBeGraded(course) && App.getSettings().gradeExamsEnabled();
    }

}
