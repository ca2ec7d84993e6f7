/*
 * Shows one level of a settings tree, rooted at a SettingsItem, as a grouped RecyclerView list,
 * reads and writes each value through a SettingsListDataSource, and opens popup editors for
 * choice, duration and text properties. onCreateView restores the saved root representation and
 * last clicked row, lets SettingsActivity adjust this fragment, and registers for settings and
 * sync changes, running each handler once so that mInvisibleItems is filled in. Only then does it
 * build the view and reload the root's caches. Popup edits come back through the callback methods,
 * which write to the data source and refresh the row recorded in mLastPropertyItemIdx. Switch rows
 * write booleans directly and tell the adapter when a group expands or collapses.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.ConfirmationCallback;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.fragments.RecyclerViewFragment;
import com.pelvelio.istudiezpro.utils.SyncUtils;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;

import java.util.HashSet;

/**
 * The fragment acts as the adapter's grouped data source, its delegate and its holder factory. It
 * also receives callbacks from the settings store, the sync status and the edit popups.
 */
public class SettingsListFragment extends RecyclerViewFragment
        implements RecyclerViewAdapter.GrouppedDataSource, RecyclerViewAdapter.GrouppedDelegate,
        SettingsStorage.SettingsChangedListener,
        PropertyEditPopup.PropertyEditPopupCallback, PropertyEditPopup.PropertyEditPopupMultiCallback,
        SyncUtils.SyncStatChangedCallback {

    /**
     * Serialized form of the root item. It is kept across recreation and handed to
     * SettingsActivity.adjustChildFragment in onCreateView.
     */
    String mRootItemRep;
    /**
     * Stays null until something assigns it. Every adapter callback that guards it then reports
     * zero items, zero groups or a null item.
     */
    SettingsItem mRootItem;
    /**
     * These defaults are replaced by dimension resources in onCreateView. ViewHolder.adjust
     * applies them as the icon container width, depending on whether a row has an icon.
     */
    int mLeftAreaWidthWithIcon = 100, mLeftAreaWidthNoIcon = 20;
    /**
     * Needed for click handling and for switch writes. When it is null, a click the activity does
     * not take does nothing.
     */
    SettingsListDataSource mDataSource;

    /**
     * Ids of rows to hide. onSyncStatusChanged and onSettingsChanged update the set before they
     * reload the root caches with this fragment.
     */
    HashSet<Integer> mInvisibleItems = new HashSet<>();

    /**
     * Adapter position of the last clicked row, recorded before an editor opens so that the edit
     * callback can refresh that row. The value -1 means no row, and that value is not saved to the
     * state bundle.
     */
    int mLastPropertyItemIdx = -1;

    /**
     * Shared by all view holders. adjust sets it while it checks a switch from code, so that the
     * change listener does not write the same value back to the data source.
     */
    boolean mIgnoreCheckChange;

    /**
     * Supplies and stores every setting value that the rows show, keyed by item or property id,
     * including choice lists and dialog notes.
     */
    public interface SettingsListDataSource {
        boolean getSettingBooleanValueForId(int itemId);
        String getSettingStringValueForId(int itemId);
        int getSettingIntValueForId(int itemId);
        void setSettingBooleanValueForId(boolean value, int itemId);
        void setSettingStringValueForId(String value, int itemId);
        void setSettingIntValueForId(int value, int itemId);
        String getSettingDialogNotesForId(int itemId);

        String[] getPopupStringsForProperty(int propertyId);
        int getSelectedIndexForProperty(int propertyId);
        void setSelectedIndexForProperty(int selected, int propertyId);

        boolean[] getSelectedIndicesForProperty(int propertyId);
        /**
         * The data source reports through the callback whether the new selection was accepted.
         * onPopupPropertyChanged refreshes the row only when it was.
         */
        void setSelectedIndicesForProperty(boolean[] newSelection, int propertyId, ConfirmationCallback callback);

        Class getSubFragmentClassForProperty(int propertyId);
    }

    /**
     * Bundle keys used by onSaveInstanceState and onCreateView.
     */
    static final String STATE_ROOT_REP = "root_rep";
    static final String STATE_LAST_PROP_IDX = "last_prop_idx";

    static final String ATTR_NAME = "name";
    static final String ATTR_ID = "id";
    static final String ATTR_TYPE = "type";
    static final String ATTR_FILTER = "filter";
    static final String ATTR_ICON = "icon";
    static final String ATTR_DESCR = "description";
    static final String ATTR_HELPER_TITLE = "helperTitle";
    static final String ATTR_SAVE_TEXT = "saveButton";

    static final String TYPE_TEXT = "text";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Resources resources = getResources();
        // getDimension returns pixels as a float, so the cast drops the fraction.
        mLeftAreaWidthWithIcon = (int)resources.getDimension(R.dimen.settings_listitem_left_area);
        mLeftAreaWidthNoIcon = (int)resources.getDimension(R.dimen.listitem_header_generic_margins_left);

        // A recreated fragment takes its root and last clicked row from the bundle. Otherwise the
        // values set before attachment stay in place.
        if(savedInstanceState != null) {
            mRootItemRep = savedInstanceState.getString(STATE_ROOT_REP);
            mLastPropertyItemIdx = savedInstanceState.getInt(STATE_LAST_PROP_IDX, -1);
        }

        // This runs before the listeners fire and before the view is built, so whatever the
        // activity sets up is ready for the refreshes below.
        if(mRootItemRep != null) {
            ((SettingsActivity)getActivity()).adjustChildFragment(this, mRootItemRep);
        }

        App.getSettings().addSettingsChangedListener(0, this);

        // Running the grading handler now sets the GPA summary row's visibility before the list
        // exists. The adapter may still be null here, and the handler guards against that.
        onSettingsChanged(SettingsStorage.PARAM_GRADING_OPTIONS); // force an initial refresh

        SyncUtils.addListener(this);
        // The same early run for sync status fills in the calendar share rows' visibility.
        onSyncStatusChanged(SyncUtils.getStatus());

        // The superclass builds the view and, through createAdapter, the adapter.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The caches are reloaded after both handlers have updated mInvisibleItems.
        if(mRootItem != null) {
            mRootItem.reloadCaches(this);
        }

        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.listview_settings;
    }

    /**
     * Acts only when the root is the calendars page. Status 2 shows the share, generate and
     * enabled-info rows and hides the disabled-info row. Any other status does the reverse.
     */
    @Override
    public void onSyncStatusChanged(int status) {
        if (mRootItem != null) {
            if (mRootItem.itemId == R.id.property_calendars) {
                if (status == 2) {
                    mInvisibleItems.remove(R.id.property_cal_share);
                    mInvisibleItems.remove(R.id.property_cal_generate);
                    mInvisibleItems.remove(R.id.property_cal_share_info_enabled);
                    mInvisibleItems.add(R.id.property_cal_share_info_disabled);
                } else {
                    mInvisibleItems.add(R.id.property_cal_share);
                    mInvisibleItems.add(R.id.property_cal_generate);
                    mInvisibleItems.add(R.id.property_cal_share_info_enabled);
                    mInvisibleItems.remove(R.id.property_cal_share_info_disabled);
                }

                // The root caches are rebuilt first, then the adapter's caches are dropped, then a
                // full refresh runs, so the adapter recounts against the new visibility.
                if (mAdapter != null) {
                    mRootItem.reloadCaches(this);
                    mAdapter.clearCaches();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes both registrations made in onCreateView, so no callbacks reach this fragment
        // after its view is gone.
        App.getSettings().removeSettingsChangedListener(this);
        SyncUtils.removeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onSettingsChanged(int paramId) {
        // Only the grades page reacts to grading changes. Its GPA summary row is shown or hidden
        // by the current scale, and then the list is fully reloaded.
        if (paramId == SettingsStorage.PARAM_GRADING_OPTIONS && mRootItem != null) {
            if (mRootItem.itemId == R.id.property_grades_enabled) {
                int scale = App.getSettings().currentGradingScale();
                // The points scale hides the GPA scale summary row. Any other scale shows it.
                if (scale == SettingsStorage.GRADING_SCALE_POINTS) {
                    mInvisibleItems.add(R.id.property_grades_gpascale_summary);
                } else {
                    mInvisibleItems.remove(R.id.property_grades_gpascale_summary);
                }

                if (mAdapter != null) {
                    mRootItem.reloadCaches(this);
                    mAdapter.clearCaches();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        // This only refreshes the property_phrase_ass row. Its title comes from
        // assignmentsAgendaPlaceholderString() in nameForItem().
        if (paramId == SettingsStorage.ASS_UPCOMING_DAYS && mRootItem != null) {
            if (mRootItem.itemId == R.id.property_appearance) {
                notifyOnPropertyChange(R.id.property_phrase_ass);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each value is written only when it is set, so a restore without the key leaves null or
        // the default of -1.
        if(mRootItemRep != null) {
            outState.putString(STATE_ROOT_REP, mRootItemRep);
        }
        if(mLastPropertyItemIdx >= 0) {
            outState.putInt(STATE_LAST_PROP_IDX, mLastPropertyItemIdx);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) {
        // The fragment is passed as data source, delegate and factory. The activity's inflater is
        // used, not the one given as a parameter.
        return new RecyclerViewAdapter(getActivity().getLayoutInflater(), this, this, this);
    }

    /**
     * Call this to set the root representation for the items
     */

    public void setItemsRootRep(String rootItemRep) {
        // This takes effect only when it is called before onCreateView, which hands the value to
        // the activity.
        mRootItemRep = rootItemRep;
    }

    /**
     * Call this to specify the implementation that will provide the values for the settings
     */
    public void setDataSource(SettingsListDataSource dataSource) {
        // This must be set before rows are bound, because adjust reads values from it.
        mDataSource = dataSource;
    }

    @Override
    protected RecyclerView.ItemDecoration createDecorator(Context c) {
        Resources r = c.getResources();
        // The same right-margin dimension is passed for both divider insets.
        return new DividerItemDecoration(c, (int)r.getDimension(R.dimen.settings_item_separator_right_margin),
                (int)r.getDimension(R.dimen.settings_item_separator_right_margin));
    }

    /*
     RecyclersView.Adapter ------ ask for the total item count
     */
    @Override
    public int getItemsCount(Object dataQueryCookie) {
        // Returns 0 while the root is unset, so the list is empty.
        return mRootItem != null?mRootItem.getItemsCount():0;
    }

    /*
     RecyclersView.Adapter ------ create a view holder - we only have one view holder in this case
     */
    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object factoryCookie, View rootView, int viewType) {
        // One holder class serves every row type; adjust branches on the item's type instead.
        return new ViewHolder(rootView);
    }

    /*
     RecyclersView.Adapter ------ the layout used for each cell
     */
    @Override
    public int getLayoutForItem(Object factoryCookie, Object object, int group, int indexInGroup) {
        // Each SettingsItem names its own layout, so rows may differ in which of the holder's
        // views exist, and the holder checks each view for null.
        return ((SettingsItem)object).layoutId;
    }

    @Override
    public Object getItemAtIndex(Object dataQueryCookie, int index) {
        return mRootItem != null?mRootItem.getItemAtIndex(index):null;
    }


    /**
     * SettingsActivity gets the first chance to handle a click. Otherwise the item type selects
     * the editor: 3 opens a multi-choice popup, 2 a single-choice popup, 7 a duration editor and 4
     * a text editor. Other types do nothing here.
     */
    @Override
    public void onRecyclerViewItemClicked(Object factoryCookie, Object object, int group, int indexInGroup) {
        // see if we want to intercept this

        FragmentActivity a = getActivity();
        SettingsActivity settingsActivity = a instanceof SettingsActivity?((SettingsActivity)a):null;

        SettingsItem item = (SettingsItem)object;

        if(settingsActivity != null && settingsActivity.onSettingItemClick(item, indexInGroup, this)) {
            return; // activity handled the click
        } else if(mDataSource != null) {

            // The position is recorded before the dialog opens, because the result arrives later
            // through a callback that has only the property id.
            mLastPropertyItemIdx = ((RecyclerViewAdapter)getRecyclerView().getAdapter()).getLastClickPosition();

            switch (item.itemType) {
                case 3:

                    PropertyEditPopup multiChoicePopup = new PropertyEditPopup();
                    multiChoicePopup.setTitle(item.name);
                    multiChoicePopup.setNotes(mDataSource.getSettingDialogNotesForId(item.itemId));
                    multiChoicePopup.setSaveButtonTitle(item.saveButtonText);
                    // The popup gets the option strings and the current selection flags. The
                    // result returns through onPopupPropertyChanged with a boolean array.
                    multiChoicePopup.setUIParams(item.itemId, mDataSource.getPopupStringsForProperty(item.itemId),
                            mDataSource.getSelectedIndicesForProperty(item.itemId));

                    multiChoicePopup.show(getActivity().getSupportFragmentManager(), "popup_editor");

                    break;

                case 2:
                {
                    PropertyEditPopup singleChoicePopup = new PropertyEditPopup();
                    singleChoicePopup.setTitle(item.name);
                    singleChoicePopup.setNotes(mDataSource.getSettingDialogNotesForId(item.itemId));
                    singleChoicePopup.setSaveButtonTitle(item.saveButtonText);
                    // The single-choice variant gets the current index, and its result returns
                    // through the int overload of onPopupPropertyChanged.
                    singleChoicePopup.setUIParams(item.itemId, mDataSource.getPopupStringsForProperty(item.itemId),
                            mDataSource.getSelectedIndexForProperty(item.itemId));

                    singleChoicePopup.show(getActivity().getSupportFragmentManager(), "popup_editor");
                }
                break;

                case 7: {
                    PropertyEditDuration durationPopup = new PropertyEditDuration();
                    durationPopup.setTitle(item.name);
                    durationPopup.setNotes(mDataSource.getSettingDialogNotesForId(item.itemId));
                    durationPopup.setUIParams(item.itemId, mDataSource.getSettingIntValueForId(item.itemId), 1);

                    durationPopup.show(getActivity().getSupportFragmentManager(), "duration_editor");
                }
                break;

                case 4:
                    final PropertyEditText textPopup = new PropertyEditText();
                    textPopup.setTitle(item.name);
                    textPopup.setNotes(mDataSource.getSettingDialogNotesForId(item.itemId));
                    // The text editor gets an inline callback instead of this fragment. It writes
                    // the string and refreshes the recorded row directly, skipping
                    // notifyOnLastPropertyChange.
                    textPopup.setUIParams(item.itemId, mDataSource.getSettingStringValueForId(item.itemId), null,
                            new PropertyEditText.PropertyEditTextCallback() {
                        @Override
                        public void onTextPropertyChanged(int propertyId, String newText) {
                            mDataSource.setSettingStringValueForId(newText, propertyId);
                            getRecyclerView().getAdapter().notifyItemChanged(mLastPropertyItemIdx);
                        }
                    });

                    textPopup.show(getActivity().getSupportFragmentManager(), "text_editor");
                    break;
            }
        }
    }

    /**
     * Popups ask which callback owns a property. This fragment answers only for properties its
     * root contains, and returns null for any other.
     */
    @Override
    public PropertyEditBaseDialog.PropertyEditBaseCallback queryCallbackForProperty(int propertyId) {
        // we accept all the properties we're handling
        return mRootItem.containsProperty(propertyId) ? this : null;
    }

    @Override
    public void onPopupPropertyChanged(int propertyId, int selected) {
        // The chosen index is stored first, so that the refreshed row reads the new value back.
        mDataSource.setSelectedIndexForProperty(selected, propertyId);
        notifyOnLastPropertyChange();
    }

    @Override
    public void onPopupPropertyChanged(int propertyId, boolean[] newSelection) {
        // The multi-choice write may be refused. The row is refreshed only when the data source
        // confirms it.
        mDataSource.setSelectedIndicesForProperty(newSelection, propertyId, new ConfirmationCallback() {
            @Override
            public void onOpertionConfirmedCB(boolean confirmed) {
                if(confirmed) {
                    notifyOnLastPropertyChange();
                }
            }
        });
    }

    /**
     * Refreshes the row of the last edited property
     */
    protected void notifyOnLastPropertyChange() {
        if(mLastPropertyItemIdx >= 0) {
            // If no row was recorded, the value is -1 and nothing is refreshed.
            getRecyclerView().getAdapter().notifyItemChanged(mLastPropertyItemIdx);
        }
    }

    /**
     * Finds a row by property id among the views that are currently attached. A row that is
     * scrolled off screen is not refreshed here; it picks up the new value when it is bound again.
     * The scan stops at the first match.
     */
    protected void notifyOnPropertyChange(int propertyId) {

        RecyclerView r = getRecyclerView();
        if (r == null) {
            return;
        }

        int cnt = r.getChildCount();
        for(int i = 0; i < cnt; i++) {
            View child = r.getChildAt(i);
            RecyclerView.ViewHolder childHolder = r.getChildViewHolder(child);
            if(childHolder instanceof ViewHolder) {
                if(((ViewHolder)childHolder).currentItemId == propertyId) {
                    getRecyclerView().getAdapter().notifyItemChanged(childHolder.getAdapterPosition());
                    break;
                }
            }
        }
    }

    @Override
    public int getGroupsCount(Object dataQueryCookie) {
        // Both group queries return 0 while the root is unset.
        return mRootItem != null?mRootItem.getGroupsCount():0;
    }

    @Override
    public int getGroupItemsCount(Object dataQueryCookie, int group) {
        return mRootItem != null?mRootItem.getGroupItemsCount(group):0;
    }


    @Override
    public boolean tryMoveItem(int from, int to) {
        // Rows cannot be reordered.
        return false;
    }

    /**
     * Returning 0 means the group gets no header. For example, a group whose header text is null
     * or empty still shows its rows, but has no header above them.
     */
    @Override
    public int getHeaderForGroup(Object factoryCookie, int group, boolean isEmpty) {
        // An empty group gets no header.
        if(isEmpty) {
            return 0;
        }
        String headerText = mRootItem.getGroupHeader(group);
        if(headerText == null || headerText.length() == 0) {
            return 0;
        }

        return R.layout.listheader_settings;
    }

    @Override
    public RecyclerViewAdapter.BaseHeaderHolder createHeaderHolder(Object factoryCookie, View rootView, int viewType) {
        return new HeaderHolder(rootView);
    }

    /**
     * Binds only the header title, read again from the root by group index at bind time.
     */
    class HeaderHolder extends RecyclerViewAdapter.BaseHeaderHolder {

        public HeaderHolder(View rootView) {
            super(rootView);
        }

        @Override
        public void adjust(RecyclerViewAdapter.BaseHeaderInfo headerInfo, Object factoryCookie) {
            String headerText = mRootItem.getGroupHeader(headerInfo.group);
            titleField.setText(headerText);
        }
    }

    /**
     * Holds the optional views of a settings row. A layout may lack any of them, so each is
     * null-checked before use.
     */
    class ViewHolder extends RecyclerViewAdapter.BaseViewHolder {

        public final TextView title;
        public final TextView value;
        public final TextView descr;
        public final ImageView icon;
        public final View iconContainer;
        public final CompoundButton swButt;

        /**
         * Set on each bind. notifyOnPropertyChange uses it to find the row for a property id.
         */
        public int currentItemId;

        public ViewHolder(View itemView) {
            super(itemView);
            descr = (TextView)itemView.findViewById(R.id.setting_description);
            title = (TextView)itemView.findViewById(R.id.setting_name);
            value = (TextView)itemView.findViewById(R.id.setting_value);
            swButt = (CompoundButton)itemView.findViewById(R.id.setting_cb);

            icon = (ImageView)itemView.findViewById(R.id.setting_icon);
            iconContainer = itemView.findViewById(R.id.setting_icon_container);

            // When the value view is itself a switch, it is the toggle. Otherwise the dedicated
            // switch view is used.
            final CompoundButton swBt = value instanceof CompoundButton?(CompoundButton)value:swButt;

            if (swBt != null) {
                // A tap anywhere on the row flips the switch, which then runs the change listener
                // below.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swBt.setChecked(!swBt.isChecked());
                    }
                });

                swBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (mIgnoreCheckChange) {
                            return;
                        }

                        // mObject is the item bound by the base holder. An item id of 0 means
                        // nothing is written.
                        int itemId = (mObject instanceof SettingsItem ? (((SettingsItem)mObject).itemId) : 0);

                        if(itemId != 0) {
                            mDataSource.setSettingBooleanValueForId(isChecked, itemId);

                            // we only know that the value has changed, not which group changed;
                            // the rootItem has to be synced to the adapter to have the same number of items

                            if((mRootItem.itemType == 6 || mRootItem.itemType == 5)
                                && mRootItem.itemId != 0 && getAdapterPosition() == 0) {

                                // the first switch controls all the remaining items
                                mAdapter.clearCaches();
                                mRootItem.reloadCaches(SettingsListFragment.this);

                                if(isChecked) {
                                    // getTotalItemsCount is read after reloadCaches, so the count
                                    // reflects all rows, including those that the switch reveals.
                                    mAdapter.notifyItemRangeInserted(1, mRootItem.getTotalItemsCount() - 1);
                                } else {
                                    mAdapter.notifyItemRangeRemoved(1, mRootItem.getTotalItemsCount() - 1);
                                }

                            } else if(mRootItem.mGroups != null) {
                                // stop at the first group with this id that has more than one item, if any

                                for (int i = 0; i < mRootItem.mGroups.size(); i++) {
                                    // A group whose id matches this switch and that has more than
                                    // one item expands or collapses below its first row. For
                                    // example, a group of length 4 that starts at position 5
                                    // inserts or removes 3 rows starting at position 6.
                                    SettingsItem.GroupInfo group = mRootItem.mGroups.get(i);
                                    if(group.itemId == itemId && group.length > 1) {
                                        // find the adapter position of the group and notify the list
                                        // for the event of items added or items removed

                                        int groupPos = mAdapter.adapterPositionForFirstObjectInGroup(i);
                                        groupPos++; // skip the group's first item, which stays visible

                                        mAdapter.clearCaches();

                                        mRootItem.reloadCaches(SettingsListFragment.this);

                                        if(isChecked) {
                                            // item added
                                            mAdapter.notifyItemRangeInserted(groupPos, group.length - 1);

                                        } else {
                                            // item removed
                                            mAdapter.notifyItemRangeRemoved(groupPos, group.length - 1);

                                        }
                                        break;
                                    }
                                }
                            }


                            // The row right after the multi-dots switch is refreshed, because the
                            // color-dots row's enabled state depends on this setting (see adjust).
                            if(itemId == R.id.property_cal_multidots) {
                                getRecyclerView().getAdapter().notifyItemChanged(getAdapterPosition() + 1);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void adjust(Object dataCookie) {
            super.adjust(dataCookie);

            SettingsItem item = (SettingsItem)dataCookie;
            this.currentItemId = item.itemId;

            // Types 5 and 6 are switch rows: the title, an optional value text, the switch state
            // and a description that is hidden when absent.
            switch (item.itemType) {
                case 5:
                case 6:
                    title.setText(nameForItem(item));

                    if (value != null) {
                        value.setText(mDataSource.getSettingStringValueForId(item.itemId));
                    }

                    if (swButt != null) {
                        // The guard is raised only for this programmatic setChecked, so binding
                        // never writes a value back to the data source.
                        mIgnoreCheckChange = true;
                        swButt.setChecked(mDataSource.getSettingBooleanValueForId(item.itemId));
                        mIgnoreCheckChange = false;
                    }

                    if(descr != null) {
                        if(item.description != null) {
                            descr.setText(item.description);
                            descr.setVisibility(View.VISIBLE);
                        } else {
                            descr.setVisibility(View.GONE);
                        }
                    }

                    // The color-dots row is enabled only while multi-dots display is on, and the
                    // whole row and its switch are enabled or disabled together.
                    if(item.itemId == R.id.property_cal_colordots) {
                        boolean enabled = App.getSettings().calDisplayMultiDots();
                        itemView.setEnabled(enabled);
                        swButt.setEnabled(enabled);
                    }

                    break;

                default:
                    // name and value

                    if(title != null) {
                        title.setText(nameForItem(item));
                    }

                    // The value text is hidden when the data source returns null. When there is no
                    // data source, the view is left untouched.
                    if (value != null) {
                        if (mDataSource != null) {
                            String stringValue = mDataSource.getSettingStringValueForId(item.itemId);
                            if (stringValue != null) { // if there is no value there is nothing to show
                                value.setText(stringValue);
                                value.setVisibility(View.VISIBLE);
                            } else {
                                value.setVisibility(View.GONE);
                            }
                        }
                    }

                    if(descr != null) {
                        // Unlike the switch branch, this sets the description even when it is null
                        // and never changes its visibility.
                        descr.setText(item.description);
                    }

                    break;
            }

            // common for all

            if(icon != null && iconContainer != null) {
                // A row with an icon gets the wider left area. A row without one hides the icon
                // and uses the narrower margin, which keeps the text aligned.
                if (item.icon != 0) {
                    icon.setImageResource(item.icon);
                    icon.setVisibility(View.VISIBLE);
                    iconContainer.getLayoutParams().width = mLeftAreaWidthWithIcon;
                } else {
                    icon.setVisibility(View.GONE);
                    iconContainer.getLayoutParams().width = mLeftAreaWidthNoIcon;
                }
            }
        }

        /**
         * Most rows show the item's stored name. The assignments-phrase row instead shows a string
         * from the settings store, which is why onSettingsChanged refreshes it when the
         * upcoming-days setting changes.
         */
        private String nameForItem(SettingsItem item) {
            switch(item.itemId) {
                case R.id.property_phrase_ass:
                    return App.getSettings().assignmentsAgendaPlaceholderString();

                default:
                        return item.name;
            }
        }
    }

    /**
     * These lifecycle overrides add nothing to the superclass behavior.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sync start and finish need no work here. Only status changes alter which calendar rows are
     * shown.
     */
    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {

    }

    /**
     * Takes no action. Icon spacing is decided per row in adjust, from each item's icon.
     */
    public void setHasIcons(boolean hasIcons) {

    }
}
