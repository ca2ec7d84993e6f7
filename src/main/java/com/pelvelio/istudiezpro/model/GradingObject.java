/*
 * Base class for gradable native objects. It gives typed access to completion, grade, weight and
 * course properties through numeric property IDs on the inherited getValueNamed and setValueNamed.
 * Several getters take an optional course, whose pointer is passed alongside the property ID, or 0
 * when the course is null. canBeGraded combines the global grades setting with the course's
 * grading flag. getFullGradeString builds the displayed text from a grade string plus the earned
 * and total values.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.FormatUtils;

public abstract class GradingObject extends DBObjectProxy {

    public final static int PROP_COMPLETED = 10900;
    public final static int PROP_COMPLETED_DEF = 10901;
    public final static int PROP_WEIGHT = 10902;
    public final static int PROP_GRADE_EARNED = 10903;
    public final static int PROP_GRADE_TOTAL  = 10904;
    public final static int PROP_WEIGHTS      = 10905;
    public final static int PROP_GRADE_STR    = 10906;
    public final static int PROP_NEED_AUTO_GRADE = 10907;
    public final static int PROP_CAN_HAVE_WEIGHT = 10908;
    public final static int PROP_COURSE = 10909;
    public final static int PROP_COURSE_NAME = 10910;
    public final static int PROP_COLOR = 10911;

    protected GradingObject(long ptr) {
        super(ptr);
    }

    public boolean isCompleted() { return (Boolean) getValueNamed(PROP_COMPLETED); }

    public boolean setCompleted(boolean value, boolean as_default, boolean notify) {
        // as_default writes the separate default-completion property instead of the plain
        // completed one.
        return setValueNamed(value, as_default ? PROP_COMPLETED_DEF : PROP_COMPLETED, notify);
    }

    /**
     * Calls setValueNamed three times (earned grade, total grade and completed flag).
     * Returns true if any of the calls returned true.
     */
    public boolean setCompleteWithGrade(float earned, float total, boolean as_default, boolean notify) {
        // Earned and total are always written with notify true; only the final completed-flag
        // write uses the caller's notify argument.
        boolean res = setValueNamed(earned, PROP_GRADE_EARNED, true);
        // |= does not short-circuit, so all three writes happen even after one of them returns
        // true.
        res |= setValueNamed(total, PROP_GRADE_TOTAL, true);
        res |= setValueNamed(true, as_default ? PROP_COMPLETED_DEF : PROP_COMPLETED, notify);
        return res;
    }

    public CourseObject getCourse() { return (CourseObject) getValueNamed(PROP_COURSE); }

    public void setCourse(CourseObject co, boolean notify) { setValueNamed(co, PROP_COURSE, notify);}

    /**
     * Returns true if this element is grade-able. Should be used before any
     * attempt to set/get grades!
     */
    public boolean canBeGraded() {
        // Returns false when grades are off globally, when there is no course, or when the course
        // has grading disabled.
        if (!App.getSettings().gradesEnabled())
            return false;
        CourseObject co = getCourse();
        return co != null && co.isGradingEnabled();
    }

    // Same as canBeGraded() but accepts the passed course instead of getCourse().
    public boolean canBeGraded(CourseObject course) {
        return App.getSettings().gradesEnabled() && course != null && course.isGradingEnabled();
    }

    public boolean canHaveWeight() { return (Boolean) getValueNamed(PROP_CAN_HAVE_WEIGHT); }
    public boolean shouldAutoGrade() { return (Boolean) getValueNamed(PROP_NEED_AUTO_GRADE); }
    public GradingWeightObject[] getAllGradingWeights() { return (GradingWeightObject[]) getValueNamed(PROP_WEIGHTS);}

    public boolean canHaveWeight(CourseObject course) { return (Boolean) getValueNamed(PROP_CAN_HAVE_WEIGHT, course != null ? course.ptr() : 0); }
    public boolean shouldAutoGrade(CourseObject course) { return (Boolean) getValueNamed(PROP_NEED_AUTO_GRADE, course != null ? course.ptr() : 0); }
    public GradingWeightObject[] getAllGradingWeights(CourseObject course) { return (GradingWeightObject[]) getValueNamed(PROP_WEIGHTS, course != null ? course.ptr() : 0);}

    public GradingWeightObject getGradingWeight() { return (GradingWeightObject) getValueNamed(PROP_WEIGHT); }
    public void setGradingWeight(GradingWeightObject go) { setValueNamed(go, PROP_WEIGHT, false); }

    public String getGradeString() { return (String) getValueNamed(PROP_GRADE_STR); }
    public String getGradeString(CourseObject course) { return (String) getValueNamed(PROP_GRADE_STR, course != null ? course.ptr() : 0); }
    public String getFullGradeString(String grade_str) {
        // A null grade string always gives the localized no-grade text, even on the points scale.
        if (grade_str == null) return Global.getLocalizedString("No grade");
        // the points scale shows the grade string alone
        if (App.getSettings().currentGradingScale() == SettingsStorage.GRADING_SCALE_POINTS)
            return grade_str;
        float earned = getEarnedValue(), total = getTotalValue();
        // Earned and total both within 0.00001 of zero count as no grade, so a 0 of 0 result is
        // never shown.
        if (earned > -0.00001f && earned < 0.00001f && total > -0.00001f && total < 0.00001f)
            return Global.getLocalizedString("No grade");
        // Otherwise the grade string is followed by earned and total in parentheses, e.g. grade B
        // with 8 and 10 gives "B (8 of 10)", with the numbers as FormatUtils.formatFloat renders
        // them.
        return grade_str + " (" + FormatUtils.formatFloat(earned, false)
                + " " + Global.getLocalizedString("of") + " "
                +FormatUtils.formatFloat(total, false) + ")";
    }

    /**
     * Don't call unless canBeGraded()!
     */
    public float getEarnedValue() { return (Float)getValueNamed(PROP_GRADE_EARNED); }

    /**
     * Don't call unless canBeGraded()!
     */
    public float getTotalValue() { return (Float)getValueNamed(PROP_GRADE_TOTAL); }
}
