/*
 * Base for modal screens that show one fragment, built by the subclass from a database object
 * proxy, together with a floating action button, a toolbar whose home icon acts as cancel, and a
 * save menu item. The object comes from the launching intent on a first start and from its serial
 * string in the saved state after recreation, and onSaveInstanceState writes it back under
 * STATE_OBJECT. Subclasses supply createFragment and may override the onFABClick, onCancel and
 * onSave hooks. Home calls onCancel and then always finishes, while save finishes only when onSave
 * returns true.
 */
package com.pelvelio.istudiezpro.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.utils.FABProvider;

import java.util.List;

abstract public class ModalFragmentActivity extends BaseAppCompatActivity implements FABProvider
{
    static final String STATE_OBJECT="object";

    FloatingActionButton mAddButton;
    protected Fragment mFragment;
    ObjectProxy mObject;

    /**
     * May return null, in which case nothing is placed in the container.
     */
    protected abstract Fragment createFragment(ObjectProxy object);

    protected int getContentLayoutId()
    {
        return R.layout.activity_modal_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        App.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        setContentView(getContentLayoutId());

        mAddButton = (FloatingActionButton)findViewById(R.id.fab);
        mAddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onFABClick();
            }
        });


        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is swapped for a delete icon, and onOptionsItemSelected treats pressing it
        // as cancel.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_delete_color);

        if (savedInstanceState != null)
        {
            // After recreation the object is rebuilt from the serial string saved in
            // onSaveInstanceState instead of being read from the intent again.
            String serial = savedInstanceState.getString(STATE_OBJECT);
            mObject = ObjectProxy.fromSerialRepresentation(serial, null);
        }
        else
        {
            mObject = DBObjectUIPresenter.getObjectFromIntent(getIntent());
        }

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null)
        {
            // The first non-null restored fragment is taken whatever its type. Null entries in the
            // list are skipped.
            List<Fragment> fragments = fm.getFragments();
            for (Fragment fragment: fragments)
            {
                if (fragment != null)
                {
                    mFragment = fragment;
                    break;
                }
            }
        }

        // This runs on a first start, or when no fragment was restored.
        if (mFragment == null)
        {
            mFragment = createFragment(mObject);
            if (mFragment != null)
                fm.beginTransaction().replace(R.id.container, mFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // When there is no object, nothing is stored under STATE_OBJECT.
        if (mObject != null)
            outState.putString(STATE_OBJECT, mObject.serialRepresentation());

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_menu_save, menu);
        return true;
    }

    @Override
    public FloatingActionButton provideFAB()
    {
        return mAddButton;
    }

    protected void onFABClick()
    {
        // + overload me!
    }

    protected void onCancel()
    {
        // + overload me!
    }

    /**
     * The default returns false, so the save item leaves the screen open unless a subclass returns
     * true.
     */
    protected boolean onSave()
    {
        // + overload me!
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item != null)
        {
            switch (item.getItemId())
            {
            // Cancel always closes the screen, whatever onCancel does.
            case android.R.id.home:
                onCancel();
                finish();
                return true;
            case R.id.action_save:
                if (onSave())
                    finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
