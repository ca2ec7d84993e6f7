/*
 * Keeps at most one selected item and the holder that shows it. Adding a selection replaces the
 * previous one, and both items and holders are compared by identity rather than equals.
 */
package com.pelvelio.istudiezpro.utils;

import android.support.v7.widget.RecyclerView;

public class ItemsSelectorSingle implements ItemsSelector
{
    private Object mItem = null;
    private RecyclerView.ViewHolder mHolder = null;
    
    @Override
    public void addSelection(Object item, RecyclerView.ViewHolder holder)
    {
        mItem = item;
        mHolder = holder;
    }
    
    @Override
    public RecyclerView.ViewHolder deselectItem(Object item)
    {
        // Returns the holder that displayed the item, so the caller can redraw it, and null when
        // the item is not the selected one.
        if (item == mItem)
        {
            RecyclerView.ViewHolder holder = mHolder;
            mItem = null;
            mHolder = null;
            return holder;
        }
        
        return null;
    }
    
    @Override
    public void deselectAll()
    {
        mItem = null;
        mHolder = null;
    }
    
    @Override
    public boolean isItemSelected(Object item)
    {
        // Null never counts as selected, even when nothing is selected.
        return item != null && item == mItem;
    }
    
    @Override
    public boolean isHolderSelected(RecyclerView.ViewHolder holder)
    {
        return holder != null && holder == mHolder;
    }
    
    @Override
    public RecyclerView.ViewHolder getSelectedHolder()
    {
        return mHolder;
    }
    
    @Override
    public Object getSelectedItem()
    {
        return mItem;
    }
    
    @Override
    public void onItemReused(Object item, RecyclerView.ViewHolder holder)
    {
        // During binding, a recycled holder that showed the selection but now receives another
        // item loses it. When the selected item is bound to a different holder, that holder takes
        // over the selection.
        if (holder == mHolder && item != mItem)
        {
            // unselect holder
            mHolder = null;
        }
        else if (item != null && item == mItem)
        {
            // assign holder to the selected view
            mHolder = holder;
        }
    }
}
