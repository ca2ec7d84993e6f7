/*
 * Tracks which model item is selected in a RecyclerView and which view holder currently shows it,
 * so the selection survives holder recycling.
 */
package com.pelvelio.istudiezpro.utils;

import android.support.v7.widget.RecyclerView;

public interface ItemsSelector
{
    void addSelection(Object item, RecyclerView.ViewHolder holder);
    RecyclerView.ViewHolder deselectItem(Object item);
    void deselectAll();
    
    boolean isItemSelected(Object item);
    boolean isHolderSelected(RecyclerView.ViewHolder holder);
    RecyclerView.ViewHolder getSelectedHolder();
    Object getSelectedItem();
    
    void onItemReused(Object item, RecyclerView.ViewHolder holder);
}
