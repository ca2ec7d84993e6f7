/*
 * Base for properties whose value is picked from a list supplied by an EnumItemsDataSource,
 * queried with this property's name index. Without a data source it reports zero items and null
 * entries. Subclasses decide which items count as checked through isItemChecked.
 */
package com.pelvelio.istudiezpro.binding;

public abstract class BaseEnumProperty extends ObservableProperty {

    private EnumItemsDataSource mDataSource;
    private boolean mAllowUnselected;

    BaseEnumProperty(EnumItemsDataSource dataSource, int nameIndex) {
        super(nameIndex);
        mDataSource = dataSource;
        // Starts with no selection, whatever the superclass initialised.
        mValue = null;
    }

    protected EnumItemsDataSource getDataSource() {
        return mDataSource;
    }

    public int getEnumsCount() {
        return mDataSource != null
                ? mDataSource.getEnumsCountForProperty(mNameIndex)
                : 0;
    }

    public Object getEnumAt (int position) {
        return  mDataSource != null
                ? mDataSource.getEnumAtIndexForProperty(position, mNameIndex)
                : null;
    }

    public boolean allowsUnselected() {
        return mAllowUnselected;
    }

    public void setAllowsUnselected(boolean allows) {
        mAllowUnselected = allows;
    }

    public Object getValue() {
        return super.getValue();
    }

    public abstract boolean isItemChecked(Object spinnerItem, int position);
}
