/*
 * Adapts an EnumItemsDataSource to an Android spinner for one enum property, optionally prepending
 * a blank unselected row at position 0, so adapter positions are data positions plus one. The item
 * count is cached and group header positions are computed lazily. Both caches are reset by
 * setEnumProperty and by notifySpinnerItemsChanged, which runs when an observable data source
 * reports a change and then notifies the spinner's observers. Views are inflated from layouts
 * chosen by the Delegate, which may fill them itself; otherwise the first TextView found receives
 * the data source's string. setEnumProperty must be called before views are built, and invalidate
 * detaches the adapter from the data source.
 */
package com.pelvelio.istudiezpro.binding;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.utils.ObservableDataObject;
import com.pelvelio.istudiezpro.utils.ViewUtils;

import java.util.HashSet;

public class BaseSpinnerAdapter implements SpinnerAdapter, DataChangedObserver {

    /**
     * adjustSpinnerView returns true when it has filled the view itself, which skips the default
     * text assignment; getLayoutForSpinnerItem supplies the layout inflated when no recycled view
     * is given.
     */
    public interface Delegate {
        boolean adjustSpinnerView(int propNameIndex, View view, Object item, int position, boolean isDropDown, boolean isGroupHeader);
        int getLayoutForSpinnerItem(int propNameIndex, boolean isDropDown);
    }

    /**
     * Defaults to true, but setEnumProperty overwrites it with the property's setting, or with
     * false when the property is null.
     */
    private boolean             mAllowUnselected = true;
    private LayoutInflater      mInflater;
    private EnumItemsDataSource mDataSource;
    private EnumGrouppedItemsDataSource mDataSourceGroupped;
    private BaseEnumProperty    mEnumProperty;
    private HashSet<DataSetObserver> mObservers;
    private Delegate            mDelegate;
    /**
     * Adapter positions at which a group starts; null until loadGroupOffsets runs or after a cache
     * reset.
     */
    private HashSet<Integer>    mGroupOffsets;
    private int                 mPropertyNameIndex;
    private boolean             mIsGroupped;
    /**
     * Raw data source count without the unselected row; -1 means the count has not been read yet.
     */
    private int                 mCachedCount = -1;

    public BaseSpinnerAdapter(
            LayoutInflater inflater,
            EnumItemsDataSource dataSource,
            Delegate delegate)
    {
        mInflater = inflater;
        mDataSource = dataSource;
        // Grouping is detected once from the data source's type; only grouped sources produce
        // header positions.
        mDataSourceGroupped = (mDataSource instanceof EnumGrouppedItemsDataSource)
                                ? (EnumGrouppedItemsDataSource)mDataSource : null;

        ObservableDataObject observableDataSource = (mDataSource instanceof ObservableDataObject)
                                                        ? (ObservableDataObject)mDataSource : null;

        if (observableDataSource != null) {
            // This registration is undone in invalidate.
            observableDataSource.registerDataSetObserver(this);
        }

        mDelegate = delegate;

        mIsGroupped = mDataSourceGroupped != null;
    }

    void invalidate() {
        ObservableDataObject observableDataSource = (mDataSource instanceof ObservableDataObject)
                ? (ObservableDataObject)mDataSource : null;

        if (observableDataSource != null) {
            observableDataSource.unregisterDataSetObserver(this);
        }
    }

    void setEnumProperty(BaseEnumProperty enumProperty) {
        mEnumProperty = enumProperty;
        // A null property resets the name index to 0 and disables the unselected row.
        mPropertyNameIndex = (mEnumProperty != null) ? mEnumProperty.getNameIndex() : 0;
        mAllowUnselected = (mEnumProperty != null) ? mEnumProperty.allowsUnselected() : false;
        mGroupOffsets = null;
        mCachedCount = -1;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        if (mObservers == null) {
            mObservers = new HashSet<DataSetObserver>();
        }
        mObservers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (mObservers != null) {
            mObservers.remove(observer);
            if (mObservers.isEmpty()) {
                mObservers = null;
            }
        }
    }

    void notifySpinnerItemsChanged() {

        mGroupOffsets = null;
        mCachedCount = -1;

        if (mObservers != null) {
            for (DataSetObserver o : mObservers) {
                o.onChanged();
            }
        }
    }

