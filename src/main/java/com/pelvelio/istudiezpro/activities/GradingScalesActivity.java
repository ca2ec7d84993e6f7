/*
 * Modal host for grading-scale editing. It shows the course's scales when the incoming object is a
 * CourseObject and the global scales otherwise. The FAB adds a scale, and save returns the
 * fragment's own result. Each editor dialog callback is routed by searching the fragment manager
 * for the first GradingScalesBaseFragment, and the call is dropped when none is present.
 */
package com.pelvelio.istudiezpro.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.CourseGradingScalesFragment;
import com.pelvelio.istudiezpro.fragments.GradingScalesBaseFragment;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.settings.GradingScaleItemEditor;
import com.pelvelio.istudiezpro.settings.GradingScalesGlobalFragment;
import com.pelvelio.istudiezpro.settings.PointsRangeEditor;
import com.pelvelio.istudiezpro.settings.PropertyEditBaseDialog;

import java.util.List;

public class GradingScalesActivity extends ModalFragmentActivity implements GradingScaleItemEditor.ScaleItemEditorCallback, PointsRangeEditor.PointsRangeEditorCallback, PropertyEditBaseDialog.PropertyEditBaseCallback {

    @Override
    protected Fragment createFragment(ObjectProxy object) {

        Fragment fragment;

        // A null object or a non-course object falls through to the global scales fragment.
        if (object != null && object instanceof CourseObject) {
            // course scales case
            fragment = new CourseGradingScalesFragment();
            ((CourseGradingScalesFragment) fragment).setCourse((CourseObject) object);
        } else
            fragment = new GradingScalesGlobalFragment();

        return fragment;
    }

    @Override
    protected void onFABClick() {
        ((GradingScalesBaseFragment)mFragment).doAddSingleScale();
    }

    @Override
    protected boolean onSave() {
        // The fragment decides whether saving succeeded, and its boolean is passed straight back.
        return ((GradingScalesBaseFragment)mFragment).saveChanges();
    }

    public void adjustOnScaleChange(int gradingMode) {
        // The add button shows only in grading mode 1, letters. INVISIBLE keeps its space in
        // the layout.
        mAddButton.setVisibility(gradingMode == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Searches the fragment manager on each call and returns the first match in list order, or
     * null when the list is null or holds no scales fragment.
     */
    GradingScalesBaseFragment getScalesFragment() {
        final FragmentManager ft = getSupportFragmentManager();

        final List<Fragment> rawFragments = ft.getFragments();

        if (rawFragments != null)
            // find the first grading scales fragment
            for(Fragment frag : rawFragments)
                if (frag instanceof GradingScalesBaseFragment)
                    return ((GradingScalesBaseFragment)frag);

        return null;
    }

    @Override
    public void onScaleItemChanged(String title, String value, float minProp, float maxProp) {
        GradingScalesBaseFragment b = getScalesFragment();

        if (b != null)
            b.onScaleItemChanged(title, value, minProp, maxProp);
    }

    @Override
    public void onRangePropertyChanged(int scaleId, float value, float max) {
        GradingScalesBaseFragment b = getScalesFragment();
        // Range changes are forwarded only when the found fragment also implements
        // PointsRangeEditorCallback; otherwise they are ignored.
        PointsRangeEditor.PointsRangeEditorCallback callback = b instanceof PointsRangeEditor.PointsRangeEditorCallback ? (PointsRangeEditor.PointsRangeEditorCallback)b : null;

        if (callback != null)
            callback.onRangePropertyChanged(scaleId, value, max);
    }

    @Override
    public PropertyEditBaseDialog.PropertyEditBaseCallback queryCallbackForProperty(int property) {
        GradingScalesBaseFragment b = getScalesFragment();
        // Returns null when no scales fragment is present.
        return b != null ? b.queryCallbackForProperty(property) : null;
    }
}
