/*
 * Shows a course's classes and exams in a recycler list, grouped under headers on phones and laid
 * out as a grid of cards on tablets, with an optional statistics cell on top. The course given to
 * setCourse is passed to a lazily created OccurrencesContainer that feeds the adapter. loadColors
 * turns the course's color into two fields that each OccurrenceItemHolder reads when it binds a
 * row. The fragment is the adapter's delegate: it picks layouts and holders, opens an editor on a
 * tap, and shows a delete, copy or completion menu on a long press. Statistics set through
 * setCourseStatistics turn on the top cell, and only position 0 is redrawn when they change; the
 * course survives recreation as a serial string in the saved state.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.dialogs.QuickGradeDialog;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.OccurrencesContainer;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.AutoSpanGridLayoutManager;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;
import com.pelvelio.istudiezpro.widgets.RectView;

public class OccurrencesFragment extends RecyclerViewFragment implements RecyclerViewAdapter.GrouppedDelegate, RecyclerViewAdapter.LongClickDelegate{
    /**
     * Key under which onSaveInstanceState stores the course's serial string and onViewCreated
     * reads it back.
     */
    static final String STATE_COURSE = "course";

    public static OccurrencesFragment newInstance()
    {
        return new OccurrencesFragment();
    }
    /**
     * Translucent tint for the pad card background, derived from the course color in loadColors.
     */
    private int mCardBackgroundColor;
    /**
     * Opaque course color, used for the item image background and the weekday selection.
     */
    private int mImageBackgroundColor;

    /**
     * Created on first use by getContainer and dropped in onDetach, so a reattached fragment
     * builds a fresh one.
     */
    private OccurrencesContainer mContainer;
    private CourseObject mCourse;
    /**
     * When set, the adapter shows the statistics top cell at position 0.
     */
    private ObjectProxy mCourseStatistics;

    public OccurrencesFragment() {
        setDBDependencies(Database.getMaskForEntityTypes(2, 12, 13));
    }

    /**
     * The container gets the course only when it is built; later course changes reach it through
     * setCourse.
     */
    protected OccurrencesContainer getContainer()
    {
        if (mContainer == null) {
            mContainer = new OccurrencesContainer();
            mContainer.setCourse(mCourse);
        }
        return mContainer;
    }

    public void setCourse(CourseObject course)
    {
        mCourse = course;
        // With no container yet the course is only stored, and getContainer applies it once the
        // container is built.
        if (mContainer != null)
            mContainer.setCourse(mCourse);

        if (mCourse != null)
            loadColors();

    }

    public void setCourseStatistics(ObjectProxy statistics) {
        mCourseStatistics = statistics;
        // With no adapter yet, createAdapter adds the top cell later because mCourseStatistics is
        // already set.
        RecyclerViewAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.setTopCellLayoutId(R.layout.topcell_planner_statistics);
        }
        updateCourseStatistics();
    }
    public void updateCourseStatistics() {
        // Only position 0 holds the statistics cell, so that cell is refreshed and the other
        // visible rows are left alone.
        invalidateVisibleCells(new CellValidator() {
            @Override
            public boolean DoRefreshCell(int position, Object obj) {
                return position == 0;
            }
        });
    }


    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState)
    {
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(inflater, getContainer(), this, null);
        if (mCourseStatistics != null)
            adapter.setTopCellLayoutId(R.layout.topcell_planner_statistics);
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        // Tablets get a grid whose span count follows the column width dimension; phones get a
        // single vertical list.
        if (App.getIsPad()) {
            int occurrenceColumnWidth = (int)context.getResources().getDimension(R.dimen.occurrence_column_width);
            return new AutoSpanGridLayoutManager(context, occurrenceColumnWidth);
        } else {
            return new LinearLayoutManager(context);
        }
    }

    @Override
    protected RecyclerView.ItemDecoration createDecorator(Context context) {
        // Dividers are drawn only in the phone list; grid cards have none.
        return App.getIsPad() ? null : new DividerItemDecoration(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The saved course is parsed before the base view setup but applied afterwards, and only
        // if no course was set on this instance, so an explicitly set course takes priority.
        CourseObject state = null;
        if (savedInstanceState != null) {
            state = (CourseObject) ObjectProxy.fromSerialRepresentation(savedInstanceState.getString(STATE_COURSE), null);
        }

        super.onViewCreated(view, savedInstanceState);

        if(state != null && mCourse == null)
            setCourse(state);

        // A placeholder is created only when none is set, so one that already exists is kept.
        if (getPlaceholder() == null) {
            setPlaceholder(new PlaceholderPresenter(getContext(),
                    R.drawable.placeholder_backup,
                    Global.getLocalizedString("No classes"),
                    Global.getLocalizedString("STNoSchedulePlaceholderDescription")));
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        // Invalidating and clearing the container here means getContainer makes a new one the next
        // time the adapter asks for it.
        if (mContainer != null) {
            mContainer.invalidate();
            mContainer = null;
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a set course is written; onViewCreated turns this string back into a CourseObject.
        if (mCourse != null)
            outState.putString(STATE_COURSE, mCourse.serialRepresentation());
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View view, int layout){
        // The statistics layout gets the top cell holder; every other layout gets the occurrence
        // item holder.
        if (layout == R.layout.topcell_planner_statistics) {
            return new OccurrenceTopCellHolder(view);
        } else {
            return new OccurrenceItemHolder(view);
        }
    }

    @Override
    public int getHeaderForGroup(Object context, int groupIndex, boolean isEmpty){
        // 0 means no header: empty groups and the pad layout show none.
        return (isEmpty || App.getIsPad()) ? 0 : R.layout.listheader_generic;
    }

    @Override
    public RecyclerViewAdapter.BaseHeaderHolder createHeaderHolder(Object context, View view, int layout){
        // One holder type serves every group; adjust picks the title from the group's object.
        return new OccurrenceHeaderHolder(view);
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object obj, int section, int indexInGroup)
    {
        // Taps on anything other than a class or an exam are ignored.
        if (obj instanceof OccurrenceObject)
            OccurrenceDetailsFragment.EditOccurrence(getActivity(), (OccurrenceObject)obj);
        else if (obj instanceof ExamObject)
            ExamDetailsFragment.EditExam(getActivity(), (ExamObject)obj);
    }

    @Override
    public void onRecyclerViewItemLongClicked(Object context, final Object obj, int section, int indexInGroup, View view) {
        // Classes get the occurrence menu; exams get one of two menus, depending on whether they
        // are completed.
        final DBObjectProxy objectProxy = (DBObjectProxy) obj;
        if (objectProxy != null) {
            int menuRes = R.menu.context_occurrence_item;
            if (objectProxy instanceof ExamObject) {
                ExamObject exam = (ExamObject)objectProxy;
                menuRes = exam.isCompleted() ? R.menu.context_exam_item_completed : R.menu.context_exam_item;
            }
            MenuUtils.showContextMenu(view, menuRes, new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_delete:
                            objectProxy.deleteObjectWithConfirmation(null);
                            break;
                        case R.id.action_copy:
                            ClipboardUtils.copyObject(objectProxy);
                            // After copying, the activity's options menu is invalidated so it is
                            // rebuilt with the new clipboard contents.
                            getActivity().invalidateOptionsMenu();
                            break;
                        case R.id.action_switch: {
                            // Passes the exam to QuickGradeDialog to set its completed state, with
                            // the remaining arguments left null or false.
                            QuickGradeDialog.setGradingObjectCompleted((ExamObject) objectProxy, null, null, false, false, null, getContext());
                            break;
                        }
                        default:
                            break;
                    }
                    // Every menu item counts as handled, including ids that have no case here.
                    return true;
                }
            });
        }
    }

    @Override
    public void onDBEntitiesChanged(Database db)
    {
        // Colors are reloaded before delegating, so a changed course color is already in the
        // fields when the base class handles the change.
        if (mCourse != null)
            loadColors();

        super.onDBEntitiesChanged(db);
    }

    void loadColors(){
        // Example: course color 0xFF3366CC gives image color 0xFF3366CC and card color 0x403366CC,
        // which keeps the RGB and sets alpha to 0x40 (about 25% opacity); with no course the
        // values are 0 and 0x40000000.
        mImageBackgroundColor = mCourse != null ? mCourse.getIntColor() : 0;
        mCardBackgroundColor = (0x40000000 | (mImageBackgroundColor & 0x00FFFFFF));
    }

    // LayoutViewIds
    @Override
    protected int getLayoutId() {
        return R.layout.listview_occurrences;
    }

    @Override
    protected int getRecyclerViewId(){
        return R.id.occurrences_list;
    }

    @Override
    public int getLayoutForItem(Object context, Object obj, int section, int indexInGroup){
        // Classes and exams share one item layout.
        return R.layout.listitem_occurrence;
    }

