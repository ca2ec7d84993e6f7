/*
 * Shows course details through the SingleFragmentActivity shell and replaces the action bar title
 * with an inflated course header view. getCourseColorView and getCourseNameField expose that
 * header's widgets, and getTabLayout exposes the tab strip. onCreate wires a FABHelper to the
 * floating button, the menu container and the hosted fragment. The back key first closes an open
 * FAB menu and only then leaves the screen.
 */
package com.pelvelio.istudiezpro.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.fragments.CourseDetailsFragment;
import com.pelvelio.istudiezpro.utils.ITabsProvider;
import com.pelvelio.istudiezpro.utils.SyncIsPossibleProvider;
import com.pelvelio.istudiezpro.widgets.CourseColorView;
import com.pelvelio.istudiezpro.widgets.FABHelper;

public class CourseDetailsActivity extends SingleFragmentActivity implements SyncIsPossibleProvider, ITabsProvider {

    FABHelper mFABHelper;
    TabLayout mTabs;

    @Override
    public boolean isSyncPossible() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_course_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mTabs = (TabLayout) findViewById(R.id.tabs);

        // show the course header as a custom view in the action bar
        ActionBar bar = getSupportActionBar();
        bar.setCustomView(R.layout.header_course_info);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        // MATCH_PARENT width makes the header span the toolbar instead of shrinking to its
        // content.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.getCustomView().setLayoutParams(layoutParams);

        // The cast assumes the hosted fragment is a CourseDetailsFragment, which FABHelper
        // receives as its third argument.
        CourseDetailsFragment fragment = (CourseDetailsFragment)getFragment();
        mFABHelper = new FABHelper(provideFAB(), (FrameLayout)findViewById(R.id.fab_menu_container), fragment);
    }

    /**
     * These lookups read the custom view that onCreate installs, so they only work after onCreate
     * has run.
     */
    public CourseColorView getCourseColorView() {
        return (CourseColorView) getSupportActionBar().getCustomView().findViewById(R.id.course_color);
    }

    public TextView getCourseNameField() {
        return (TextView) getSupportActionBar().getCustomView().findViewById(R.id.course_name);
    }

    @Override
    public void onBackPressed() {
        // tryHideIfOpened returns true when it closed an open menu; the press is then consumed and
        // the activity stays.
        if (mFABHelper.tryHideIfOpened(true))
            return;
        super.onBackPressed();
    }

    @Override
    public TabLayout getTabLayout() {
        return mTabs;
    }
}
