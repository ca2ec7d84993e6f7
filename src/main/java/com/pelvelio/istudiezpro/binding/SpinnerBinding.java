package com.pelvelio.istudiezpro.binding;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Binds object property with UI element of type {@link Spinner}.
 * Object property may contains integer values, which if has coresponding
 * {@link BaseSpinnerAdapter} derived adapter, will be converted to coresponding
 * string names in UI
 */
public class SpinnerBinding extends BaseSpinnerBinding {

	protected SpinnerBinding(Spinner spinnerView, BaseEnumProperty property, Object bindingContext) {
		super(spinnerView, property, bindingContext);
		spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Afterwards, only adapters derived from BaseSpinnerAdapter are told to refresh
				// their displayed items.
				onSpinnerItemSelected(position);
				// Notify items changed to update spinner's displayed values
				SpinnerAdapter adapter = mSpinner.getAdapter();
				if (adapter instanceof BaseSpinnerAdapter)
					((BaseSpinnerAdapter) adapter).notifySpinnerItemsChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		refreshUI();
	}

	@Override
	protected void destroyBinding() {
		if (mSpinner != null)
			mSpinner.setOnItemSelectedListener(null);
		super.destroyBinding();
	}

	@Override
	protected void passValueToUI(Object value) {
		if (mSpinner == null)
			return;

		// Subclasses may return -1 for a value they cannot place.
		int position = getItemPosition(value);

		mSpinner.setSelection(position, false);
	}


	@Override
	protected Object getValueFromUI() {
		// Returns the adapter item at the selection, not the position itself.
		int selectedPos = mSpinner.getSelectedItemPosition();
		return mSpinner.getAdapter().getItem(selectedPos);
	}
}
