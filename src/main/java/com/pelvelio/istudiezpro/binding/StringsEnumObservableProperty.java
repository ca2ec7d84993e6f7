/*
 * An enum property over a string array whose value is the Integer index into that array; it
 * reports which displayed item is checked, accounting for reversed order.
 */
package com.pelvelio.istudiezpro.binding;

/**
 * Implements observable property with a list of string items.
 */
public class StringsEnumObservableProperty extends BaseEnumProperty {

	public StringsEnumObservableProperty(String[] items, int nameIndex) {
		super(new StringsArrayDataSource(items), nameIndex);
	}

	public StringsEnumObservableProperty(String[] items, int nameIndex, boolean invertOrder) {
		super(new StringsArrayDataSource(items, invertOrder), nameIndex);
	}

	@Override
	public boolean isItemChecked(Object item, int itemIndex) {
		if (mValue == null)
			return false;
		if (getDataSource().isOrderInverted()) {
			// The stored value is an array index, so in reversed order it maps to display position
			// count-value-1; with four items, value 1 checks item 2.
			return itemIndex == getEnumsCount() - (Integer) mValue - 1;
		} else {
			return itemIndex == (Integer) mValue;
		}
	}

	@Override
	public void setValue(Object value) {
		// Any value that is not an Integer fails this cast with ClassCastException.
		super.setValue((Integer) value);
	}
}
