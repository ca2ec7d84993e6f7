/*
 * Supplies a property's enumerable choices by index, their display strings and an order flag.
 */
package com.pelvelio.istudiezpro.binding;

public interface EnumItemsDataSource {
	public int getEnumsCountForProperty(int propIndex);
	public Object getEnumAtIndexForProperty(int index, int propIndex);
	public String getStringForItemOrValue(Object v);
	public boolean isOrderInverted();
}