    /**
     * Example: with the unselected row and group lengths 3 and 2, offset starts at 1, then becomes
     * 4 and 6, giving offsets {1, 4}, the adapter positions of each group's first item.
     */
    void loadGroupOffsets() {

        if (mIsGroupped && mGroupOffsets == null)
        {
            int groupsCount = mDataSourceGroupped.getEnumGroupsCountForProperty(mPropertyNameIndex);
            mGroupOffsets = new HashSet<Integer>(groupsCount);

            int offset = mAllowUnselected ? 1 : 0;
            for (int i = 0; i < groupsCount; i ++) {
                mGroupOffsets.add(offset);
                offset += mDataSourceGroupped.getEnumGroupLengthForProperty(i, mPropertyNameIndex);
            }
        }
    }


    public int getCount() {
        if (mCachedCount < 0) {
            mCachedCount = mDataSource != null
                    ? mDataSource.getEnumsCountForProperty(mPropertyNameIndex)
                    : 0;
        }
        // Example: 5 data items with the unselected row give a count of 6.
        return mCachedCount + (mAllowUnselected ? 1 : 0);
    }

    public Object getItem(int position) {
        if (mAllowUnselected) {
            // Position 0 is the blank row; every other position is shifted down by one to reach
            // the data index.
            if (position == 0) {
                return null;
            }
            position--;
        }

        // Without a data source, an Integer 0 is returned rather than null.
        return (mDataSource != null)
                ? mDataSource.getEnumAtIndexForProperty(position, mPropertyNameIndex)
                : (Integer)0;
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, false);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, true);
    }

    protected View getView(int position, View convertView, ViewGroup parent, boolean isDropDownView) {

        // Without a delegate there is no layout to inflate, so the recycled view, possibly null,
        // is returned untouched.
        if (mDelegate == null) {
            return convertView;
        }

        if (convertView == null) {
            int layoutId = mDelegate.getLayoutForSpinnerItem(mPropertyNameIndex, isDropDownView);
            convertView = mInflater.inflate(layoutId, parent, false);
        }

        if (mAllowUnselected) {
            // Recycled views may have shown real items, so children are hidden for the blank row
            // and made visible again for all other rows.
            if (position == 0) {

                if (convertView instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)convertView;
                    for (int i = 0; i < vg.getChildCount(); i ++) {
                        View child = vg.getChildAt(i);
                        child.setVisibility(View.GONE);
                    }
                }

                // The blank drop-down row stays empty; the closed spinner view goes on to show the
                // current value.
                if (isDropDownView) {
                    return convertView;
                }
            }
            else {
                if (convertView instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)convertView;
                    for (int i = 0; i < vg.getChildCount(); i ++) {
                        View child = vg.getChildAt(i);
                        child.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // The closed spinner shows the property's current value whatever the position, while
        // drop-down rows show the item at their own position.
        Object item = isDropDownView ? getItem(position) : mEnumProperty.getValue();

        if (mEnumProperty != null && isDropDownView) {
            // Looks for a CheckedTextView in the row through ViewUtils and lets the property
            // decide its check mark.
            CheckedTextView checkedText = (CheckedTextView)ViewUtils.findChildOfClass(convertView, CheckedTextView.class, 2);
            if (checkedText != null) {
                checkedText.setChecked(mEnumProperty.isItemChecked(item, position));
            }
        }

        loadGroupOffsets();

        // The header test works because the offsets are adapter positions that already include the
        // unselected-row shift.
        boolean isGroupHeader = mGroupOffsets != null && mGroupOffsets.contains(position);
        if (!mDelegate.adjustSpinnerView(mPropertyNameIndex, convertView, item, position, isDropDownView, isGroupHeader))
        {
            if (mDataSource != null) {
                TextView textItem = (TextView)ViewUtils.findChildOfClass(convertView, TextView.class, 2);
                if (textItem != null) {
                    // Fallback when the delegate declines: the data source's string for the item,
                    // used for both the closed view and list rows.
                    textItem.setText(mDataSource.getStringForItemOrValue(item));
                }
            }
        }

        return convertView;
    }


    /**
     * Linear search over adapter positions, trying equals first and then identity, so null matches
     * the blank row at 0 when it is present; returns -1 when no position matches.
     */
    public int getItemPosition(Object itemObject) {

        for (int i = 0, count = getCount(); i < count; i ++) {

            Object curObject = getItem(i);
            if (itemObject != null && itemObject.equals(curObject)) {
                return i;
            }

            if (itemObject == curObject) {
                return i;
            }
        }

        return -1;
    }

    public int getItemViewType(int i) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean isEmpty() {
        // Also reports empty when only the blank row exists; getCount runs first, so mCachedCount
        // is already loaded here.
        return (getCount() == 0) || (mAllowUnselected && mCachedCount == 0);
    }

    @Override
    public void onDataChanged(Object data) {
        notifySpinnerItemsChanged();
    }
}
