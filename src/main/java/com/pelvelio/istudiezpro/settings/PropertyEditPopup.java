/*
 * Shows a dialog with a list of strings in a RecyclerView, lets the user pick one entry or check
 * several, and on dismissal tells a callback about the choice if it differs from the starting one.
 * The caller sets it up through one of the setUIParams overloads before showing it. setupRootView
 * restores saved state and wires this object in as both data source and delegate of the adapter.
 * Clicks update the working selection. onDismiss compares it with the initial values and calls the
 * single or multi callback interface.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;

public class PropertyEditPopup extends PropertyEditBaseDialog
                               implements RecyclerViewAdapter.DataSource, RecyclerViewAdapter.Delegate {

    /**
     * Rows of the list; when null the list shows zero rows.
     */
    String[] mItems;

    /**
     * Working and starting index for single mode; onDismiss reports only when they differ.
     */
    int mSelectedIndex;
    int mSelectedIndexInitial;

    /**
     * Picks the mode: checkbox or radio layout, which selection fields are used, and which
     * callback interface the result is cast to.
     */
    boolean mIsMulti;
    /**
     * mSelectedIndices is a fresh array sized to mItems that toggles in place; the initial array
     * is kept as the caller passed it, and null there means nothing was checked.
     */
    boolean[] mSelectedIndices;
    boolean[] mSelectedIndicesInitial;

    /**
     * Only consulted when a positive button text exists.
     */
    boolean mPositiveWasPressed;

    public PropertyEditPopup() {
        super();
    }

    public void setUIParams(int propertyId, String[] items, int selectedIndex) {
        mPropertyId = propertyId;
        mItems = items;
        // Both start equal, so a dismissal without any click reports nothing.
        mSelectedIndexInitial = mSelectedIndex = selectedIndex;
        mIsMulti = false;
    }

    public void setUIParams(int propertyId, String[] items, boolean[] selectedIndices) {
        mPropertyId = propertyId;
        mItems = items;
        if (mItems != null) {
            mSelectedIndicesInitial = selectedIndices;
            mSelectedIndices = new boolean[mItems.length];
            // Copies each entry so toggling never changes the initial array that onDismiss
            // compares against; the initial array must be at least as long as items, and e.g.
            // three items with a null initial give {false,false,false}.
            for (int i = 0; i < mItems.length; i++)
                mSelectedIndices[i] = (mSelectedIndicesInitial != null) ? mSelectedIndicesInitial[i] : false;
        }
        mIsMulti = true;
    }

    public void setSaveButtonTitle(final String title) {
        // Once set, a choice counts only when this button is pressed, and a tap in single mode no
        // longer closes the dialog.
        mDialogPositiveButtonText = Global.getLocalizedString(title);
    }

    @Override
    protected void setupRootView(View rootView, Bundle savedInstanceState) {
        super.setupRootView(rootView, savedInstanceState);

        // After recreation these saved values replace whatever setUIParams left; absent keys read
        // back as null arrays or 0.
        if (savedInstanceState != null) {
            mItems = savedInstanceState.getStringArray(STATE_ITEMS);
            mIsMulti = savedInstanceState.getBoolean(STATE_IS_MULTI);
            mSelectedIndex = savedInstanceState.getInt(STATE_SELECTED_INDEX);
            mSelectedIndexInitial = savedInstanceState.getInt(STATE_SELECTED_INDEX_INITIAL);
            mSelectedIndices = savedInstanceState.getBooleanArray(STATE_SELECTED_INDS);
            mSelectedIndicesInitial = savedInstanceState.getBooleanArray(STATE_SELECTED_INDS_INITIAL);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.dlg_recyclerview);
        // The adapter pulls counts, items, layouts and view holders from this object and sends
        // clicks back to it.
        recyclerView.setAdapter(new RecyclerViewAdapter(inflater, this, this, recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        TextView notes = (TextView) rootView.findViewById(R.id.dlg_notes);
        // With no notes the text view is removed from the layout.
        if (mDialogNotes != null)
            notes.setText(Global.getLocalizedString(mDialogNotes));
        else
            notes.setVisibility(View.GONE);
    }

    /**
     * Keys shared by onSaveInstanceState and the restore in setupRootView; both sides must use the
     * same ones.
     */
    static final String STATE_IS_MULTI = "is_multi";
    static final String STATE_ITEMS = "items";
    static final String STATE_SELECTED_INDEX = "selected_index";
    static final String STATE_SELECTED_INDEX_INITIAL = "selected_index_start";
    static final String STATE_SELECTED_INDS = "selected_inds";
    static final String STATE_SELECTED_INDS_INITIAL = "selected_inds_start";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(STATE_IS_MULTI, mIsMulti);
        savedInstanceState.putInt(STATE_SELECTED_INDEX, mSelectedIndex);
        savedInstanceState.putInt(STATE_SELECTED_INDEX_INITIAL, mSelectedIndexInitial);

        // Null arrays are not written and so come back as null on restore.
        if (mItems != null)
            savedInstanceState.putStringArray(STATE_ITEMS, mItems);

        if (mSelectedIndices != null)
            savedInstanceState.putBooleanArray(STATE_SELECTED_INDS, mSelectedIndices);
        if (mSelectedIndicesInitial != null)
            savedInstanceState.putBooleanArray(STATE_SELECTED_INDS_INITIAL, mSelectedIndicesInitial);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        PropertyEditBaseCallback callback = null;
        // The activity is asked for the handler registered for this property id; without one
        // nothing is reported.
        PropertyEditBaseCallback activityCallback = findCallbackInsideActivity(mParentActivity);
        if (activityCallback != null)
            callback = activityCallback.queryCallbackForProperty(mPropertyId);

        super.onDismiss(dialog);

        // With a save button, any dismissal other than that button (for example back or an outside
        // tap) discards the change.
        if ((mDialogPositiveButtonText != null) && !mPositiveWasPressed)
            return;

        if (callback == null)
            return;

        // The comparison stops at the first index that differs from the initial state, a null
        // initial counting as all false; e.g. initial {true,false} and current {true,true} differ
        // at index 1. The callback is cast without a check, so it must implement the interface for
        // the current mode.
        if (mIsMulti) {
            boolean changed = false;
            for (int i = 0; i < mSelectedIndices.length; i++) {
                boolean selected = (mSelectedIndicesInitial != null) ? mSelectedIndicesInitial[i] : false;
                if (mSelectedIndices[i] != selected) {
                    changed = true;
                    break;
                }
            }
            if (changed)
                ((PropertyEditPopupMultiCallback)callback).onPopupPropertyChanged(mPropertyId, mSelectedIndices);
        }
        else {
            // Picking the row that was already selected reports nothing.
            if (mSelectedIndexInitial != mSelectedIndex)
                ((PropertyEditPopupCallback)callback).onPopupPropertyChanged(mPropertyId, mSelectedIndex);
        }
    }

    /**
     * Binds one row: its text comes from the item, with null shown as empty, and its checked state
     * comes from the selection at the adapter position.
     */
    class PopupViewHolder extends RecyclerViewAdapter.BaseViewHolder {
        public PopupViewHolder(View itemView) {
            super(itemView);
        }
        @Override
        public void adjust(Object object) {
            super.adjust(object);

            if (object == null)
                object = "";
            ((TextView)itemView).setText(object.toString());

            // Only checkable row layouts get a checked state.
            if (itemView instanceof Checkable) {
                int position = getAdapterPosition();
                if (!mIsMulti)
                    ((Checkable) itemView).setChecked(mSelectedIndex == position);
                else
                    ((Checkable) itemView).setChecked(mSelectedIndices[position]);
            }
        }
    }

    @Override
    public int getItemsCount(Object rv) {
        return (mItems != null) ? mItems.length : 0;
    }

    @Override
    public Object getItemAtIndex(Object rv, int position) {
        return mItems[position];
    }

    @Override
    public int getLayoutForItem(Object context, Object object, int groupNumber, int indexInGroup) {
        return (mIsMulti) ? R.layout.spinner_list_checkbox : R.layout.spinner_list_radio;
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object rv, View view, int type) {
        return new PopupViewHolder(view);
    }

    @Override
    public boolean tryMoveItem(final int from, final int to) {
        // Returning false keeps the rows from being reordered.
        return false;
    }

    @Override
    public void onRecyclerViewItemClicked(final Object context, Object rvItem, int groupNumber, int position) {

        // Also written in multi mode, where nothing reads it.
        mSelectedIndex = position;
        if (!mIsMulti) {
            // Without a save button a tap commits at once; onDismiss then reports the new index.
            if (mDialogPositiveButtonText == null) {
                getDialog().dismiss();
            }
            // Only attached rows are updated here; rows scrolled off screen get the right state
            // from adjust when they are bound again.
            RecyclerView recyclerView = (RecyclerView)context;
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (vh.itemView instanceof Checkable) {
                    ((Checkable)vh.itemView).setChecked((mSelectedIndex == vh.getAdapterPosition()));
                }
            }
        }
        else {
            // Toggles the entry and rebinds that row so adjust redraws its checkbox.
            mSelectedIndices[position] = !mSelectedIndices[position];
            RecyclerView recyclerView = (RecyclerView)context;
            recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    @Override
    protected void onPositiveButton() {
        mPositiveWasPressed = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_properties_popup;
    }

    /**
     * The multi variant receives the working mSelectedIndices array itself.
     */
    public interface PropertyEditPopupCallback extends PropertyEditBaseCallback {
        void onPopupPropertyChanged(int propertyId, int selection);
    }
    public interface PropertyEditPopupMultiCallback extends PropertyEditBaseCallback {
        void onPopupPropertyChanged(int propertyId, boolean[] selection);
    }
}
