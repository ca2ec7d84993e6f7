/*
 * A spinner binding for string enums that converts between spinner positions and stored array
 * indexes, mirroring them when the data source reverses order.
 */
package com.pelvelio.istudiezpro.binding;

import android.widget.Spinner;

/**
 * Binding which support string enums
 */
public class StringsSpinnerBinding extends SpinnerBinding {
	public StringsSpinnerBinding(Spinner spinnerView, BaseEnumProperty property, Object bindingContext) {
		super(spinnerView, property, bindingContext);
	}

	@Override
	protected int getItemPosition(Object value) {
		// Maps a stored index to a spinner position; with five items reversed, index 0 shows at
		// position 4. Non-Integer values give -1.
		if ( value instanceof Integer ) {
			int position = (Integer)value;
			ObservableProperty property = mProperty;
			if ( property instanceof BaseEnumProperty ) {
				EnumItemsDataSource dataSource = ((BaseEnumProperty)property).getDataSource();
				if ( dataSource != null && dataSource.isOrderInverted() )
					return dataSource.getEnumsCountForProperty( property.getNameIndex() ) - position - 1;
			}
			return position;
		}
		return -1;
	}

	@Override
	protected void onSpinnerItemSelected(int position) {
		// Only adapters derived from BaseSpinnerAdapter commit a selection, after mapping the
		// position back to an array index with the same mirroring.
		if ( mSpinner.getAdapter() instanceof BaseSpinnerAdapter ) {
			ObservableProperty prop = mProperty;
			if ( prop instanceof BaseEnumProperty ) {
				EnumItemsDataSource dataSource = ((BaseEnumProperty)prop).getDataSource();
				if ( dataSource != null && dataSource.isOrderInverted() ) {
					position = dataSource.getEnumsCountForProperty( prop.getNameIndex() ) - position - 1;
				}
			}
			onObjectValueChanged(position);
		}
	}
}
