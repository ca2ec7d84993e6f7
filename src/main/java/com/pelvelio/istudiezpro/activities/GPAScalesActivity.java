/*
 * Modal host for GPAScalesFragment. It forwards FAB clicks, save, cancel and both scale-editor
 * callbacks to that fragment, reaching it through the inherited mFragment.
 */
package com.pelvelio.istudiezpro.activities;

import android.support.v4.app.Fragment;

import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.GPAScalesFragment;
import com.pelvelio.istudiezpro.settings.GPAScaleEditor;

public class GPAScalesActivity extends ModalFragmentActivity implements GPAScaleEditor.GPAScaleEditorCallback, GPAScaleEditor.PercGPAScaleEditorCallback {

    @Override
    protected Fragment createFragment(ObjectProxy object) {
        return new GPAScalesFragment();
    }

    @Override
    protected void onFABClick() {
        ((GPAScalesFragment) mFragment).onAdd();
    }

    /**
     * Always reports success after delegating; the fragment's own outcome is not consulted here.
     */
    @Override
    protected boolean onSave() {
        ((GPAScalesFragment) mFragment).onSave();
        return true;
    }

    @Override
    protected void onCancel() {
        ((GPAScalesFragment) mFragment).onCancel();
    }

    @Override
    public void onGPAScaleChanged(int property, String title, float value) {
        ((GPAScalesFragment) mFragment).onGPAScaleChanged(property, title, value);
    }

    @Override
    public void onPercentGPAScaleChanged(int id, float value, float from, float to) {
        ((GPAScalesFragment) mFragment).onPercentGPAScaleChanged(id, value, from, to);
    }
}
