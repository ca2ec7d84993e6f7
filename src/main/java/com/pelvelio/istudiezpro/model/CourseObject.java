/*
 * Proxy for a native course. The factory creates a course under a semester, and each accessor maps
 * to a property id passed to the inherited getValueNamed/setValueNamed, then casts or unboxes what
 * the core returns. Optional grade, credit and day properties fall back to a default when the core
 * returns null; the other properties are cast directly. Grading scales are flattened into a plain
 * array before they are handed to the core.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativePool;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;

public class CourseObject extends DBObjectProxy {
    public static final int PROP_NAME = 10100;
    public static final int PROP_COLOR_INDEX = 10101;
    public static final int PROP_ORDER_INDEX = 10102;
    public static final int PROP_GRADING_ENABLED = 10103;
    public static final int PROP_GRADING_WEIGHTS = 10104;
    public static final int PROP_FINAL_ENABLED = 10105;
    public static final int PROP_FINAL_GRADE = 10106;
    public static final int PROP_GRADING_SCALES = 10107;
    public static final int PROP_FINAL_GRADE_STR = 10108;
    public static final int PROP_SCALES_STRING = 10109;
    public static final int PROP_SEMESTER = 10110;
    public static final int PROP_CREDIT = 10111;
    public static final int PROP_DISPLAY_TITLE = 10120;
    public static final int PROP_DESCRIPTION = 10121;
    public static final int PROP_COLOR = 10123;
    public static final int PROP_NEXT_CLASS_DAY = 10124;

    public static CourseObject createCourse(SemesterObject semester) {
        NativePool pool = new NativePool();
        // Unlike the assignment factory, this one calls semester.ptr() directly, so the semester
        // must not be null. The pool stays open until the proxy has been built.
        long ptr = Global.createNewObject(2, semester.ptr(), 0);
        CourseObject course = (CourseObject)ObjectProxy.proxyForPointer(ptr, CourseObject.class);
        pool.close();
        return course;
    }

    public CourseObject(long ptr) {
        super(ptr);
    }

    /**
     * Reads the stored color index and lets the core turn it into a color int; the index must be
     * non-null to unbox.
     */
    public int getIntColor() {return Global.getIntColorForColorIndex((Integer)getValueNamed(PROP_COLOR_INDEX));}

    public String getName() {return (String)getValueNamed(PROP_NAME);}

    /**
     * delayUntilBatchChangeCompletion is forwarded to the core together with the new name.
     */
    public void setName(String name, boolean delayUntilBatchChangeCompletion) {
        setValueNamed(name, PROP_NAME, delayUntilBatchChangeCompletion);
    }

    public String getOrderIndex() {return (String)getValueNamed(PROP_ORDER_INDEX);}

    /**
     * Unboxing requires the core to return a non-null Boolean for this property.
     */
    public boolean isGradingEnabled() {return (boolean)getValueNamed(PROP_GRADING_ENABLED);}

    public void setGradingEnabled(boolean enabled) {setValueNamed(enabled, PROP_GRADING_ENABLED, false);}

    public GradingWeightObject[] getGradingWeights() {return (GradingWeightObject[])getValueNamed(PROP_GRADING_WEIGHTS);}

    public void setGradingWeights(Object[] weights) {setValueNamed(weights, PROP_GRADING_WEIGHTS, false);}

    public GradingScaleSet getGradingScales() {return (GradingScaleSet)getValueNamed(PROP_GRADING_SCALES);}

    /**
     * Flattens the items into triples of name, min and max. Two items become a 6-element array
     * laid out as name0, min0, max0, name1, min1, max1. A null array sends null to the core.
     */
    public void setGradingScales(GradingScaleSet.GradingScaleItem[] items) {
        Object[] val = null;
        if (items != null) {
            final int count = items.length;
            int idx = 0;
            val = new Object[count * 3];

            // idx advances by 3 in step with i, so item i fills slots 3i through 3i+2.
            for (int i = 0; i < count; ++i, idx += 3) {
                val[idx + 0] = items[i].getName();
                val[idx + 1] = items[i].getMinValue();
                val[idx + 2] = items[i].getMaxValue();
            }
        }
        setValueNamed(val, PROP_GRADING_SCALES, false);
    }

    public String getGradingScalesString() {return (String)getValueNamed(PROP_SCALES_STRING);}

    public int getColorIndex() {
        // Unboxing requires a non-null Integer from the core.
        return (Integer)getValueNamed(PROP_COLOR_INDEX);
    }

    public void setColorIndex(int index, boolean delayUntilBatchChangeCompletion) {
        setValueNamed(index, PROP_COLOR_INDEX, delayUntilBatchChangeCompletion);
    }

    public String getDisplayTitle() {return (String)getValueNamed(PROP_DISPLAY_TITLE);}

    public String getDescription() {return (String)getValueNamed(PROP_DESCRIPTION);}

    public boolean getFinalGradeEnabled() {
        // A null from the core reads as false.
        Object v = getValueNamed(PROP_FINAL_ENABLED);
        return v != null ? (Boolean)v : false;
    }

    public void setFinalGradeEnabled(boolean e) {setValueNamed(e, PROP_FINAL_ENABLED, false);}

    public float getFinalGrade() {
        // A null from the core reads as 0.
        Object v = getValueNamed(PROP_FINAL_GRADE);
        return v != null ? (Float)v : 0;
    }

    public void setFinalGrade(float grade) {
        setValueNamed(grade, PROP_FINAL_GRADE, false);
    }

    public float getCredits() {
        // This follows the same null-to-0 rule as getFinalGrade.
        Object credits = getValueNamed(PROP_CREDIT);
        if (credits != null) {
            return (Float)credits;
        } else
            return 0;
    }

    public void setCredits(float credits) {
        setValueNamed(credits, PROP_CREDIT, false);
    }

    public String getFinalGradeString() {return (String)getValueNamed(PROP_FINAL_GRADE_STR);}

    public SemesterObject getSemester() {return (SemesterObject)getValueNamed(PROP_SEMESTER);}

    /// @return day of next class or -1 for none scheduled
    public int getNextClassDay() {
        Integer v = (Integer)getValueNamed(PROP_NEXT_CLASS_DAY);
        return v != null ? v : -1;
    }

    @Override
    public String getNameForUI() {
        return getDisplayTitle();
    }

    public boolean canBeGraded() {
        // Both the app-wide grade setting and the course's own flag must be on. When grades are
        // off app-wide, the course property is not read at all.
        return App.getSettings().gradesEnabled() && isGradingEnabled();
    }
}
