/*
 * Shows a stack of settings pages in a ViewPager, where page i displays the string rep stored at
 * index i of mFragmentReps and index 0 is the root. setRootFragmentRep resets the stack,
 * pushFragmentRep appends a rep and moves forward, and popCurrentFragment drops the top rep, moves
 * back and refreshes the matching row of the parent list. The stack and the pager position are
 * saved in the instance state and restored in onCreateView, and the host activity must be a
 * SettingsActivity, which is told the rep of each newly selected page. Property-edit callback
 * lookups are forwarded to the child fragment of the top page.
 */
package com.pelvelio.istudiezpro.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.SimpleFragmentsAdapter;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.fragments.TaggableFragment;

import java.util.ArrayList;

public class SettingsPagerFragment extends TaggableFragment implements PropertyEditBaseDialog.PropertyEditBaseCallback {

    static final String STATE_PAGER_INDEX = "pager_index";
    static final String STATE_STACK_REPS = "stack_reps";

    Adapter mPagerAdapter;
    SettingsDataSource mDataSource;
    SettingsItem mRootItem;
    ViewPager mPager;
    /**
     * Navigation stack of reps; the pager position of a page equals its index here, so the last
     * entry is the page currently pushed on top.
     */
    ArrayList<String> mFragmentReps = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_pager, container, false);

        mRootItem = ((SettingsActivity)getActivity()).mRootItem;

        int pageIndex = 0;
        if (savedInstanceState != null) {
            // Restore the fragment's state here
            mFragmentReps = savedInstanceState.getStringArrayList(STATE_STACK_REPS);
            pageIndex = savedInstanceState.getInt(STATE_PAGER_INDEX, 0);
        }

        FragmentManager fm = getChildFragmentManager();

        mPager = (ViewPager) v.findViewById(R.id.viewpager);
        mPagerAdapter = new Adapter(fm);
        mPager.setAdapter(mPagerAdapter);
        // No smooth scroll, so the restored page shows at once; the listener is attached
        // afterwards, so this selection is not reported here.
        mPager.setCurrentItem(pageIndex, false);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // getCount can exceed the stack size, so pages past the top of the stack have no
                // rep and are not reported.
                if (position >= 0 && position < mFragmentReps.size()) {
                    ((SettingsActivity) getActivity()).onFragmentWithRepSelected(mFragmentReps.get(position));
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reports the restored page, whose selection happened before the page-change listener
        // existed.
        if (savedInstanceState != null && mFragmentReps != null && mPager.getCurrentItem() < mFragmentReps.size()) {
            // report the rep of the restored page to the activity
            ((SettingsActivity)getActivity()).onFragmentWithRepSelected(mFragmentReps.get(mPager.getCurrentItem()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_STACK_REPS, mFragmentReps);
        outState.putInt(STATE_PAGER_INDEX, mPager.getCurrentItem());
    }

    public void setDataSource(SettingsDataSource ds) {
        mDataSource = ds;
    }

    public void setRootFragmentRep(String rep) {
        mFragmentReps.clear();
        mFragmentReps.add(rep);
        // Page 0 may already be cached, and getItem is not called again for a cached page, so its
        // child is updated in place.
        SettingsContainerFragment rootPage = (mPagerAdapter != null) ? mPagerAdapter.getCachedPage(0) : null;
        if (rootPage != null)
            rootPage.setChildRep(rep);
        if (mPager != null)
            mPager.setCurrentItem(0);
    }

    public boolean pushFragmentRep(String rep) {
        // The stack is capped at getCount, depth - 1 pages: with depth 4, three reps fit and a
        // fourth push returns false.
        if (mPagerAdapter == null || mRootItem == null || mFragmentReps.size() >= mRootItem.getDepth() - 1)
            return false;
        mFragmentReps.add(rep);
        int newIndex = mFragmentReps.size() - 1;
        SettingsContainerFragment newPage = mPagerAdapter.getCachedPage(newIndex);
        if (newPage != null)
            newPage.setChildRep(rep);
        mPager.setCurrentItem(newIndex);
        return true;
    }

    public boolean popCurrentFragment() {
        int count = mFragmentReps.size();
        if (count <= 1)
            return false;
        String oldRep = mFragmentReps.get(count - 1);
        mFragmentReps.remove(count - 1);
        mPager.setCurrentItem(count - 2);

        // For a rep such as "settings:x:3", the trailing 3 is taken as a container position in the
        // list on the page below, and that row is redrawn.
        if (oldRep.startsWith("settings:")) {
            int index = oldRep.lastIndexOf(':');
            if(index > 0) {
                index = Integer.parseInt(oldRep.substring(index + 1));
                Fragment f = mPagerAdapter.getCachedFragment(count - 2);
                if (f instanceof SettingsContainerFragment) {
                    f = ((SettingsContainerFragment) f).mChildFragment;
                    if (f instanceof SettingsListFragment) {
                        RecyclerViewAdapter adapter = ((SettingsListFragment) f).getAdapter();
                        adapter.notifyItemChanged(adapter.adapterPositionFromContainerPosition(index));
                    }
                }
            }
        }
        return true;
    }

    class Adapter extends SimpleFragmentsAdapter {
        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages beyond the stack get no child rep here; pushFragmentRep sets it later on the
            // cached page.
            SettingsContainerFragment container = new SettingsContainerFragment();
            container.setPagerIndex(position);
            if (position < mFragmentReps.size())
                container.setChildRep(mFragmentReps.get(position));
            return container;
        }

        @Override
        public int getCount() {
            // The page count depends only on the root item's depth, not on how many reps are
            // stacked; it is zero until the root item is known.
            return mRootItem != null ? mRootItem.getDepth() - 1 : 0;
        }

        public SettingsContainerFragment getCachedPage(int index) {
            return (SettingsContainerFragment) getCachedFragment(index);
        }
    }

    @Override
    public PropertyEditBaseDialog.PropertyEditBaseCallback queryCallbackForProperty(int propertyId) {
        Fragment cur = getCurrentFragment();
        return cur instanceof PropertyEditBaseDialog.PropertyEditBaseCallback ?
                ((PropertyEditBaseDialog.PropertyEditBaseCallback)cur).queryCallbackForProperty(propertyId) : null;
    }

    public Fragment getCurrentFragment() {
        // Uses the top of the stack rather than the pager's current item, and yields null when
        // that page has not been created yet.
        int index = mFragmentReps.size() - 1;
        SettingsContainerFragment rootPage = mPagerAdapter.getCachedPage(index);
        return rootPage != null ? rootPage.getChildFragment() : null;
    }
}
