/*
 * Generic host for whichever ActivityDialogFragment subclass is named in the intent extras: on a
 * first start it loads that class, constructs it reflectively and adds it, and after recreation it
 * reuses the instance the manager restored. The fragment then supplies the title, the menu
 * resource, menu preparation and item handling, FAB clicks and, through queryCallbackForProperty,
 * callbacks for property edit dialogs. Leaving by home or back first flushes the focused field and
 * hides the keyboard, then reverts the fragment's changes when doRevertOnBack asks for it. Home
 * finishes directly, while back leaves closing to the default handling.
 */
package com.pelvelio.istudiezpro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.fragments.ActivityDialogFragment;
import com.pelvelio.istudiezpro.settings.PropertyEditBaseDialog;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FABProvider;
import com.pelvelio.istudiezpro.utils.JavaHelper;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.utils.TextViewDefferredSignalHelper;

import java.util.List;

public class SingleFragmentActivity extends AnimatedActivity implements FABProvider, PropertyEditBaseDialog.PropertyEditBaseCallback
{
    /**
     * Holds a fully qualified class name for Class.forName; the new instance is cast to
     * ActivityDialogFragment, so naming any other type throws ClassCastException.
     */
    public static final String KEY_FRAG_CLASS = "frag_class";
    /**
     * A missing extra reads as false: the button keeps its layout visibility and gets no click
     * listener.
     */
    public static final String KEY_ENABLE_FAB = "fab_enabled";

    FloatingActionButton mFAB;

    ActivityDialogFragment mFragment;
    public ActivityDialogFragment getFragment() {
        return mFragment;
    }

    /**
     * With no fragment the title is cleared to null. onResumeFragments calls this, so the title
     * follows a new or restored fragment.
     */
    public void invalidateTitle()
    {
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            CharSequence title = mFragment != null ? mFragment.getTitle() : null;
            ab.setTitle(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        App.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Bundle args = intent.getExtras();

        mFAB = (FloatingActionButton)findViewById(R.id.fab);

        if (args.getBoolean(KEY_ENABLE_FAB))
        {
            mFAB.setVisibility(View.VISIBLE);
            mFAB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onFABClick(view);
                }
            });
        }

        String fragClassName = args.getString(KEY_FRAG_CLASS);
        Class fragClass = null;

        try
        {
            // An unknown name only prints the stack trace, leaving fragClass null so no fragment
            // is shown.
            fragClass = Class.forName(fragClassName);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        if (fragClass != null)
        {
            FragmentManager fm = getSupportFragmentManager();

            // Restored fragments are matched by type, so a recreated activity does not add a
            // second instance over the restored one.
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null)
            {
                for (Fragment fragment : fragments)
                {
                    if (fragment instanceof ActivityDialogFragment)
                    {
                        mFragment = (ActivityDialogFragment) fragment;
                        break;
                    }
                }
            }

            if (mFragment == null)
            {
                mFragment = (ActivityDialogFragment) JavaHelper.invokeCtor(fragClass);
                // A null result from the reflective constructor leaves the container empty.
                if (mFragment != null)
                    fm.beginTransaction().replace(R.id.child_container, mFragment).commit();
            }
        }
    }

    @Override
    protected void onResumeFragments()
    {
        invalidateTitle();
        super.onResumeFragments();
    }

    public int getLayoutId()
    {
        return R.layout.activity_single_fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu id 0 means the fragment has no menu. True is still returned, so an empty menu is
        // shown.
        int menuId = mFragment != null ? mFragment.getActivityMenuId() : 0;
        if (menuId != 0)
        {
            MenuUtils.inflateMenuLocalizedAndTint(this, menu, menuId, R.color.colorAccent);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (mFragment != null)
        {
            // The fragment's onPrepareOptionsMenu is called directly instead of going through
            // super.
            mFragment.onPrepareOptionsMenu(menu);
            return true;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item other than home goes to MenuUtils.selectMenuItem along with the fragment,
        // which may be null.
        if (item.getItemId() != android.R.id.home)
            return MenuUtils.selectMenuItem(item, mFragment);

        View curFocus = getCurrentFocus();
        if (curFocus != null)
        {
            // The focused field is flushed and the keyboard hidden before any revert, in the same
            // order as onBackPressed.
            TextViewDefferredSignalHelper.flushFieldIfNeeded(curFocus);
            AndroidUtils.hideKeyboard(curFocus);
        }

        // Changes are reverted only when the fragment asks for it; otherwise its current state is
        // kept as the screen closes.
        if (mFragment != null && mFragment.doRevertOnBack())
            mFragment.onRevertChanges();

        finish();

        return true;
    }

    @Override
    public void onBackPressed() {
        View curFocus = getCurrentFocus();
        if (curFocus != null)
        {
            TextViewDefferredSignalHelper.flushFieldIfNeeded(curFocus);
            AndroidUtils.hideKeyboard(curFocus);
        }

        if (mFragment != null && mFragment.doRevertOnBack())
            mFragment.onRevertChanges();

        super.onBackPressed();
    }

    @Override
    public FloatingActionButton provideFAB() {
        return mFAB;
    }

    protected void onFABClick(View view)
    {
        // Forwards the click to the hosted fragment. Subclasses can override this to add their own
        // handling.
        mFragment.onFABClick(view);
        // + overload me!
    }

    @Override
    public PropertyEditBaseDialog.PropertyEditBaseCallback queryCallbackForProperty(int propertyId) {
        // Returns null when the fragment does not implement the callback interface.
        return mFragment instanceof PropertyEditBaseDialog.PropertyEditBaseCallback? ((PropertyEditBaseDialog.PropertyEditBaseCallback) mFragment).queryCallbackForProperty(propertyId) : null;
    }
}
