/*
 * Child screen for a course's grading weights, built on GenericChildActivity. It creates a
 * GradingWeightsFragment for the course carried by the intent and adds a save action to the menu.
 * FAB clicks and the save action go to the hosted fragment. Weight-editor callbacks are forwarded
 * to the first fragment in the manager that implements WeightItemEditorCallback.
 */
package com.pelvelio.istudiezpro.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.GradingWeightItemEditor;
import com.pelvelio.istudiezpro.fragments.GradingWeightsFragment;
import com.pelvelio.istudiezpro.model.CourseObject;

import java.util.List;

public class GradingWeightsActivity extends GenericChildActivity implements GradingWeightItemEditor.WeightItemEditorCallback {

    @Override
    protected Fragment createFragment(ObjectProxy object) {

        GradingWeightsFragment w = new GradingWeightsFragment();
        // The cast requires the intent object to be a CourseObject or null; any other type throws
        // ClassCastException.
        w.setCourse((CourseObject) object);
        return w;
    }

    @Override
    protected String getLocalizedTitle() {
        return Global.getLocalizedString("Weights");
    }

    @Override
    protected int getLayoutId() { return R.layout.activity_grading_weights; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu_save, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onFABClicked() {
        GradingWeightsFragment fragment = (GradingWeightsFragment)getFragment();

        if (fragment != null)
            fragment.onFABClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            int id = item.getItemId();

            // Save is handled here and returns true, so the superclass never sees this item.
            if (id == R.id.action_save) {
                ((GradingWeightsFragment) getFragment()).saveChanges();
                return true;
            }
        }

        // Other items, including Up, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWeightItemChanged(int index, GradingWeightsFragment.GradingWeightRep rep, int newWeight) {
        // The break stops after the first implementing fragment, so each change reaches exactly
        // one callback.
        FragmentManager ft = getSupportFragmentManager();
        List<Fragment> fragments = ft != null ? ft.getFragments() : null;

        if (fragments != null)
            for(Fragment fragment : fragments)
                if (fragment instanceof GradingWeightItemEditor.WeightItemEditorCallback) {
                    // found it
                    ((GradingWeightItemEditor.WeightItemEditorCallback) fragment).onWeightItemChanged(index, rep, newWeight);
                    break;
                }
    }
}
