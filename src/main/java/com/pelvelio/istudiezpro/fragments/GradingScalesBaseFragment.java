/*
 * A base fragment that lists the items of one grading scale set in a RecyclerView and lets the
 * user pick a template, add items, edit them and delete them. Templates come from the settings map
 * mTemplates, and mScaleSet is the set currently shown, which is usually an entry of that map.
 * Before any item is edited, createCustomSetIfNeeded copies the shown items into the map's
 * "custom" entry, so changes land there rather than on the selected template, and the adapter then
 * gets per-item notifications. startWithScales or startWithCurrentScales should run first, because
 * they fill the sorted ID and name arrays that the template popup indexes into. Selection, change
 * flag and set survive recreation through the instance-state Bundle.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.GradingScaleSet;
import com.pelvelio.istudiezpro.settings.GradingScaleItemEditor;
import com.pelvelio.istudiezpro.settings.PropertyEditBaseDialog;
import com.pelvelio.istudiezpro.settings.PropertyEditPopup;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FloatRange;
import com.pelvelio.istudiezpro.utils.JavaHelper;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

abstract public class GradingScalesBaseFragment extends RecyclerViewFragment
        implements RecyclerViewAdapter.DataSource, RecyclerViewAdapter.Delegate,
        PropertyEditPopup.PropertyEditPopupCallback {

    /**
     * The set being displayed: either the same object as an entry of mTemplates or a set passed in
     * from outside; null makes the list empty.
     */
    GradingScaleSet mScaleSet;
    /**
     * Keyed by template ID; once the custom set is created it is stored here too, so edits change
     * a map entry directly.
     */
    HashMap<String, GradingScaleSet> mTemplates = App.getSettings().gradingScaleTemplates();

    /**
     * The selected ID is compared with the initial one by hasChanges and hasChangesForAllCourses.
     */
    String mTemplateIdSelected;
    String mTemplateIdInitial;
    View mTemplateContainer;
    TextView mTemplateVal;
    /**
     * Parallel arrays: index i in the names matches index i in the IDs, and popup indices are
     * mapped back through mSortedTemplateIDs.
     */
    String[] mSortedTemplateNames;
    String[] mSortedTemplateIDs;
    /**
     * Set after each insert, edit or delete of an item, and cleared when the custom set is freshly
     * filled from another set.
     */
    boolean mCustomTemplateChanged;

    protected boolean scalesWereSet() { return mScaleSet != null; }
    /**
     * With a template ID the map entry is shown and initialScales is ignored; with a null ID
     * initialScales is shown as given.
     */
    public void startWithScales(String templateId, GradingScaleSet initialScales) {
        mTemplateIdInitial = templateId;
        mTemplateIdSelected = templateId;
        mScaleSet = mTemplateIdInitial != null ? mTemplates.get(templateId) : initialScales;

        // This also sets mTemplateIdSelected, falling back to "custom" when the ID is null.
        reloadTemplatesCache(mTemplateIdSelected);
        if (mTemplateVal != null)
            mTemplateVal.setText(mScaleSet != null ? mScaleSet.getName() : Global.getLocalizedString("None"));
    }

    /**
     * Puts the current set back into the map under its own template ID, replacing any entry with
     * that ID, so the picker lists it.
     */
    public void startWithCurrentScales() {
        if (mScaleSet != null && mScaleSet.getTemplateId() != null)
            mTemplates.put(mScaleSet.getTemplateId(), mScaleSet);
        reloadTemplatesCache(mScaleSet != null ? mScaleSet.getTemplateId() : null);
        if (mTemplateVal != null)
            mTemplateVal.setText(mScaleSet != null ? mScaleSet.getName() : Global.getLocalizedString("None"));
    }

    public void setScalesSetEnabled(boolean enabled) {
        // Disabling drops the set, so the adapter reports zero rows; enabling again takes the map
        // entry for the selected ID.
        mScaleSet = enabled && mTemplateIdSelected != null ? mTemplates.get(mTemplateIdSelected) : null;
        // Caches are cleared before the notification so the adapter re-reads the count and the
        // items.
        mAdapter.clearCaches();
        mAdapter.notifyDataSetChanged();
        if (mTemplateContainer != null)
            mTemplateContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled && mTemplateVal != null)
            mTemplateVal.setText(mScaleSet != null ? mScaleSet.getName() : Global.getLocalizedString("None"));
    }

    /**
     * Returns null when the custom entry is selected, since that one is described by
     * getCustomScales instead.
     */
    public String getCurrentTemplateId() { return mTemplateIdSelected.equals("custom") ? null : mTemplateIdSelected; }
    /**
     * Items are returned only while the custom entry is selected.
     */
    public GradingScaleSet.GradingScaleItem[] getCustomScales() { return mTemplateIdSelected.equals("custom") && mScaleSet != null ? mScaleSet.getItems() : null; }

    abstract public boolean saveChanges();

    static final String STATE_TPL_INITIAL = "initial_template_id";
    static final String STATE_TPL_SELECTED = "selected_template_id";
    static final String STATE_CUSTOM_TPL_CHANGED = "tpl_changed";

    /**
     * Rebuilds the sorted IDs and names and overwrites mTemplateIdSelected with the argument, or
     * with "custom" when it is null. For templates named "Percent" and "Letters" plus the custom
     * one, the order is Letters, Percent, custom.
     */
    void reloadTemplatesCache(String defTemplateName) {
        if (defTemplateName == null)
            defTemplateName = "custom";

        mSortedTemplateIDs = new String[mTemplates.size()];
        // toArray fills the array that was sized to the key count.
        mSortedTemplateIDs = mTemplates.keySet().toArray(mSortedTemplateIDs);

        Arrays.sort(mSortedTemplateIDs, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                GradingScaleSet gsl = mTemplates.get(lhs);
                GradingScaleSet gsr = mTemplates.get(rhs);

                String sl = gsl.getName();
                String sr = gsr.getName();
                // A null name on either side makes the pair compare as equal.
                if (sl == null || sr == null)
                    return 0;

                // the custom template always goes last
                boolean lc = gsl.getTemplateId().equals("custom");
                boolean rc = gsr.getTemplateId().equals("custom");
                if (lc && rc)
                    return 0;
                if (lc)
                    return 1;
                if (rc)
                    return -1;
                // For two non-custom templates the order is case-sensitive alphabetical by name.
                return sl.compareTo(sr);
            }
        });

        mSortedTemplateNames = new String[mSortedTemplateIDs.length];
        mTemplateIdSelected = defTemplateName;

        for (int i =0 ; i < mSortedTemplateIDs.length; i++) {
            mSortedTemplateNames[i] = mTemplates.get(mSortedTemplateIDs[i]).getName();
        }
    }

    /**
     * True when the selection differs from the initial one, or when items were edited while the
     * shown set is the custom one.
     */
    public boolean hasChanges() {
        if (mTemplateIdSelected != null && !mTemplateIdSelected.equals(mTemplateIdInitial))
            return true;

        return mCustomTemplateChanged && mScaleSet.getTemplateId().equals("custom");
    }

    public boolean hasChangesForAllCourses() {
        // True when custom items were edited or the template selection changed.
        return (mCustomTemplateChanged || (mTemplateIdSelected != null && !mTemplateIdSelected.equals(mTemplateIdInitial)));
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) {
        // The fragment itself serves as both the data source and the delegate for the adapter.
        return new RecyclerViewAdapter(inflater, this, this, null);
    }

    @Override
    protected RecyclerView.ItemDecoration createDecorator(Context c) {
        Resources r = c.getResources();
        return new DividerItemDecoration(c,
                (int) r.getDimension(R.dimen.settings_item_separator_right_margin),
                (int) r.getDimension(R.dimen.settings_item_separator_right_margin));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout may lack the template cell, which is why later uses of
        // mTemplateContainer and mTemplateVal check for null.
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        AndroidUtils.localizeWidget(mainView, R.id.scale_template_name);
        mTemplateContainer = mainView.findViewById(R.id.scale_template_cell);
        mTemplateVal = (TextView) mainView.findViewById(R.id.scale_template_val);

        if (mTemplateContainer != null) {
            mTemplateContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PropertyEditPopup popup = new PropertyEditPopup();
                    popup.setTitle(Global.getLocalizedString("Template"));
                    // The popup preselects the current template by its position in the sorted ID
                    // array, and the names array gives it the labels.
                    popup.setUIParams(R.id.scale_template_val, mSortedTemplateNames, JavaHelper.indexOf(mSortedTemplateIDs, mTemplateIdSelected));
                    popup.show(GradingScalesBaseFragment.this.getActivity().getSupportFragmentManager(), "template_editor");
                }
            });
        }

        // Restored values override whatever the start methods set, and the set is loaded from the
        // Bundle rather than fetched from mTemplates.
        if (savedInstanceState != null) {
            mTemplateIdInitial = savedInstanceState.getString(STATE_TPL_INITIAL);
            mTemplateIdSelected = savedInstanceState.getString(STATE_TPL_SELECTED);
            mCustomTemplateChanged = savedInstanceState.getBoolean(STATE_CUSTOM_TPL_CHANGED);
            mScaleSet = GradingScaleSet.load(savedInstanceState);
        }

        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null IDs are not written, so on restore getString yields null for them.
        if (mTemplateIdInitial != null)
            outState.putString(STATE_TPL_INITIAL, mTemplateIdInitial);

        if (mTemplateIdSelected != null)
            outState.putString(STATE_TPL_SELECTED, mTemplateIdSelected);

        outState.putBoolean(STATE_CUSTOM_TPL_CHANGED, mCustomTemplateChanged);

        if (mScaleSet != null)
            mScaleSet.save(outState);
    }

    @Override
    public void onPopupPropertyChanged(int propertyId, int newValue) {
        // only one property is managed by the popup, template selection
        if (propertyId == R.id.scale_template_val) {
            // newValue is the popup's index, which points into the same sorted arrays shown when
            // it opened.
            mTemplateIdSelected = mSortedTemplateIDs[newValue];
            mScaleSet = mTemplates.get(mTemplateIdSelected);

            if (mTemplateVal != null)
                mTemplateVal.setText( mScaleSet != null ? mScaleSet.getName() : "" );

            mAdapter.clearCaches();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With no set yet, an empty unnamed one is created. The editor is prefilled with the largest
     * gap between existing ranges, so if getLargestGap returns 0.6 to 0.8 the editor opens with
     * those bounds.
     */
    public void doAddSingleScale() {
        if (mScaleSet == null)
            mScaleSet = new GradingScaleSet(null, "");

        FloatRange fr = mScaleSet.getLargestGap();
        // a gap this small is treated as no gap
        if (fr.end - fr.start <= 0.0005f) fr = null;
        editItem(null, "", fr != null ? fr.start : 0.0f, fr != null ? fr.end : 0.0f);
    }

    void createCustomSetIfNeeded() {
        // convert current set to editable custom scaleset
        GradingScaleSet mSet = mTemplates.get("custom");
        if (mScaleSet != null && mScaleSet == mSet)
            return;

        if (mSet == null) {
            // A new custom set is created when the map has none, and it is stored under the set's
            // own template ID.
            mSet = new GradingScaleSet(null);
            mTemplates.put(mSet.getTemplateId(), mSet);
        }

        mSet.loadScalesFrom(mScaleSet);
        // The flag is cleared because the copied items still match their source.
        mCustomTemplateChanged = false;

        // finally, set the current scale set to the editable one.
        // take care of the index too.
        reloadTemplatesCache(mSet.getTemplateId());

        mScaleSet = mSet;
        mTemplateVal.setText(mScaleSet.getName());
    }

    /**
     * A null forRepId means a new item; onScaleItemChanged takes the same fields, with a null ID
     * meaning insert.
     */
    void editItem(String forRepId, String name, float minVal, float maxVal) {
        GradingScaleItemEditor editor = new GradingScaleItemEditor();
        editor.setTitle(Global.getLocalizedString("Value"));
        editor.setUIParams(forRepId, name, minVal, maxVal);
        editor.show(getActivity().getSupportFragmentManager(), "scale_item_editor");
    }

    public void onScaleItemChanged(String itemId, String itemName, float minVal, float maxVal) {
        // The custom copy is made first, so the ID lookup and the edit apply to the custom set.
        createCustomSetIfNeeded();

        int initIndex = -1;
        GradingScaleSet.GradingScaleItem changedItem = null;
        if (itemId == null) {
            // A new item gets a random UUID as its ID.
            changedItem = new GradingScaleSet.GradingScaleItem(UUID.randomUUID().toString(), itemName, minVal, maxVal);
            mScaleSet.insertItem(changedItem);
        }
        else {
            changedItem = mScaleSet.findItemById(itemId);
            // An unknown ID leaves the items unchanged, though the custom copy may already have
            // been made.
            if (changedItem == null)
                return;

            initIndex = mScaleSet.getIndexOfItem(changedItem);
            changedItem.name = itemName;
            changedItem.minValue = minVal;
            changedItem.maxValue = maxVal;
        }

        // in both cases, re-sort the items and find the item's new position
        mScaleSet.sort();
        int finalIndex = mScaleSet.getIndexOfItem(changedItem);

        mAdapter.clearCaches();

        if (itemId != null) {
            if (initIndex == finalIndex)
                mAdapter.notifyItemChanged(initIndex);
            else if (finalIndex >= 0) {
                mAdapter.notifyItemMoved(initIndex, finalIndex);
                mAdapter.notifyItemChanged(finalIndex);
            }
        }
        else if (finalIndex >= 0)
            mAdapter.notifyItemInserted(finalIndex);

        mCustomTemplateChanged = true;
    }

    /**
     * This is the row view for one scale item, and its delete button removes that item from the
     * custom set.
     */
    class ScaleRepHolder extends RecyclerViewAdapter.BaseViewHolder {
        public ScaleRepHolder(View itemView) {
            super(itemView);
            repName = (TextView) itemView.findViewById(R.id.rep_name);
            repRange = (TextView) itemView.findViewById(R.id.rep_range);
            View imgDel = itemView.findViewById(R.id.rep_delete);
            if (imgDel != null) {
                imgDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createCustomSetIfNeeded();
                        // getAdapterPosition returns -1 (NO_POSITION) while the holder is not
                        // bound to a position, so the delete is skipped then.
                        int adapterPos = getAdapterPosition();
                        if (adapterPos >= 0) {
                            // The adapter position is used directly as the item index, because the
                            // count and the items come straight from mScaleSet.
                            mScaleSet.deleteItemAtIndex(adapterPos);
                            mAdapter.clearCaches();
                            mAdapter.notifyItemRemoved(adapterPos);
                            mCustomTemplateChanged = true;
                        }
                    }
                });
            }
        }

        TextView repName, repRange;
        @Override
        public void adjust(Object item) {
            super.adjust(item);
            if (item instanceof GradingScaleSet.GradingScaleItem) {
                GradingScaleSet.GradingScaleItem scaleItem = (GradingScaleSet.GradingScaleItem)item;
                repName.setText(scaleItem.name);
                SettingsStorage st = App.getSettings();
                // The range is shown as two percent strings, min - max, formatted by the settings.
                repRange.setText(st.formatGradeFloatPercents(scaleItem.minValue) + " - " + st.formatGradeFloatPercents(scaleItem.maxValue));
            }
        }
    }

    @Override
    public int getItemsCount(Object context) {
        // With no set the list is empty.
        return mScaleSet != null ? mScaleSet.getItemsCount(context) : 0;
    }

    @Override
    public Object getItemAtIndex(Object context, int index) {
        return mScaleSet != null ? mScaleSet.getItemAtIndex(context, index) : null;
    }

    @Override
    public boolean tryMoveItem(int fromPosition, int toPosition) {
        // Reordering by drag is refused, since the order comes from sort().
        return false;
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View itemView, int viewType) {
        return new ScaleRepHolder(itemView);
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object item, int groupNumber, int indexInGroup) {
        // Each row is assumed to hold a scale item, and its ID is passed on so that saving updates
        // it in place.
        GradingScaleSet.GradingScaleItem scaleItem = (GradingScaleSet.GradingScaleItem)item;
        editItem(scaleItem.itemId, scaleItem.name, scaleItem.minValue, scaleItem.maxValue);
    }

    @Override
    public int getLayoutForItem(Object context, Object item, int groupNumber, int indexInGroup) {
        return R.layout.listitem_grading_scale;
    }

    @Override
    public PropertyEditBaseDialog.PropertyEditBaseCallback queryCallbackForProperty(int propertyId) {
        // Only the template selector supports simple popup
        return propertyId == R.id.scale_template_val ? this : null;
    }
}
