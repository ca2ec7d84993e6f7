/*
 * Hosts the instructor editing screen: onCreate reuses an InstructorDetailsEditFragment that the
 * fragment manager already holds, or builds one from the instructor carried in the launching
 * intent, and the options menu then drives that fragment. Cancel asks the fragment whether changes
 * can be reverted before closing. Save writes the object through the fragment and then closes
 * unconditionally. Home only hides the keyboard and falls through to the default handling.
 */
package com.pelvelio.istudiezpro.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.fragments.InstructorDetailsEditFragment;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.MenuUtils;

import java.util.List;

public class InstructorDetailsEditActivity extends AnimatedActivity
{
    Toolbar mToolbar;

    InstructorDetailsEditFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        App.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        setTitle(null);
        setContentView(R.layout.activity_instructor_details_edit);

        mToolbar = (Toolbar)findViewById(R.id.child_toolbar);
        // The toolbar has to become the support action bar before getSupportActionBar is read
        // below, or ab would be null.
        setSupportActionBar(mToolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the manager already holds the restored editor, and only the first entry
        // is checked; adding a fresh one as well would stack two editors in the container.
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null && fragments.size() > 0)
        {
            Fragment fragment = fragments.get(0);
            if (fragment instanceof InstructorDetailsEditFragment)
                mFragment = (InstructorDetailsEditFragment) fragment;

        }

        // The intent's object is read even when a restored fragment is reused, but it is only used
        // to build a new fragment.
        InstructorObject iobj = (InstructorObject) DBObjectUIPresenter.getObjectFromIntent(getIntent());
        if (mFragment == null)
        {
            mFragment = InstructorDetailsEditFragment.newInstance(iobj);
            fm.beginTransaction().replace(R.id.child_container, mFragment).commit();
        }

        findViewById(R.id.child_container).requestFocus();
    }

    /**
     * The empty bodies mean AnimatedActivity's own show and hide transitions are not run for this
     * screen.
     */
    @Override
    public void overrideTransitionOnShow()
    {
        // do nothing
    }

    @Override
    public void overrideTransitionOnHide()
    {
        // do nothing
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        MenuUtils.inflateMenuLocalized(inflater, menu, R.menu.instructor_details_edit);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Home hides the keyboard but is not consumed here, so super still gets the item.
        if (id == android.R.id.home)
            AndroidUtils.hideKeyboard(getCurrentFocus());
        else if (id == R.id.action_cancel)
        {
            // When canRevertChanges returns false the screen stays open, yet the item is still
            // reported as handled.
            if (mFragment.canRevertChanges())
            {
                AndroidUtils.hideKeyboard(getCurrentFocus());
                finish();
            }
            return true;
        }
        else if (id == R.id.action_save)
        {
            mFragment.saveDBObject();
            AndroidUtils.hideKeyboard(getCurrentFocus());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