/**
 * This holder is an inner class so it can read the fragment's color fields and resources.
 */
class OccurrenceItemHolder extends OccurrenceItemBaseHolder {
    RectView mRectBgr;
    public OccurrenceItemHolder(View mainView) {
        super(mainView);

        // Initialize vars
        mRectBgr = (RectView) mainView.findViewById(R.id.occurrence_pad_bgr);

        // The background rect exists only in layouts that contain it (findViewById returns null
        // otherwise), so it is null-checked here and in adjust.
        if(mRectBgr != null) {
            // The corner radius dimension is truncated to whole pixels.
            int r = (int) OccurrencesFragment.this.getResources().getDimension(R.dimen.occurrence_item_corner_r);
            mRectBgr.setCornerRadius(r);
        }
    }

    @Override
    Activity getActivity() {
        return OccurrencesFragment.this.getActivity();
    }

    @Override
    public void adjust(Object obj)
    {
        // The base class fills the content first, then the course colors are applied over it.
        super.adjust(obj);

        // Adjust colors
        mImageBgr.setColor(mImageBackgroundColor);
        mWeekdays.setSelectionColor(mImageBackgroundColor);
        if(mRectBgr != null)
            mRectBgr.setColor(mCardBackgroundColor);
    }
    }

class OccurrenceHeaderHolder extends RecyclerViewAdapter.BaseHeaderHolder {
public OccurrenceHeaderHolder(View mainView) {
        super(mainView);
        }

@Override
public void adjust(RecyclerViewAdapter.BaseHeaderInfo headerInfo, Object obj)
        {
    // The title follows the object's type: "Classes" for occurrences, "Exams" for exams, and empty
    // for null or any other object.
    if (obj != null) {
        if (obj instanceof OccurrenceObject) {
            titleField.setText(Global.getLocalizedString("Classes"));
            return;
        } else if (obj instanceof ExamObject) {
            titleField.setText(Global.getLocalizedString("Exams"));
            return;
        }
    }
    titleField.setText("");
    }
}

    class OccurrenceTopCellHolder extends StatisticsTopCellHolder {
        public OccurrenceTopCellHolder(View view) {
            super(view);
        }
        @Override
        public void adjust(Object obj){
            super.adjust(obj);
            // Without statistics only the base adjust runs, and both areas keep whatever state it
            // left them in.
            if (mCourseStatistics == null) {
                return;
            }
            // Each area is shown only if the statistics hold that kind of item, so a course with
            // exams but no classes shows just the second area.
            if (Global.courseStatisticsHasClasses(mCourseStatistics.ptr())) {
                mArea1.setVisibility(View.VISIBLE);
                // Element 0 is the value text and element 1 its description.
                Object[] property1 = Global.courseStatisticsGetStrings(mCourseStatistics.ptr(), Global.COURSE_STAT_CLASSES_LEFT);
                mValue1Text.setText((String) property1[0]);
                mValue1Descr.setText((String) property1[1]);
            } else {
                mArea1.setVisibility(View.GONE);
            }
            if (Global.courseStatisticsHasExams(mCourseStatistics.ptr())) {
                mArea2.setVisibility(View.VISIBLE);
                Object[] property2 = Global.courseStatisticsGetStrings(mCourseStatistics.ptr(), Global.COURSE_STAT_EXAMS_LEFT);
                mValue2Text.setText((String) property2[0]);
                mValue2Descr.setText((String) property2[1]);
            } else {
                mArea2.setVisibility(View.GONE);
            }
        }
    }
}
