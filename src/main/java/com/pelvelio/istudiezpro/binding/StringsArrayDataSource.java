/*
 * Supplies enum item strings from a fixed array, optionally in reverse order, and turns either an
 * Integer index or a String value into display text; the nameIndex arguments are not used.
 */
package com.pelvelio.istudiezpro.binding;

/**
 * Data source which uses array of strings
 */
class StringsArrayDataSource implements EnumItemsDataSource {
	boolean mInvertOrder = false;

	public StringsArrayDataSource(String[] enums) {
		mItems = enums;
	}

	public StringsArrayDataSource(String[] enums, boolean invertOrder) {
		mItems = enums;
		mInvertOrder = invertOrder;
	}

	@Override
	public int getEnumsCountForProperty(int nameIndex) {
		return mItems != null ? mItems.length : 0;
	}

	@Override
	public String getEnumAtIndexForProperty(int index, int nameIndex) {
		// With inversion, display index i reads element length-i-1; for three items, index 0
		// returns the last.
		return mItems[mInvertOrder ? mItems.length - index - 1 : index];
	}

	String[] mItems;

	@Override
	public boolean isOrderInverted() {
		return mInvertOrder;
	}

	@Override
	public String getStringForItemOrValue(Object value) {
		if (value == null)
			return null;
		// Integer values are clamped into range, so with three items -2 gives item 0 and 7 gives
		// item 2.
		if (value instanceof Integer) {
			int index = (Integer) value;
			if (index < 0) {
				index = 0;
			} else if (index >= mItems.length) {
				index = mItems.length - 1;
			}
			return mItems[index];
		}
		return (String)value;
	}
}
