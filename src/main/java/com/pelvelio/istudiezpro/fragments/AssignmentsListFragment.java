/*
 * Shows a scrollable list of assignments and lets the user open, complete, copy or delete them.
 * Subclasses supply the rows through createAssignmentsContainer(), and getContainer() builds that
 * container on first use. Each row is bound by AssignmentItemHolder. Ticking a row's checkbox goes
 * through QuickGradeDialog, and if that fails the box is unchecked again. The fragment registers
 * for grade-change native events when its view is created and unregisters when the view is
 * destroyed, and each such event rebinds every row. The deferred-completion flag is kept across
 * recreation through the saved instance state.
 */
package com.pelvelio.istudiezpro.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.dialogs.QuickGradeDialog;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.AssignmentUIInfo;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.GradingObject;
import com.pelvelio.istudiezpro.model.ObjectsContainer;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.util.UUID;

/**
 * Base class for fragments displaying lists of assignments.
 */
public abstract class AssignmentsListFragment extends RecyclerViewFragment
        implements RecyclerViewAdapter.Delegate,
                   RecyclerViewAdapter.LongClickDelegate,
                   NativeEventCallback {

	/**
	 * Event code given when registering in onViewCreated and compared again in onNativeEventFired,
	 * so both places must use this same value.
	 */
	static final int NATIVE_EVT_GRADE = 105;

    /**
     * Bundle key under which mDefferredCompletion is saved and restored.
     */
    static final String PARAM_DEFFERRED_COMPLETION = "defferred_completion";

    /**
     * Read each time the user toggles a row's checkbox and passed to
     * QuickGradeDialog.setGradingObjectCompleted as the deferred argument, so a change only
     * affects later toggles.
     */
    boolean mDefferredCompletion = false;
    /**
     * Built lazily by getContainer(). onDetach() invalidates it and clears it, so a fragment that
     * attaches again gets a fresh container.
     */
    ObjectsContainer mContainer;
    /**
     * Created on first call to getListenerUUID() and stays the same for the life of this instance.
     */
    String mUUID;

    public void setDefferredCompletion(boolean flag)
    {
        mDefferredCompletion = flag;
    }

    protected AssignmentsListFragment()
    {
        super();
        // Registers the database entity-type mask that this list depends on, built from types 2
        // and 9.
        setDBDependencies(Database.getMaskForEntityTypes(2, 9));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (savedInstanceState != null) {
            // The current field value is the default, so a flag set through setDefferredCompletion
            // before onCreate survives when the bundle lacks the key.
            mDefferredCompletion = savedInstanceState.getBoolean(PARAM_DEFFERRED_COMPLETION, mDefferredCompletion);
        }
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.listview_assignments;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.listview_assignments;
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedState)
    {
        // Uses getContainer() rather than the field, so the container is created here if it does
        // not exist yet.
        return new RecyclerViewAdapter(inflater, getContainer(), this, null);
    }

    /**
     * Create new assignments container.
     *
     * @return new assignments container.
     */
    protected abstract ObjectsContainer createAssignmentsContainer();

    @Override
    protected RecyclerView.ItemDecoration createDecorator(Context context)
    {
        final Resources r = context.getResources();
        // getDimension returns float pixels. The cast truncates them, so 15.7px becomes 15.
        final int left_margin = (int) r.getDimension(R.dimen.assignment_item_separator_left_margin);
        final int right_margin = (int) r.getDimension(R.dimen.assignment_item_separator_right_margin);
        return new DividerItemDecoration(context, left_margin, right_margin);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A placeholder is only created when none is set, so one installed by a subclass or by an
        // earlier view creation is kept.
        if (getPlaceholder() == null) {
            setPlaceholder(new PlaceholderPresenter(getContext(),
                                                    R.drawable.placeholder_assignments,
                                                    Global.getLocalizedString("STNoAssignmentsTitle"),
                                                    Global.getLocalizedString("STNoAssignmentsPlaceholderDescription")));
        }

        // The matching removal is in onDestroyView. Events arrive through onNativeEventFired, with
        // this fragment identified by getListenerUUID().
        Global.settingsAddOnGradeChangeListener(this, NATIVE_EVT_GRADE);
    }

    @Override
    public void onDestroyView()
    {
        // Unregisters before the view is torn down, so no grade event reaches the adapter after
        // that.
        Global.settingsRemoveOnGradeChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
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

        outState.putBoolean(PARAM_DEFFERRED_COMPLETION, mDefferredCompletion);
    }


    // ---------------------------------------------------
    // ListView creation
    // 

    public int getGrouppingMode()
    {
        // Mode 2 fills the info label with ui.shortString and shows the full course name. In
        // adjust, a subclass returning 1 or 4 shows ui.fullString in the course field instead and
        // hides the info label.
        return 2;  // show shortName in assignment item
    }

    /**
     * Get list view items' container, creating it on first use.
     *
     * @return ObjectsContainer
     */
    public ObjectsContainer getContainer()
    {
        if (mContainer == null) {
            mContainer = createAssignmentsContainer();
        }
        return mContainer;
    }

    @Override
    public int getLayoutForItem(Object context, Object object, int groupNumber, int indexInGroup)
    {
        // Every row uses the same layout, so every holder created by createViewHolder is an
        // AssignmentItemHolder.
        return (R.layout.listitem_assignment);
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View view, int viewType)
    {
        return new AssignmentItemHolder(view);
    }

    @Override
    public boolean onValidateMenuItem(MenuItem item)
    {
        // Paste is forced visible only when the clipboard holds an AssignmentObject. Otherwise the
        // decision falls to the superclass.
        if (item.getItemId() == R.id.action_paste) {
            if (ClipboardUtils.containsObjectOfClass(AssignmentObject.class)) {
                item.setVisible(true);
                return true;
            }
        }

        return super.onValidateMenuItem(item);
    }

    // ---------------------------------------------------
    // Item holder
    //
    class AssignmentItemHolder extends RecyclerViewAdapter.BaseViewHolder implements QuickGradeDialog.OnGradeWasSetListener {

        CheckBox   mCompletedCB;
        /**
         * Set while the checkbox is changed from code, so the listener does not treat that change
         * as a user completion request.
         */
        boolean    mIgnoreCheckChange;
        TextView   mNameField;
        TextView   mCourseField;
        TextView   mDescField;
        TextView   mInfoField;
        TextView   mGradeField;
        int        mDefaultInfoColor;

        public AssignmentItemHolder(View view)
        {
            super(view);
            mCompletedCB = (CheckBox) view.findViewById(R.id.checkbox_completion);
            mNameField = (TextView) view.findViewById(R.id.assignment_name);
            mDescField = (TextView) view.findViewById(R.id.assignment_description);
            mCourseField = (TextView) view.findViewById(R.id.assignment_course);
            // Captured before adjust() recolors the course field. It is the fallback colour when a
            // course has no colour (0).
            mDefaultInfoColor = mCourseField.getCurrentTextColor();
            mInfoField = (TextView) view.findViewById(R.id.assignment_label);
            mGradeField = (TextView) view.findViewById(R.id.assignment_grade);

            mCompletedCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only user changes on a bound AssignmentObject reach QuickGradeDialog. This
                    // holder is passed as the listener, so a failure comes back to
                    // onGradeChangeFailed.
                    if (!mIgnoreCheckChange && (mObject instanceof AssignmentObject)) {
                        AssignmentObject ass = (AssignmentObject) mObject;
                        QuickGradeDialog.setGradingObjectCompleted(
                                ass, null, mCompletedCB, mDefferredCompletion, false, AssignmentItemHolder.this, getContext());
                    }
                }
            });
        }

        public void onGradeWasChanged(boolean grade, GradingObject obj) {
        }
        public void onGradeChangeFailed(GradingObject obj) {
            // The guard suppresses the listener while the box is reverted; otherwise unchecking
            // would issue a new completion request.
            mIgnoreCheckChange = true;
            mCompletedCB.setChecked(false);
            mIgnoreCheckChange = false;
        }

        /**
         * setButtonTintList needs API 21. The annotation silences the lint check, and the runtime
         * check below guards older devices.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void adjust(Object data)
        {
            super.adjust(data);

            AssignmentObject ass = (AssignmentObject) data;
            // A null row returns before any view is touched, so the holder keeps whatever it
            // showed before.
            if (ass == null) return;

            AssignmentUIInfo ui = ass.getUIInfo();

            Boolean completed = (Boolean) ass.getValueNamed(GradingObject.PROP_COMPLETED);
            mIgnoreCheckChange = true;
            // A missing completed value shows as unchecked. The guard keeps this rebinding from
            // firing the completion listener.
            mCompletedCB.setChecked(completed != null ? completed.booleanValue() : false);
            mIgnoreCheckChange = false;

            String text = ass.getDisplayTitle();

            mNameField.setText(text);

            text = ass.getDescription();
            mDescField.setText(text);

            // determine if to use the UI info string or the course name
            int gMode = getGrouppingMode();
            // With the default mode 2 this is false, so the course field shows getCourseName() in
            // the course colour. With mode 1 or 4 it shows ui.fullString in the default colour.
            final boolean shortCourseName = gMode == 1 || gMode == 4;
            String course = shortCourseName ? ui.fullString : ass.getCourseName();
            mCourseField.setText(course);
            mCourseField.setVisibility(course != null && course.length() > 0 ? View.VISIBLE : View.GONE);

            int color = shortCourseName ? mDefaultInfoColor : ass.getCourseColor();
            // A colour of 0 means none is set. For example, a course without a colour falls back
            // to mDefaultInfoColor.
            color = color != 0 ? color : mDefaultInfoColor;

            mCourseField.setTextColor(color);

            // Color the checkbox if API level is high enough to be Lollipop
            if (AndroidUtils.getApiLevel() >= 21) {
                // The checkbox tint always follows the course colour, whatever the grouping mode.
                color = ass.getCourseColor();
                color = color != 0 ? color : mDefaultInfoColor;
                ColorStateList csl = ColorStateList.valueOf(color);
                mCompletedCB.setButtonTintList(csl);
            }

            text = null;

            // Only mode 2 sets label text. In every other mode text stays null and the label is
            // hidden.
            if (gMode == 2) {
                text = ui.shortString;
            }

            if (text == null || text.length() == 0) {
                mInfoField.setVisibility(View.GONE);
            } else {
                mInfoField.setVisibility(View.VISIBLE);
                mInfoField.setText(text);
            }

            text = ass.getGradeString();

            // An ungraded assignment (null or empty grade string) hides the grade field entirely.
            if (text == null || text.length() == 0) {
                mGradeField.setVisibility(View.GONE);
            } else {
                mGradeField.setVisibility(View.VISIBLE);
                mGradeField.setText(text);
            }
        }
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object object, int groupNumber, int indexInGroup)
    {
        // A click opens the assignment's detail editor.
        AssignmentDetailsFragment.EditAssignment(getActivity(), (AssignmentObject) object);
    }

    @Override
    public void onRecyclerViewItemLongClicked(Object context,
                                              final Object object,
                                              int groupNumber,
                                              int indexInGroup,
                                              final View view)
    {
        final AssignmentObject ass = (AssignmentObject) object;
        // May be null if the view is not currently held by the RecyclerView. In that case the
        // switch action below does nothing.
        final AssignmentItemHolder holder = (AssignmentItemHolder) getRecyclerView().findContainingViewHolder(view);

        if (ass != null) {
            // Completed and open assignments get different context menus.
            int menuId = ass.isCompleted() ? R.menu.context_ass_item_completed : R.menu.context_ass_item;

            MenuUtils.showContextMenu(view, menuId, new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int menuItemId = menuItem.getItemId();

                    switch (menuItemId) {
                        case R.id.action_details:
                            AssignmentDetailsFragment.EditAssignment(getActivity(), ass);
                            break;

                        case R.id.action_switch:
                            if (holder != null && holder.mCompletedCB != null) {
                                // Toggling the checkbox fires its listener, so this takes the same
                                // QuickGradeDialog path as a tap.
                                holder.mCompletedCB.setChecked(!holder.mCompletedCB.isChecked());
                            }
                            break;

                        case R.id.action_copy:
                            ClipboardUtils.copyObject(ass);
                            // Rebuilds the options menu so onValidateMenuItem can now show Paste.
                            getActivity().invalidateOptionsMenu();
                            break;

                        case R.id.action_delete:
                            ass.deleteObjectWithConfirmation(null);
                            break;
                    }

                    // Every menu selection is reported as handled, including ids not matched
                    // above.
                    return true;
                }
            });
        }
    }

    @Override
    public String getListenerUUID()
    {
    	if (mUUID == null) {
    		mUUID = UUID.randomUUID().toString();
    	}
    	return mUUID;
    }

    @Override
    public void onNativeEventFired(int eventType)
    {
        if (eventType == NATIVE_EVT_GRADE) {
        	// Any grade-setting change rebinds every row, so the grade strings are recomputed.
        	mAdapter.notifyDataSetChanged();
        }
    }
}
