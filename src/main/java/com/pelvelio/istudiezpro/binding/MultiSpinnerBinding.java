/*
 * Connects a MultiSelectionSpinner to a multi-choice enum property: each toggle adds or removes
 * the item at that position in the property's set, passing this binding as notify data, then asks
 * the adapter to redraw. passValueToUI and getValueFromUI do nothing, so values flow only through
 * toggles.
 */
package com.pelvelio.istudiezpro.binding;

import com.pelvelio.istudiezpro.widgets.MultiSelectionSpinner;

public class MultiSpinnerBinding extends BaseSpinnerBinding implements  MultiSelectionSpinner.OnSpinnerItemToggled{
	
	protected MultiSpinnerBinding(MultiSelectionSpinner spinner, MultiEnumObservableProperty property, Object bContext) {
		super(spinner, property, bContext);
		spinner.setOnToggledListener(this);
	}
	
	@Override
	protected void destroyBinding(){
		if (mSpinner != null){
			((MultiSelectionSpinner)mSpinner).setOnToggledListener(null);
		}
		super.destroyBinding();
	}
	
	@Override
	protected void passValueToUI(Object value) {
	}

	@Override
	protected Object getValueFromUI() {
		return null;
	}

	@Override
	public boolean onSpinnerItemToggled(boolean on, int position) {
		((MultiEnumObservableProperty)mProperty).updateObjectAtIndex(position,on, this);
		((BaseSpinnerAdapter)mSpinner.getAdapter()).notifySpinnerItemsChanged();
		return false;
	}

}
