/*
 * Lists the holidays held in a HolidaysContainer in a recycler view, where a tap opens the holiday
 * editor and a long press offers a context menu for deleting that holiday. The fragment acts as
 * the adapter's item delegate, supplying the item layout, the view holders and the tap handling,
 * and it also implements the long-click delegate interface. The container is created on demand in
 * createAdapter and is invalidated and dropped in onDetach, so a later attach builds a fresh one.
 */
package com.pelvelio.istudiezpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.HolidaysContainer;
import com.pelvelio.istudiezpro.utils.MenuUtils;

public class HolidaysListFragment extends RecyclerViewFragment implements RecyclerViewAdapter.Delegate, RecyclerViewAdapter.LongClickDelegate {

    public static HolidaysListFragment newInstance() {
        return new HolidaysListFragment();

    }

    /**
     * Shared by createAdapter and onDetach; null means no container has been created yet or it has
     * been released.
     */
    HolidaysContainer mContainer;

    @Override protected int getLayoutId() {
        return R.layout.listview_holidays;
    }


    @Override
    public void onDetach() {
        // Guarded because the fragment can detach before createAdapter ever ran; the container is
        // invalidated before the reference is cleared so it is not left live.
        if (mContainer != null) {
            mContainer.invalidate();
            mContainer = null;
        }
        super.onDetach();
    }


    @Override
    @SuppressWarnings("unchecked")
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) {
        // Reuses the existing container if the adapter is rebuilt while the fragment stays
        // attached.
        if (mContainer == null) {
            mContainer = new HolidaysContainer();
        }
        return new RecyclerViewAdapter(inflater, mContainer, this, null);

    }


    /**
     * Every view type gets the same holder, which matches the single item layout returned by
     * getLayoutForItem.
     */
    @Override public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View itemRootView, int viewType) {
        return new HolidayItemHolder(itemRootView);
    }


    @Override
    public void onRecyclerViewItemClicked(Object context, final Object object, int groupNumber, int indexInGroup) {
        HolidayDetailsFragment.EditHoliday(getActivity(), (HolidayObject) object);
    }

    @Override
	public void onRecyclerViewItemLongClicked(Object context, final Object object, int groupNumber, int indexInGroup, View anchorView) {
        final HolidayObject holiday = (HolidayObject) object;
        // A null item gets no menu at all.
        if (holiday != null) {
            MenuUtils.showContextMenu(anchorView, R.menu.context_holiday_item, new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the delete action is handled; any other menu item is still reported as
                    // consumed because the listener returns true.
                    switch (item.getItemId()) {
                        case R.id.action_delete:
                            holiday.deleteObjectWithConfirmation(null);
                            break;

                    }
                    return true;
                }
            });
        }
    }

    @Override
    public int getLayoutForItem(Object context, final Object object, int groupNumber, int indexInGroup) {
        return R.layout.listitem_holiday;
    }

    /**
     * Binds one HolidayObject to the title and description views of the item layout.
     */
    static class HolidayItemHolder extends RecyclerViewAdapter.BaseViewHolder {
        TextView mName;
        TextView mDescr;

        public HolidayItemHolder(View v) {
            super(v);
            mName  = (TextView) v.findViewById(R.id.title);
            mDescr = (TextView) v.findViewById(R.id.description);
        }

        @Override public void adjust(Object item) {
            // The base binding runs first, then the holiday's name and description overwrite the
            // two text views.
            super.adjust(item);

            HolidayObject rec = (HolidayObject) item;

            mName.setText(rec.getDisplayName());
            mDescr.setText(rec.getDescription());
        }
    }

}
