/*
 * Keeps a Switch and a boolean property in step: user toggles go to the property through
 * onObjectValueChanged, and property values set the checked state.
 */
package com.pelvelio.istudiezpro.binding;

import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Binds {@link BooleanObservableProperty} to {@link Switch} UI component
 */
public class SwitchBinding extends BaseBinding
		implements CompoundButton.OnCheckedChangeListener{

	protected SwitchBinding(Switch swithcView, BooleanObservableProperty property, Object bindingContext) {
		super(swithcView, property, bindingContext);
		mSwitch= swithcView;
		mSwitch.setOnCheckedChangeListener(this);
		refreshUI();
	}

	@Override
	protected void destroyBinding() {
		// The parent cleanup runs first, then the listener is removed so the detached Switch no
		// longer reports toggles.
		super.destroyBinding();
		mSwitch.setOnCheckedChangeListener(null);
		mSwitch = null;
	}

	@Override
	protected void passValueToUI(Object value) {
		// A null value leaves the switch unchanged rather than unboxing null.
		if ( mSwitch == null || value == null )
			return;
		mSwitch.setChecked( (Boolean)value );
	}

	@Override
	protected Object getValueFromUI() {
		return mSwitch.isChecked();
	}

	Switch mSwitch;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		onObjectValueChanged(isChecked);
	}
}
