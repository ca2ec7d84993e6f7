/*
 * Base for child screens. onCreate applies the app theme and inflates getLayoutId(), then installs
 * the toolbar as an action bar with Up navigation. It then sets up an optional FAB, tab strip and
 * auxiliary header view, and places one content fragment in child_container. Subclasses supply the
 * title and the fragment, and can override the hooks for a collapsible toolbar, FAB visibility,
 * the auxiliary view and the layout. The fragment id is saved under a class-specific key, so a
 * recreated activity reuses the existing fragment, and the object handed to createFragment comes
 * from the launching intent.
 */
package com.pelvelio.istudiezpro.activities;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.utils.FABProvider;
import com.pelvelio.istudiezpro.utils.IToolbarProvider;
import com.pelvelio.istudiezpro.utils.PagedViewObject;

public abstract class GenericChildActivity extends AnimatedActivity implements IToolbarProvider, FABProvider {
    private static final String STATE_FRAGMENT_ID = "activity_fragment_id";
    protected Fragment getFragment() { return mFragment; }
    private Fragment mFragment;
    private int mFragmentId;
    private ObjectProxy mObject;
    private ViewGroup mActionBarAuxContainer;
    private Toolbar mToolbar;
    private FloatingActionButton mFAB;
    private TabLayout mTabs;

    public TabLayout getActivityTopTabs() { return mTabs; }

    /**
     * For example, GradingWeightsActivity yields
     * "com.pelvelio.istudiezpro.activities.GradingWeightsActivity_activity_fragment_id".
     */
    private String getFragmentIdStateKey() {
        return getClass().getName() + "_" + STATE_FRAGMENT_ID;
    }

    @Override
    public Toolbar getObjectToolbar() { return mToolbar; }

    protected abstract String getLocalizedTitle();

    protected boolean getToolbarIsCollapsible() { return false; }
    protected boolean isFABVisible() { return false; }

    protected abstract Fragment createFragment(ObjectProxy object);

    protected int getActionBarAuxViewId() { return 0; }

    protected int getLayoutId() {
        return R.layout.activity_generic_layout;
    }

    protected void onFABClicked() {}

    @Override
    public FloatingActionButton provideFAB() { return mFAB; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that every view inflated afterwards uses
        // it.
        App.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        setTitle(getLocalizedTitle());

        setContentView(getLayoutId());

        LayoutInflater inflater = this.getLayoutInflater();
        mToolbar = (Toolbar)findViewById(R.id.child_toolbar);
        setSupportActionBar(mToolbar);

        // collapsible toolbar support
        if (getToolbarIsCollapsible()) {
            // make the toolbar collapsible
            AppBarLayout.LayoutParams params  = (AppBarLayout.LayoutParams)mToolbar.getLayoutParams();
            // SCROLL lets the toolbar move off screen as content scrolls up, and ENTER_ALWAYS
            // brings it back on any downward scroll; the cast requires the toolbar to sit inside
            // an AppBarLayout.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mFAB = (FloatingActionButton)findViewById(R.id.child_fab);
        // Layouts may omit the FAB; when present it stays GONE unless the subclass returns true
        // from isFABVisible.
        if (mFAB != null) {
            mFAB.setVisibility(isFABVisible() ? View.VISIBLE : View.GONE);
            mFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFABClicked();
                }
            });
        }

        mTabs = (TabLayout) findViewById(R.id.child_tabs);
        if(mTabs != null) {
            // Tabs start hidden and must be shown by whoever fills them.
            mTabs.setVisibility(View.GONE);
            mTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // update selected in the fragment if needed
                    if(mFragment instanceof PagedViewObject && mFragment.isVisible()) {
                        ViewPager pager = ((PagedViewObject) mFragment).getViewPager();
                        if(pager != null)
                            pager.setCurrentItem(tab.getPosition());
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        // hook up the aux container
        mActionBarAuxContainer = (ViewGroup)findViewById(R.id.child_actionbar_auxview);

        // check if we have an auxillary layout available
        int actionBarAuxViewId = getActionBarAuxViewId();

        // Both a nonzero layout id and an existing container are required. The inflated view
        // becomes the container's first child, which getActionBarAuxView returns, and the toolbar
        // gets the same scroll flags as the collapsible case.
        if (actionBarAuxViewId != 0 && mActionBarAuxContainer != null) {
            inflater.inflate(actionBarAuxViewId, mActionBarAuxContainer, true);
            mActionBarAuxContainer.setVisibility(View.VISIBLE);
            AppBarLayout.LayoutParams params  = (AppBarLayout.LayoutParams)mToolbar.getLayoutParams();
            if (params != null)
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        }

        FragmentManager fm = getSupportFragmentManager();

        // A missing bundle or a saved value of 0 means there is no fragment to restore.
        mFragmentId = savedInstanceState != null ? savedInstanceState.getInt(getFragmentIdStateKey()) : 0;

        if (mFragmentId != 0)
        mFragment = fm.findFragmentById(mFragmentId);

        mObject = DBObjectUIPresenter.getObjectFromIntent(getIntent());

        // A new fragment is made only when none was restored; if createFragment returns null, the
        // container stays empty.
        if (mFragment == null) {
            mFragment = createFragment(mObject);

            if(mFragment != null) {
                fm.beginTransaction().replace(R.id.child_container, mFragment).commit();
                mFragmentId = mFragment.getId();
            }
        }

        findViewById(R.id.child_container).requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(getFragmentIdStateKey(), mFragmentId);
    }

    protected View getActionBarAuxView() {
        if (mActionBarAuxContainer == null)
            return null;

        // Returns the first inflated child, or null when nothing was inflated.
        return mActionBarAuxContainer.getChildCount() >= 1 ? mActionBarAuxContainer.getChildAt(0) : null;
    }

    public ObjectProxy getObject() {
        return mObject;
    }
}
