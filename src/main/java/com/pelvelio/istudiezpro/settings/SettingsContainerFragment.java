/*
 * Shows one settings page inside its own child fragment manager, built by the hosting
 * SettingsActivity from a rep. setChildRep installs the page at once when a view exists and
 * otherwise only stores the rep for onCreateView. In onCreateView, a child restored by the manager
 * is reused when its tag equals the rep and is re-bound through adjustChildFragment; otherwise the
 * page is rebuilt. The host must be a SettingsActivity.
 */
package com.pelvelio.istudiezpro.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.fragments.TaggableFragment;

import java.util.List;

/**
 * Holds one child fragment described by a rep. The rep survives recreation through the instance
 * state, and the child is rebuilt from it when the child manager has none or holds another page.
 */
public class SettingsContainerFragment extends TaggableFragment
{
    /**
     * Bundle key for the saved rep.
     */
    static final String TAG_CHILD_REP = "child_rep";

    String mChildRepresentation;
    Fragment mChildFragment;

    public Fragment getChildFragment()
    {
        return mChildFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_settings_container, container, false);

        if (savedInstanceState != null)
            mChildRepresentation = savedInstanceState.getString(TAG_CHILD_REP);

        if (mChildRepresentation != null) {
            FragmentManager fm = getChildFragmentManager();

            List<Fragment> fragments = fm.getFragments();
            // Nothing to reuse when the child manager holds no fragments.
            boolean needRestore = (fragments == null || (fragments.size() < 1));
            if (!needRestore) {
                // The first non-null entry is taken as the restored child.
                for (Fragment fragment: fragments) {
                    if (fragment != null) {
                        mChildFragment = fragment;
                        break;
                    }
                }

                if (mChildFragment instanceof TaggableFragment) {
                    // A tag equal to the rep means the restored child is the same page, so only
                    // its data binding is redone. Otherwise the page is rebuilt.
                    if (mChildRepresentation.equals(((TaggableFragment)mChildFragment).getStringTag())) {
                        ((SettingsActivity)getActivity()).adjustChildFragment(mChildFragment, mChildRepresentation);
                    } else {
                        Log.w("RESTORING", "restoring was failed");
                        installChild();
                    }
                }
            }

            if (needRestore) {
                installChild();
            }
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setChildRep(String rep)
    {
        mChildRepresentation = rep;

        // When there is no view the rep is only stored. onCreateView builds the child from it later.
        if (getView() != null)
            installChild();
    }

    /**
     * The rep doubles as the child's tag so that a later onCreateView can tell whether a restored
     * child matches. A null fragment leaves the container unchanged.
     */
    void installChild() {
        SettingsActivity activity = (SettingsActivity)getActivity();
        mChildFragment = activity.fragmentFromRepresentation(mChildRepresentation);

        if (mChildFragment instanceof TaggableFragment)
            ((TaggableFragment)mChildFragment).setStringTag(mChildRepresentation);

        if (mChildFragment != null) {
            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction().replace(R.id.container, mChildFragment).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only when a rep was set, so a container without a page restores none.
        if (mChildRepresentation != null)
            outState.putString(TAG_CHILD_REP, mChildRepresentation);
    }
}
