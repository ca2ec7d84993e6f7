/*
 * Shows the semesters as a grouped recycler list. Each time-position group gets a header, each
 * semester gets a row with its name, description and optional GPA, and an overall GPA cell sits
 * alongside the list. The adapter reads a SemestersContainer that createAdapter creates lazily and
 * onDetach discards, and this fragment acts as the adapter's delegate, supplying the layouts, the
 * holders and the click handling. Grade setting changes arrive as native event 105 through a
 * listener that is registered in onViewCreated and removed in onDestroyView. Both those events and
 * database changes re-run validateOverallGpaUI. A long press opens a context menu for delete,
 * details and copy, and the paste menu item appears only while the clipboard holds a semester.
 */
package com.pelvelio.istudiezpro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.areas.PlannerArea;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.model.SemestersContainer;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.util.UUID;

/**
 * Acts as its own adapter delegate for item and header layouts, holders and clicks. It is also a
 * native event callback, identified by the id from getListenerUUID.
 */
public class SemestersListFragment extends RecyclerViewFragment
        implements RecyclerViewAdapter.GrouppedDelegate,
                    RecyclerViewAdapter.LongClickDelegate, NativeEventCallback {

    /**
     * Header holder that turns the group's SemesterObject into a localized section title.
     */
    class SemesterHeaderHolder extends RecyclerViewAdapter.BaseHeaderHolder {
        public SemesterHeaderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void adjust(RecyclerViewAdapter.BaseHeaderInfo info, Object groupValue) {
            // A null group value returns before anything is set, so titleField keeps whatever text
            // it already had.
            if (groupValue == null)
                return;

            SemesterObject sem = (SemesterObject)groupValue;
            int pos = sem.getTimePosition();
            String title = null;
            // Time position 1 gives "Current", 2 gives "Past" and 3 gives "Future". Any other
            // value leaves title null, and that null is then passed to getLocalizedString.
            switch (pos) {
                case 1: title = "Current"; break;
                case 2: title = "Past"; break;
                case 3: title = "Future"; break;
            }

            titleField.setText(Global.getLocalizedString(title));
        }
    }

    /**
     * Row holder for one semester; the three fields are looked up once, in the constructor.
     */
    class SemesterItemHolder extends RecyclerViewAdapter.BaseViewHolder {
        TextView mNameField;
        TextView mDescField;
        TextView mGradeField;
        public SemesterItemHolder(View itemView) {
            super(itemView);
            mNameField = (TextView)itemView.findViewById(R.id.semester_name);
            mDescField = (TextView)itemView.findViewById(R.id.semester_description);
            mGradeField = (TextView)itemView.findViewById(R.id.semester_grade);
        }

        @Override
        public void adjust(Object object) {
            super.adjust(object);

            SemesterObject sem = (SemesterObject)object;
            // A null or invalid semester returns after the base adjust, so the text fields keep
            // what they showed before.
            if (sem == null || !sem.isValid())
                return;

            mNameField.setText(sem.getDisplayName());
            mDescField.setText(sem.getDescription());
            String gpa = sem.getFormattedGPA();
            // Visibility is set in both branches because holders are reused: a row that was GONE
            // for a semester without a GPA has to be made VISIBLE again for one that has a GPA.
            if (gpa != null) {
                mGradeField.setVisibility(View.VISIBLE);
                mGradeField.setText(gpa);
            }
            else {
                mGradeField.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Data source for the adapter. It is kept across adapter recreation and invalidated and nulled
     * in onDetach, so the next createAdapter builds a fresh one.
     */
    SemestersContainer mContainer;
    /**
     * Listener id, generated lazily by getListenerUUID and then kept for this fragment instance.
     */
    String mUUID;
    /**
     * Event id given when registering the grade-change listener and matched in onNativeEventFired;
     * other ids are ignored.
     */
    static final int NATIVE_EVT_GRADE = 105;

    /**
     * Set in onViewCreated and retitled by adjustPlaceholder, which null-checks it.
     */
    TextView mTitleLabel;

    public static SemestersListFragment newInstance() {
        return new SemestersListFragment();
    }

    public SemestersListFragment() {
        // Declares, through a mask built from four entity type codes, which database entities this
        // list depends on.
        setDBDependencies(Database.getMaskForEntityTypes(2, 4, 6, 9));
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) {
        // Reuses an existing container, so recreating the adapter does not rebuild the data.
        if (mContainer == null)
            mContainer = new SemestersContainer();
        return new RecyclerViewAdapter(inflater, mContainer, this, null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.listview_semesters;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.listview_semesters;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The add button only forwards to a parent PlannerArea; under any other parent the click
        // does nothing.
        View button = view.findViewById(R.id.button_add_semester);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment f = getParentFragment();
                    if (f instanceof PlannerArea) {
                        ((PlannerArea) f).onCreateSemester();
                    }
                }
            });
        }

        TextView overall = (TextView)view.findViewById(R.id.overall_label);
        if (overall != null) {
            // The label's text from the layout is used as the localization key, and a colon is
            // appended to the translated result.
            overall.setText(Global.getLocalizedString(overall.getText().toString()) + ":");
        }

        mTitleLabel = (TextView)view.findViewById(R.id.label_semesters);

        // The placeholder is created only once and is kept when the view is recreated.
        if (getPlaceholder() == null) {
            setPlaceholder(new PlaceholderPresenter(getContext(),
                    R.drawable.placeholder_planner,
                    Global.getLocalizedString("No Semesters"),
                    Global.getLocalizedString("STNoSemestersPlaceholderDescription")));
        }

        // The GPA cell is evaluated once before the grade listener is attached; later changes come
        // through onNativeEventFired.
        validateOverallGpaUI(view);
        Global.settingsAddOnGradeChangeListener(this, NATIVE_EVT_GRADE);
    }

    @Override
    public void onDestroyView() {
        // Unregistered here, matching the registration in onViewCreated, so grade events stop once
        // the view is gone.
        Global.settingsRemoveOnGradeChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Invalidate memory container on detach
        if (mContainer != null) {
            mContainer.invalidate();
            mContainer = null;
        }
        super.onDetach();
    }

    /**
     * Shows the overall GPA cell only when grades and overall GPA are both enabled and the adapter
     * has at least one item. For example, with both settings on but zero semesters, the cell is
     * GONE. A null root view returns without changing anything.
     */
    void validateOverallGpaUI(View rootView) {
        if (rootView == null)
            return;

        SettingsStorage settings = App.getSettings();
        boolean enabled = settings.gradesEnabled() && settings.gradeOverallGPAEnabled();
        if (enabled) // Hide the cell if the list is empty
            enabled = (getAdapter() != null && getAdapter().getItemCount() != 0);

        View overall = rootView.findViewById(R.id.overall_container);
        overall.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            TextView label = (TextView)rootView.findViewById(R.id.overall_val);
            label.setText(settings.gradeOverallGPAText());
        }
    }

    @Override
    public com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter.BaseViewHolder createViewHolder(
            Object context, View view, int viewType) {
        // One holder type serves every item, whatever the viewType.
        return new SemesterItemHolder(view);
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object item, int section, int itemIndex) {
        // Tapping a semester opens its course list.
        CoursesListFragment.showSemesterCourses(getActivity(), (SemesterObject) item);
    }

    @Override
    public int getLayoutForItem(Object context, Object item, int section, int itemIndex) {
        return R.layout.listitem_semester;
    }

    @Override
    public int getHeaderForGroup(Object context, int section, boolean isEmpty) {
        // Empty groups get 0 instead of the generic header layout.
        return isEmpty ? 0 : R.layout.listheader_generic;
    }

    @Override
    public RecyclerViewAdapter.BaseHeaderHolder createHeaderHolder(Object context, View view, int viewType) {
        return new SemesterHeaderHolder(view);
    }

    @Override
    public void onRecyclerViewItemLongClicked(Object context, Object item, int section, int itemIndex, View view) {
        // A null item returns without opening the menu.
        final SemesterObject semester = (SemesterObject)item;
        if (semester == null)
            return;
        // The listener returns true for every menu id, including ids that none of the cases
        // handle.
        MenuUtils.showContextMenu(view, R.menu.context_semester_item, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        semester.deleteObjectWithConfirmation(null);
                        break;
                    case R.id.action_details:
                        SemesterDetailsFragment.EditSemester(getActivity(), semester);
                        break;
                    case R.id.action_copy:
                        ClipboardUtils.copyObject(semester);
                        // Invalidating the options menu makes it rebuild, so the paste item can
                        // reflect the newly copied semester.
                        getActivity().invalidateOptionsMenu();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public boolean onValidateMenuItem(MenuItem menuItem) {
        // Paste is forced visible only when the clipboard holds a SemesterObject; every other case
        // is left to the base class.
        if (menuItem.getItemId() == R.id.action_paste &&
                ClipboardUtils.containsObjectOfClass(SemesterObject.class)) {
            menuItem.setVisible(true);
            return true;
        }
        return super.onValidateMenuItem(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_paste) {
            ClipboardUtils.pasteInContext(null, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getListenerUUID() {
        // The UUID is generated on first request, so every later call returns the same id.
        if (mUUID == null) {
            mUUID = UUID.randomUUID().toString();
        }
        return mUUID;
    }

    @Override
    public void onNativeEventFired(int id) {
        if (id == NATIVE_EVT_GRADE) {
            // Rebinds every row so the GPA fields follow the new grade settings, then re-evaluates
            // the overall cell.
            mAdapter.notifyDataSetChanged();
            validateOverallGpaUI(getView());
        }
    }

    @Override
    public void onDBEntitiesChanged(Database database) {
        super.onDBEntitiesChanged(database);
        // The item count may have changed, so the overall cell's visibility is recomputed after
        // the base refresh.
        validateOverallGpaUI(getView());
    }

    @Override
    protected void adjustPlaceholder() {
        super.adjustPlaceholder();
        // The title switches to the localized "No Semesters" when the list is empty and to
        // "Semesters" otherwise.
        if (mTitleLabel != null) {
            mTitleLabel.setText(Global.getLocalizedString(isEmpty() ? "No Semesters" : "Semesters"));
        }
    }
}
