/*
 * Fills a Spinner with the grouped course list from the current Database and keeps the chosen
 * course in an EnumObservableProperty bound to that spinner. It also acts as the spinner adapter's
 * delegate: it picks the row layouts and fills each row with the course name, a check mark tinted
 * in the course color, and a semester header on rows that start a group. Selection changes go to
 * an optional OnCourseChangedListener. The selection can be saved to a Bundle as the course's
 * serial representation and restored without notifying the listener. invalidate detaches the
 * listener and the spinner's bindings.
 */
package com.pelvelio.istudiezpro.widgets;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.BaseSpinnerAdapter;
import com.pelvelio.istudiezpro.binding.EnumItemsDataSource;
import com.pelvelio.istudiezpro.binding.EnumObservableProperty;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.binding.SpinnerBinding;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

/**
 * Helper class to assist in handling general features of a spinner full of courses.
 * <p>It maintains a reference to an {@link com.pelvelio.istudiezpro.binding.EnumObservableProperty} and corresponding binding
 * to represent the list of all available couses to choose from.
 */
public class CoursePickerHelper implements BaseSpinnerAdapter.Delegate, ObservableProperty.OnObservablePropertyChanged {
    /**
     * Built once in the constructor with the allowsNullCourse flag; adjustSpinnerView shows a null
     * item as "No course".
     */
    EnumItemsDataSource mCourses;
    EnumObservableProperty mCourseProperty;

    Spinner mCourseSpinner;
    BaseBinding mBinding;
    int mTextColorPrimary;

    public interface OnCourseChangedListener {
        public void onCourseChanged(CourseObject newCourse);
    }

    OnCourseChangedListener mListener;

    /**
     * Bundle key for the selected course's serial representation.
     */
    static final String COURSE_REP = "course";

    /**
     * True only while onLoadSavedState writes the restored course, so that write is not forwarded
     * to mListener.
     */
    boolean mIgnoreCourseChange;

    /**
     * @param spinner           Spinner view to bind with course list
     * @param allowsNullCourse  Whether including an option to pick no course is OK
     * @param currentCourse     Optional default course selection
     * @param listener          Optional delegate method to handle course selection events
     */
    public CoursePickerHelper(Spinner spinner, boolean allowsNullCourse, CourseObject currentCourse,
                              OnCourseChangedListener listener)
    {
        mCourseSpinner = spinner;

        mCourses = Database.getCurrent().getGrouppedCourses(allowsNullCourse);

        mCourseProperty = new EnumObservableProperty(mCourses, 123);
        // The flag is inverted: the property allows an unselected state only when allowsNullCourse
        // is false.
        mCourseProperty.setAllowsUnselected(!allowsNullCourse);
        // The starting value is set before this helper registers as a change listener, so it never
        // reaches mListener.
        mCourseProperty.setValue(currentCourse, this);

        mBinding = BaseBinding.bind(mCourseSpinner, mCourseProperty, SpinnerBinding.class, this);

        // Fallback tint for the check mark when a row has no Integer course color, including the
        // "no course" row.
        mTextColorPrimary = AndroidUtils.getThemeColor(android.R.attr.textColorPrimary, mCourseSpinner.getContext());

        mListener = listener;
        // The helper only listens for changes when a listener was supplied.
        if (mListener != null) {
            mCourseProperty.addOnChangedListener(this);
        }
    }

    /**
     * Removes this helper as a listener even if it was never added, then tears down every binding
     * on the spinner and releases it.
     */
    public void invalidate() {
        mCourseProperty.removeOnChangedListener(this);

        BaseBinding.destroyBindings(mCourseSpinner);
        mBinding = null;

        mCourseSpinner = null;
    }

    public EnumObservableProperty getProperty() {
        return mCourseProperty;
    }

