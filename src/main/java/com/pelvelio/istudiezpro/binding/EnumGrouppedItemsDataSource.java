package com.pelvelio.istudiezpro.binding;

/**
 * Item source whose enums are split into consecutive groups per property.
 */
public interface EnumGrouppedItemsDataSource extends EnumItemsDataSource {
	public int getEnumGroupsCountForProperty(int propIndex);
	//enum indexes span all groups sequentially, i.e. the group lengths add up to the total enum count
	public int getEnumGroupLengthForProperty(int groupIndex, int propIndex);
}
