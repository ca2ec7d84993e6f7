/*
 * Edits the grading scales of one course, building on the shared list logic of
 * GradingScalesBaseFragment. The course comes from setCourse or, after recreation, from its saved
 * serial representation. onCreateView then starts the list either with the scales the base class
 * already holds or with the course's own scales. saveChanges writes the edited items back to the
 * course.
 */
package com.pelvelio.istudiezpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.CourseObject;

public class CourseGradingScalesFragment extends GradingScalesBaseFragment {
    /**
     * Bundle key for the course's serial representation.
     */
    final static String STATE_COURSE = "course";

    CourseObject mCourse;

    public CourseGradingScalesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // A saved state replaces any course set before the view was created.
        if (savedInstanceState != null) {
            ObjectProxy proxy = ObjectProxy.fromSerialRepresentation(savedInstanceState.getString(STATE_COURSE), null);
            mCourse = (CourseObject) proxy;
        }

        if (mCourse != null) {
            // When the base fragment already has scales, those are kept rather than reloaded from
            // the course.
            if (scalesWereSet())
                startWithCurrentScales();
            else
                startWithScales(null, mCourse != null ? mCourse.getGradingScales() : null);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mCourse != null)
            outState.putString(STATE_COURSE, mCourse.serialRepresentation());

        super.onSaveInstanceState(outState);
    }

    public void setCourse(CourseObject course) {
        mCourse = course;

        // Reloads the list from the new course only when the view exists; otherwise onCreateView
        // does it.
        if (getView() != null)
            startWithScales(null, mCourse != null ? mCourse.getGradingScales() : null);
    }

    @Override
    public boolean saveChanges() {
        // Always reports success; without a course nothing is written, and with no scale set null
        // is passed to the course.
        if (mCourse != null)
            mCourse.setGradingScales(mScaleSet != null ? mScaleSet.getItems() : null);

        return true;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.dlg_recyclerview;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_course_grading_scales;
    }
}
