/*
 * Shows assignments grouped under headers, optionally limited to one course, with an optional
 * statistics cell on top. Filter and grouping are passed to the AssignmentsContainer, which
 * reports the grouping it actually applied. Both values are saved with the course in the instance
 * state and restored on view creation. While a course is set, the adapter is told grouping 4, but
 * header coloring still follows the stored grouping. The paste action picks its target from the
 * course or the filter.
 */
package com.pelvelio.istudiezpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.AssignmentsContainer;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.ObjectsContainer;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;

public class GrouppedAssignmentsListFragment  extends AssignmentsListFragment
                                              implements RecyclerViewAdapter.GrouppedDelegate{

    static final String STATE_FILTERING = "filtering";
    static final String STATE_GROUPPING = "groupping";
    static final String STATE_COURSE = "course";

    private int mFilter;
    private int mGroupping;
    private CourseObject mCourse;
    private ObjectProxy mCourseStatistics;

    @Override
    protected ObjectsContainer createAssignmentsContainer() {
        // The container gets whatever course is set at creation time, so mCourse has to be set
        // before the container is built.
        AssignmentsContainer container = new AssignmentsContainer();
        container.setCourse(mCourse);
        return container;
    }

    @Override
    public AssignmentsContainer getContainer(){
        return (AssignmentsContainer) super.getContainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The course is restored before super.onCreateView runs, so createAssignmentsContainer
        // sees it if it is called from there. A course already given through setCourse is kept.
        if (savedInstanceState != null && mCourse == null){
            String repr = savedInstanceState.getString(STATE_COURSE);
            mCourse = (CourseObject)ObjectProxy.fromSerialRepresentation(repr, null);
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Filter and grouping are applied after super, once the container can be reached. Missing
        // keys default to 0.
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getInt(STATE_FILTERING, 0);
            mGroupping = savedInstanceState.getInt(STATE_GROUPPING, 0);
            setFilterAndGrouping(mFilter, mGroupping);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_GROUPPING, mGroupping);
        outState.putInt(STATE_FILTERING, mFilter);
        if (mCourse != null)
            outState.putString(STATE_COURSE, mCourse.serialRepresentation());
    }

    public void setFilterAndGrouping(int filter, int groupping){
        AssignmentsContainer container = getContainer();
        container.setFilterAndGrouping(filter, groupping);
        mFilter = filter;
        long native_ptr = container.getNativePtr();
        // With a native pointer, the grouping stored here is the one the container reports, so it
        // may differ from the requested value. Without a pointer, the requested value is kept.
        mGroupping = native_ptr != 0 ? Global.assignmentsContainerGetGrouping(native_ptr) : groupping;
    }

    public void setGroupping(int groupping){
        setFilterAndGrouping(mFilter, groupping);
    }

    public void setCourse(CourseObject course){
        mCourse = course;
        // An existing container is updated directly; otherwise createAssignmentsContainer applies
        // the course later.
        if (mContainer != null)
            ((AssignmentsContainer)mContainer).setCourse(course);
    }

    public void setCourseStatistics(ObjectProxy courseStatistics){
        // Turns on the top cell for the current adapter; an adapter created later gets it in
        // createAdapter. Passing null leaves a top cell that is already set in place.
        mCourseStatistics = courseStatistics;
        RecyclerViewAdapter adapter = getAdapter();
        if (adapter != null)
            adapter.setTopCellLayoutId(R.layout.topcell_planner_statistics);
    }

    public void updateCourseStatistics(){
        invalidateVisibleCells(new CellValidator() {
            @Override
            public boolean DoRefreshCell(int cellPosition, Object item) {
                // Only the cell at position 0, the top cell, is refreshed.
                return cellPosition == 0;
            }
        });
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) {
        RecyclerViewAdapter adapter = super.createAdapter(inflater, savedInstanceState);
        if (mCourseStatistics != null)
            adapter.setTopCellLayoutId(R.layout.topcell_planner_statistics);
        return adapter;
    }

    @Override
    public int getGrouppingMode(){
        int groupping = mGroupping;
        // While a course is set, 4 is reported regardless of mGroupping.
        if (mCourse != null)
            groupping = 4;
        return groupping;
    }

    @Override
    public int getHeaderForGroup(Object context, int groupPosition, boolean isEmpty) {
        // Empty groups get no header layout (0). Only groups with items use the generic header.
        return isEmpty ? 0 : R.layout.listheader_generic;
    }

    @Override
    public RecyclerViewAdapter.BaseHeaderHolder createHeaderHolder(Object context, View view, int layoutResId) {
        return new AssignmentHeaderHolder(view);
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View itemView, int layoutResId) {
        // The layout id decides the holder: the statistics top cell or a regular assignment row.
        if (layoutResId == R.layout.topcell_planner_statistics)
            return new AssignmentsTopCellHolder(itemView);
        else
            return new AssignmentsListFragment.AssignmentItemHolder(itemView);
    }

    class AssignmentHeaderHolder extends RecyclerViewAdapter.BaseHeaderHolder {
        int mDefaultColor;
        public AssignmentHeaderHolder(View itemView) {
            super(itemView);
            mDefaultColor = titleField.getCurrentTextColor();
        }

        @Override
        public void adjust(RecyclerViewAdapter.BaseHeaderInfo header, Object tag) {
            AssignmentsContainer container = getContainer();
            // Header text comes from the native container, looked up by group index.
            String headerText = Global.assignmentsContainerGetHeaderText(container.getNativePtr(), header.group);
            titleField.setText(headerText);

            int color = mDefaultColor;

            // Grouping by course: headers use the course color
            if (mGroupping == 1){
                // In this mode the header tag is an AssignmentObject. A course color of 0 counts
                // as none, and the default text color is used instead.
                AssignmentObject assignment = (AssignmentObject)tag;
                color = assignment.getCourseColor();
                if (color == 0)
                    color = mDefaultColor;
            }

            titleField.setTextColor(color);
        }
    }

    class AssignmentsTopCellHolder extends StatisticsTopCellHolder {
        public AssignmentsTopCellHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void adjust(Object tag) {
            super.adjust(tag);

            // Without statistics the cell keeps only what the superclass adjust set.
            if (mCourseStatistics == null)
                return;

            // Each call returns an array whose first element is the value text and whose second is
            // its description.
            Object[] courseStat = Global.courseStatisticsGetStrings(mCourseStatistics.ptr(), Global.COURSE_STAT_ASS_LEFT_SHORT);
            mValue1Text.setText((String)courseStat[0]);
            mValue1Descr.setText((String)courseStat[1]);

            courseStat = Global.courseStatisticsGetStrings(mCourseStatistics.ptr(), Global.COURSE_STAT_ASS_PASSED_SHORT);
            mValue2Text.setText((String)courseStat[0]);
            mValue2Descr.setText((String)courseStat[1]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_paste){
            // With a course, the paste goes into that course. Otherwise the paste goes ahead only
            // when the filter is not 2, with no course and a second argument of 1 for filter 1 and
            // 0 for any other filter. Filter 2 falls through to the superclass.
            if (mCourse != null)
                return ClipboardUtils.pasteInContext(mCourse, null);
            else if (mFilter != 2)
                return ClipboardUtils.pasteInContext(null, mFilter == 1 ? 1 : 0);
        }
        return super.onOptionsItemSelected(item);
    }

}
