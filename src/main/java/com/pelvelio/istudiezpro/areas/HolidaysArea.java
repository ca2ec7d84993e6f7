/*
 * Lists holidays and, when the layout has a details container, shows the selected holiday beside
 * the list in a details editor. onCreateView recovers both child fragments from saved state or
 * creates the missing ones in a single transaction. onStart then attaches an adapter observer that
 * refreshes the placeholder; in two-pane mode it also loads the list's selection into the details
 * pane and listens for restored selections. onStop undoes this. mObserverProxy being non-null
 * marks the wiring as done, and onStart relies on onCreateView having set mHolidaysList.
 */
package com.pelvelio.istudiezpro.areas;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.fragments.HolidayDetailsFragment;
import com.pelvelio.istudiezpro.fragments.HolidaysListFragment;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.util.List;

public class HolidaysArea extends BaseCardviewArea
                          implements RecyclerViewAdapter.OnSelectionRestoredListener {

    HolidaysListFragment mHolidaysList;
    HolidayDetailsFragment mHolidayDetails;

    public CharSequence getTitle(){
        return Global.getLocalizedString("Holidays");
    }

    public Integer getFABOffset(Context context){
        Integer margin;
        Resources res = context.getResources();

        // Pixel sizes are truncated separately. For example, a 320 px list and a 56 px FAB give
        // -320 + 28 = -292.
        if(mIsPad){
            margin = -(int)res.getDimension(R.dimen.pad_left_list_width) +
                                       ((int)res.getDimension(R.dimen.fab_size)/2);
        }else{
            margin = (int)res.getDimension(R.dimen.fab_margin_phone_default);
        }
        return margin;
    }

    @Override
    public int getLayoutID(){
        return R.layout.area_holidays;
    }

    @Override
    public DBObjectUIPresenter.DBObjectEditor getActivatedEditorForObject(DBObjectProxy dbObj){
        // Returns null for non-holiday objects and in single-pane layouts, where mHolidayDetails
        // is never created.
        return dbObj instanceof HolidayObject ? mHolidayDetails : null;
    }

    /**
     * Non-null only between onStart and onStop. It doubles as the guard against registering twice.
     */
    RecyclerView.AdapterDataObserver mObserverProxy;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Create the view
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Restore previous state, if any.
        FragmentManager fm = getChildFragmentManager();

        // Recognizes the recovered children by type, so a child of any other type is ignored.
        if(savedInstanceState != null) {
            List<Fragment> fragments = fm.getFragments();

            for(Fragment frag: fragments){
                if(frag instanceof HolidaysListFragment){
                    mHolidaysList = (HolidaysListFragment)frag;
                }else if (frag instanceof HolidayDetailsFragment){
                    mHolidayDetails = (HolidayDetailsFragment)frag;
                }
            }
        }

        FragmentTransaction ft = null;

        // Create the holidays list fragment if necessary
        if(mHolidaysList == null){
            mHolidaysList = HolidaysListFragment.newInstance();
            // The selection mode follows App.getIsPad(), while the details pane is decided by the
            // layout below; the two checks are separate.
            mHolidaysList.setSelectionMode(App.getIsPad() ? 1 : 0);
            ft = fm.beginTransaction();
            ft.replace(R.id.holidays_container, mHolidaysList);
        }

        // Check if we need to create a holiday details view (if it exists)
        View detailsView = rootView.findViewById(R.id.holiday_details_container);
        // The details fragment is only created when the layout provides its container. It shares
        // the list's transaction, if any, so one commit adds both.
        if(detailsView != null && mHolidayDetails == null){
            mHolidayDetails = new HolidayDetailsFragment();
            if(ft == null){
                ft = fm.beginTransaction();
            }
            ft.replace(R.id.holiday_details_container, mHolidayDetails);
        }

        if(ft != null){
            ft.commit();
        }

        // Set the placeholder if we haven't already
        if(getPlaceholder() == null)
            setPlaceholder(new PlaceholderPresenter(getContext(),
                                                    R.drawable.placeholder_holidays,
                                                    Global.getLocalizedString("No Holidays"),
                                                    Global.getLocalizedString("No Holidays Placeholder Explanation Text")));
        return rootView;
    }

    @Override
    protected boolean placeholderIsVisible(){
        // Needs mHolidaysList, so it is only valid after onCreateView.
        return mHolidaysList.isEmpty();
    }

    @Override
    protected View getPlaceholderSubstitutionView(){
        // In two-pane mode the placeholder covers the details pane; otherwise it covers the list.
        return mHolidayDetails != null ? mHolidayDetails.getView() : mHolidaysList.getView();
    }

    @Override
    public void onStart(){
        // Setup the data observers
        if(mObserverProxy == null){
            // Only whole-data onChanged calls refresh the placeholder; range notifications fall to
            // AdapterDataObserver's empty defaults.
            mHolidaysList.getAdapter().
                    registerAdapterDataObserver(mObserverProxy = new RecyclerView.AdapterDataObserver() {
                        public void onChanged() {
                            adjustPlaceholder();
                        }
                    });
            if(mHolidayDetails != null){
                HolidayObject ass = (HolidayObject)mHolidaysList.getSelectedObject();
                // Loads the list's selection into the details pane unless it is already shown
                // there. The cast assumes the list only holds holidays.
                if(ass != null && mHolidayDetails.getDBObject() != ass)
                    mHolidayDetails.editDBObject(ass);
                // Registered only when the observer is first set up, but removed in onStop
                // whenever details exist.
                mHolidaysList.getAdapter().addOnSelectionRestoredListener(this);
            }
        }
        super.onStart();
    }

    @Override
    public void onStop(){
        if(mObserverProxy != null){
            mHolidaysList.getAdapter().
                    unregisterAdapterDataObserver(mObserverProxy);
            mObserverProxy = null;
        }
        if(mHolidayDetails != null){
            mHolidaysList.getAdapter().removeOnSelectionRestoredListener(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy(){
        mHolidaysList = null;
        mHolidayDetails = null;

        super.onDestroy();
    }

    // RecyclerViewAdapter.OnSelectionRestoredListener implementation
    public void onSelectionRestored(RecyclerView rv,
                                    RecyclerViewAdapter rva,
                                    Object obj){
        // Only registered when mHolidayDetails exists, so it is non-null here.
        mHolidayDetails.editDBObject((DBObjectProxy)obj);
    }

    public void onFABClick(View anchor){
        // The FAB always creates a holiday for today, since this area has no selected day.
        HolidayObject newObj = HolidayObject.createHoliday(ModelUtils.getTDayForToday());
        HolidayDetailsFragment.EditHoliday(getActivity(), newObj);
    }
}
