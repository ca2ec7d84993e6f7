/*
 * Single-choice enum property: an item is checked when it is the current value or equals it.
 */
package com.pelvelio.istudiezpro.binding;

public class EnumObservableProperty extends BaseEnumProperty {

	public EnumObservableProperty(EnumItemsDataSource dataSource, int nameIndex){
		super(dataSource, nameIndex);
	}
	
	@Override
	public boolean isItemChecked(Object o, int pos){
		return o == mValue || mValue != null && mValue.equals(o);
	}
	

}
