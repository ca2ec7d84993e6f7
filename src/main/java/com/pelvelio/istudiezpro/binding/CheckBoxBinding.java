/*
 * Binds a CheckBox to a boolean property. The constructor listens for check changes and shows the
 * property's value at once, and each user toggle is written back through onObjectValueChanged.
 */
package com.pelvelio.istudiezpro.binding;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxBinding extends BaseBinding implements CompoundButton.OnCheckedChangeListener {

    CheckBox mCB;

    protected CheckBoxBinding(CheckBox view, BooleanObservableProperty property, Object bindingContext) {

        super(view, property, bindingContext);

        mCB = view;
        mCB.setOnCheckedChangeListener(this);

        // The initial refresh sets the checkbox under the ignore flag, so the listener installed
        // just above does not write the value back.
        refreshUI();
    }

    @Override
    protected void destroyBinding() {
        super.destroyBinding();

        mCB.setOnCheckedChangeListener(null);
        mCB = null;
    }

    @Override
    protected void passValueToUI(Object newValue) {

        if (mCB != null) {
            mCB.setChecked((Boolean)newValue);
        }
    }

    @Override
    protected Object getValueFromUI() {
        return mCB.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onObjectValueChanged(isChecked);
    }
}
