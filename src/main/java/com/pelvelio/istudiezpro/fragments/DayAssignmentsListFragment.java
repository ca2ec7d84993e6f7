/*
 * Lists assignments for one day, identified by the integer mTDay, on top of
 * AssignmentsListFragment. The day arrives through setTDay or onCurrentDayChanged and is pushed
 * into the DayAssignmentsContainer if one already exists. Otherwise createAssignmentsContainer
 * applies it when the container is built. The day survives recreation through the saved-instance
 * bundle and is also the target of the paste menu action. Group headers use a single type whose
 * title is the fixed text from getHeaderText.
 */
package com.pelvelio.istudiezpro.fragments;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.areas.OverviewArea;
import com.pelvelio.istudiezpro.model.DayAssignmentsContainer;
import com.pelvelio.istudiezpro.model.ObjectsContainer;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;

// fragment with list of assignments of the current day (determined by the selected date)
public class DayAssignmentsListFragment extends AssignmentsListFragment
            implements RecyclerViewAdapter.GrouppedDelegate, OverviewArea.CurentDaySensitiveObject {

    /**
     * Stays 0 until a day is set or restored from STATE_DAY.
     */
    protected int mTDay;
    static final String STATE_DAY = "day_assignments_selected_day";

    /**
     * Every group gets the same text because the group index is ignored. It is protected, so
     * subclasses can supply real titles.
     */
    protected String getHeaderText(int group) {
        return "Header";
    }

    //////////////////////////////////
    // CurentDaySensitiveObject implementation
    //////////////////////////////////
    public void setTDay(int tDay) {
        mTDay = tDay;
        // Before the container exists the day is only stored in mTDay. createAssignmentsContainer
        // picks it up later.
        if (mContainer != null)
            getContainer().setTDay(mTDay);
    }

    @Override
    public void onCurrentDayChanged(int tDay) {
        mTDay = tDay;
        setTDay(mTDay);
    }
    //////////////////////////////////


    @Override
    public DayAssignmentsContainer getContainer() {
        // The cast holds as long as the base container is the one built by
        // createAssignmentsContainer below.
        return (DayAssignmentsContainer)super.getContainer();
    }

    @Override
    protected ObjectsContainer createAssignmentsContainer() {
        DayAssignmentsContainer ctn = new DayAssignmentsContainer();
        ctn.setTDay(mTDay);
        return ctn;
    }

    //////////////////////
    // Fragment's implementation
    //////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Restored before super.onCreate, so anything the base class builds during onCreate, such
        // as the container, sees the saved day rather than 0.
        if (savedInstanceState != null) {

            mTDay = savedInstanceState.getInt(STATE_DAY);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_DAY, mTDay);
    }

    // Extended here to handle the paste command
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Pastes into the selected day and returns the paste result. Every other item falls
            // through to the base handling.
            case R.id.action_paste:
                return ClipboardUtils.pasteInContext(null, mTDay);
        }
        return super.onOptionsItemSelected(item);
    }
    //////////////////////

    //////////////////////
    // GrouppedDelegate implementation
    //////////////////////
    @Override
    public int getHeaderForGroup(Object context, int group, boolean isEmpty) {
        // Returns 0 for every group, empty or not, so all headers share one layout choice.
        return 0;
    }

    @Override
    public RecyclerViewAdapter.BaseHeaderHolder createHeaderHolder(Object context, View v, int viewType) {
        // viewType is ignored; every header is bound by AssignmentHeaderHolder.
        return new AssignmentHeaderHolder(v);
    }
    //////////////////////


    ////////////////////////////////////////
    // AssignmentHeaderHolder definition
    ////////////////////////////////////////
    class AssignmentHeaderHolder extends RecyclerViewAdapter.BaseHeaderHolder {

        public AssignmentHeaderHolder(View v) {
            super(v);
        }

        @Override
        public void adjust(RecyclerViewAdapter.BaseHeaderInfo hInfo, Object container) {

            // titleField may be null when the header layout lacks a title view, in which case
            // nothing is set.
            if (titleField != null)
                titleField.setText(getHeaderText(hInfo.group));
        }
    }
    ////////////////////////////////////////
    // AssignmentHeaderHolder definition - end
    ////////////////////////////////////////

    @Override
    protected int getLayoutId() {
        // Overrides the base list layout with the overview-specific one.
        return R.layout.listview_assignments_overview;
    }
}
