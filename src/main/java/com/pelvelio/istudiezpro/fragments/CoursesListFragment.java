/*
 * Lists the courses of one semester in a recycler view, with a header showing the semester's name
 * and description and buttons to edit the semester, add a course or go back. A CoursesContainer
 * bound to the semester feeds the adapter, and CourseItemHolder draws each row. onViewCreated
 * registers two listeners: one for database changes that refresh the header and one for native
 * grade-setting events that rebind all rows. onDestroyView removes both. The semester survives
 * recreation as a serial representation in the saved state, and the menu copies, pastes into or
 * deletes that semester.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.CoursesContainer;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;
import com.pelvelio.istudiezpro.widgets.CircleView;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.util.UUID;

public class CoursesListFragment extends RecyclerViewFragment
    implements RecyclerViewAdapter.Delegate, NativeEventCallback {

    /**
     * Event id given when registering for grade changes and matched again in onNativeEventFired.
     */
    final static int NATIVE_EVT_GRADE = 105;
    final static String STATE_COURSES_LIST_SEMESTER_REPRESENTATION = "semester_rep_in_courses_list";

    /**
     * Expected from MainActivity's active interface, which performs navigation into a semester's
     * course list and back out of it.
     */
    public interface SemesterCoursesPresenter {
        boolean presentCoursesForSemester(Context ctx, SemesterObject semester);
        void presentSemestersOnBack();
    }

    TextView						mSemesterNameField;
    TextView						mSemesterDescField;

    CoursesContainer				mContainer;
    SemesterObject					mSemester;
    Database.EntitiesChangedListener mSemestersChangeListener;
    String							mUUID;


    /**
     * setSemester runs before any view exists here, so it only stores the field; createAdapter
     * later hands it to the container.
     */
    public static CoursesListFragment newInstance(SemesterObject semester) {
        CoursesListFragment fragment = new CoursesListFragment();
        fragment.setSemester(semester);
        return fragment;
    }

    /**
     * Does nothing unless owner is a MainActivity with a non-null active interface; the cast
     * throws if that interface is not a SemesterCoursesPresenter.
     */
    public static void showSemesterCourses(Activity owner, SemesterObject semester) {
        MainActivity mainActivity = owner instanceof MainActivity ? (MainActivity)owner : null;
        SemesterCoursesPresenter scp = mainActivity != null ? (SemesterCoursesPresenter)mainActivity.getActiveInterface() : null;

        if (scp != null)
            scp.presentCoursesForSemester(owner, semester);
    }

    public CoursesListFragment() {
        // Configured in the constructor so the base class has the dependency mask and drag
        // directions before any view is created.
        setDBDependencies(Database.getMaskForEntityTypes(2, 4, 6, 9));
        mDefaultDragDirs = 3;
    }

    public SemesterObject getSemester() {return mSemester;}

    /**
     * Safe to call before the container or header fields exist: each is updated only when present.
     */
    public void setSemester(SemesterObject newSem) {
        mSemester = newSem;
        if (mContainer != null)
            mContainer.setSemester(mSemester);

        updateHeader();
    }

    protected void updateHeader() {
        if (mSemester == null)
            return;


        if (mSemesterNameField != null)
            mSemesterNameField.setText(mSemester.getDisplayName());

        if (mSemesterDescField != null)
            mSemesterDescField.setText(mSemester.getDescription());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSemester != null)
            outState.putString(STATE_COURSES_LIST_SEMESTER_REPRESENTATION, mSemester.serialRepresentation());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These stay null when the layout lacks them; updateHeader checks before writing.
        mSemesterNameField = (TextView)view.findViewById(R.id.semester_name);
        mSemesterDescField = (TextView)view.findViewById(R.id.semester_description);
        View semesterContainer = view.findViewById(R.id.semester_container);
        if (semesterContainer != null) {
            semesterContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SemesterObject semester = getSemester();
                    SemesterDetailsFragment.EditSemester(getActivity(), semester);
                }
            });
        }

        View addCourseButton = view.findViewById(R.id.button_add_course);
        if (addCourseButton != null) {
            addCourseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseEditFragment.createAndEditCourse(getSemester(), (AppCompatActivity) getActivity());
                }
            });
        }

        View backButton = view.findViewById(R.id.nav_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = getActivity() instanceof MainActivity ? (MainActivity)getActivity() : null;
                    SemesterCoursesPresenter scp = mainActivity != null ? (SemesterCoursesPresenter)mainActivity.getActiveInterface() : null;

                    scp.presentSemestersOnBack();
                }
            });
        }

        // Restoring goes through setSemester so the container and header follow the restored
        // semester.
        if (savedInstanceState != null) {
            String semesterRep = savedInstanceState.getString(STATE_COURSES_LIST_SEMESTER_REPRESENTATION);
            if (semesterRep != null) {
                setSemester((SemesterObject)DBObjectProxy.fromSerialRepresentation(semesterRep));
            }
        }

        updateHeader();
        // The listener is kept in a field so onDestroyView can remove this exact instance; it
        // reacts only to entity type 1 and refreshes just the header.
        Database.getCurrent().addEntitiesChangedListener(mSemestersChangeListener = new Database.EntitiesChangedListener() {
            @Override
            public void onDBEntitiesChanged(Database db) {
                updateHeader();
            }
        }, Database.getMaskForEntityTypes(1));

        // Registers this fragment, identified by getListenerUUID, for grade-setting changes, which
        // arrive as NATIVE_EVT_GRADE.
        Global.settingsAddOnGradeChangeListener(this, NATIVE_EVT_GRADE);

        // The placeholder is created once and kept across view recreation.
        if (getPlaceholder() == null) {
            setPlaceholder(new PlaceholderPresenter(getContext(), R.drawable.placeholder_backup,
                    Global.getLocalizedString("No courses"),
                    Global.getLocalizedString("STEmptySemesterHelpText")));
        }
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registrations in onViewCreated; clearing the header fields makes
        // updateHeader skip them until a new view binds them.
        Global.settingsRemoveOnGradeChangeListener(this);
        Database.getCurrent().removeEntitiesChangedListener(mSemestersChangeListener);
        mSemestersChangeListener = null;
        mSemesterNameField = null;
        mSemesterDescField = null;

        super.onDestroyView();
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) {
        // Reuses the container across view recreation; it is discarded only in onDetach.
        if (mContainer == null) {
            mContainer = new CoursesContainer();
            mContainer.setSemester(mSemester);
        }
        return new RecyclerViewAdapter(inflater, mContainer, this, null);
    }

    @Override
    public void onDetach() {
        if (mContainer != null) {
            // Invalidates the container before dropping it, so the next createAdapter builds a
            // fresh one bound to the current semester.
            mContainer.invalidate();
            mContainer = null;
        }
        super.onDetach();
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View v, int viewType)
    {
        return new CourseItemHolder(v);
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object object, int groupNumber, int indexInGroup)
    {
        // Every item from the container is a course; a click opens its details.
        final CourseObject course = (CourseObject)object;
        CourseDetailsFragment.EditCourse(getActivity(), course);
    }

    @Override
    public int getLayoutForItem(Object context, Object object, int groupNumber, int indexInGroup) {
        return R.layout.listitem_course;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.listview_courses;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.listview_courses;
    }

    ///////////////////////////////////////////////////////////////////////////////////// Menu
    @Override
    public boolean onValidateMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        boolean itemValid = false;
        // Copy and delete act on the semester and are offered only on phones with a semester set;
        // paste needs a course on the clipboard. Items that are not valid here go to the base
        // class, which decides their state.
        switch (itemId) {
            case R.id.action_copy:
            case R.id.action_delete:
                itemValid = getSemester() != null && !App.getIsPad();
                break;

            case R.id.action_paste:
                itemValid = ClipboardUtils.containsObjectOfClass(CourseObject.class);
                break;
        }
        if (itemValid)
            item.setVisible(true);
        else
            return super.onValidateMenuItem(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_copy:
                ClipboardUtils.copyObject(getSemester());
                // Refreshes the menu so the paste item can be validated against the new clipboard
                // content.
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_paste:
                if (ClipboardUtils.containsObjectOfClass(CourseObject.class)) {
                    // Pastes the clipboard course with the current semester as its context.
                    ClipboardUtils.pasteInContext(getSemester(), null);
                    return true;
                }
                break;
            case R.id.action_delete:
                if (getSemester() != null) {
                    getSemester().deleteObjectWithConfirmation(null);
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //////////////////////////////////////////////// Handling grade change
    @Override
    public String getListenerUUID() {
        // Created lazily and then kept, so registration and removal use the same identifier for
        // the fragment's lifetime.
        if (mUUID == null)
            mUUID = UUID.randomUUID().toString();
        return mUUID;
    }

    @Override
    public void onNativeEventFired(int nativeEventId) {
        switch (nativeEventId) {
            case NATIVE_EVT_GRADE:
                // just refresh the adapter
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    //////////////////////////////////////////////// Classes used by this fragment
    class CourseItemHolder extends RecyclerViewAdapter.BaseViewHolder {
        CircleView						mPoint;
        TextView						mNameField;
        TextView						mDescField;

        public CourseItemHolder(View cell) {
            super(cell);

            mPoint = (CircleView)cell.findViewById(R.id.circle_view);
            mNameField = (TextView)cell.findViewById(R.id.course_name);
            mDescField = (TextView)cell.findViewById(R.id.course_description);
        }

        /**
         * Fills one row with the colour dot, display title and description; a null item leaves the
         * row as the base adjust set it.
         */
        @Override
        public void adjust(Object item) {
            super.adjust(item);

            CourseObject course = (CourseObject)item;
            if (course == null)
                return;

            int argbColor = course.getIntColor();
            mPoint.setColor(argbColor);

            String name = course.getDisplayTitle();
            mNameField.setText(name);

            String desc = course.getDescription();
            mDescField.setText(desc);
            // Hides the description line when it is null or empty so the row shows only the title.
            mDescField.setVisibility(desc != null && desc.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

}