    /**
     * BaseSpinnerAdapter Delegate implementation
     */
    @Override
    @TargetApi(21)
    public boolean adjustSpinnerView(int propNameIndex, View view, Object item, int position, boolean isDropDown, boolean isGroupHeader) {
        // Returns true only for propNameIndex 123. Any other index leaves the view untouched and
        // returns false.
        boolean toReturn = true;
        CourseObject course = null;
        SemesterObject semester = null;
        switch (propNameIndex) {
            case 123:
                // header_text may be absent from the inflated layout; it is null-checked before
                // use below.
                TextView secondaryHeader = (TextView) view.findViewById(R.id.header_text);
                TextView tv = (TextView) view.findViewById(R.id.item_text);

                if (item == null) {
                    tv.setText(Global.getLocalizedString("No course"));
                } else {
                    course = (CourseObject) item;
                    tv.setText(course.getNameForUI());
                }

                // setCheckMarkTintList needs API 21, which matches the @TargetApi(21) annotation;
                // only CheckedTextView rows are tinted.
                if (tv != null && AndroidUtils.getApiLevel() >= 21) {
                    if (tv instanceof CheckedTextView) {
                        // For example, a course whose PROP_COLOR value is an Integer tints the
                        // mark with that color. A missing or non-Integer value, or the "no course"
                        // row, keeps mTextColorPrimary.
                        Object courseColor = course != null ? course.getValueNamed(CourseObject.PROP_COLOR) : null;
                        int iColor = mTextColorPrimary;
                        if (courseColor instanceof Integer) {
                            iColor = (int)courseColor;
                        }
                        ColorStateList stateList = ColorStateList.valueOf(iColor);
                        ((CheckedTextView)tv).setCheckMarkTintList(stateList);
                    }
                }

                // The semester header shows only on the first row of a semester's group
                // (isGroupHeader) for a real course. It is hidden for the "no course" row and the
                // other rows.
                if (secondaryHeader != null) {
                    if (isGroupHeader && item != null) {
                        secondaryHeader.setVisibility(View.VISIBLE);
                        semester = course != null ? course.getSemester() : null;
                        // A course without a semester still gets a header, labelled "Unknown
                        // Semester".
                        secondaryHeader.setText(semester != null ? semester.getNameForUI() : "Unknown Semester");
                    } else {
                        secondaryHeader.setVisibility(View.GONE);
                    }
                }

                break;

            default:
                toReturn = false;
                break;
        }

        return toReturn;
    }

    public CourseObject getSelectedCourse() {
        return (CourseObject) mCourseProperty.getValue();
    }

    /**
     * ObservableProperty listener implementation
     */
    @Override
    public void onObservablePropertyChanged(ObservableProperty observable, Object prevValue) {
        // Forwards every change except the restore in onLoadSavedState, and passes the property's
        // current value, which may be null.
        if (!mIgnoreCourseChange && mListener != null) {
            CourseObject newCourse = (CourseObject)mCourseProperty.getValue();
            mListener.onCourseChanged(newCourse);
        }
    }

    /**
     * BaseSpinnerAdapter Delegate: Spinner item layout
     */
    @Override
    public int getLayoutForSpinnerItem(int binding, boolean isDrawer) {
        // When isDrawer is true the row uses spinner_list_course_picker, otherwise
        // spinner_details; the binding argument is ignored.
        return isDrawer ? R.layout.spinner_list_course_picker : R.layout.spinner_details;
    }

    @Override
    public int propertyChangedListenerPriority() {
        return 100;
    }

    /**
     * Save & Restore
     */
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no course is selected, so a later restore leaves the selection
        // as it is.
        CourseObject currentCourse = getSelectedCourse();
        if (currentCourse != null) {
            outState.putString(COURSE_REP, currentCourse.serialRepresentation());
        }
    }

    public void onLoadSavedState(Bundle savedState) {
        String courseRep = savedState != null ? savedState.getString(COURSE_REP) : null;
        CourseObject course = null;
        if (courseRep != null) {
            // The deserialized object is cast to CourseObject; a null result leaves the selection
            // unchanged.
            course = (CourseObject) ObjectProxy.fromSerialRepresentation(courseRep, null);
        }

        if (course != null) {
            // The flag is raised only around this setValue call, so any notification the call
            // triggers is not forwarded to mListener.
            mIgnoreCourseChange = true;
            mCourseProperty.setValue(course);
            mIgnoreCourseChange = false;
        }
    }
}
