/*
 * Builds the support screen: applies the app theme, sets up a toolbar with an Up arrow and a
 * localized title, and places InfoFragment in its container on first creation only.
 */
package com.pelvelio.istudiezpro.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.InfoFragment;

/**
 * The about/support screen on phones: hosts InfoFragment under a toolbar; Up closes it.
 */
public class InfoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that it takes effect before the layout is
        // inflated.
        App.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Global.getLocalizedString("Technical Support"));

        // A restored InfoFragment is kept.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.child_container, new InfoFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the toolbar's Up arrow; finishing returns to whichever screen
        // opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
