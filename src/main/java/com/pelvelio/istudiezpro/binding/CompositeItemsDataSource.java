/*
 * Presents two enum item sources as one list in which the first source's items come before the
 * second's, with indexes, counts, strings and groups mapped across both. It registers itself with
 * each observable source and re-signals their changes to its own observers. Grouping is on when
 * either source is grouped, and a source without groups then counts as one group. Group lengths
 * use mSrc1GroupsCnt, which only getEnumGroupsCountForProperty sets, so the group count must be
 * read for a property before its group lengths.
 */
package com.pelvelio.istudiezpro.binding;

import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.utils.ObservableDataObject;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

public class CompositeItemsDataSource extends ObservableDataObjectBase
                        implements EnumGrouppedItemsDataSource, DataChangedObserver {

	/**
	 * Either source may be null; the methods then treat its item count as zero.
	 */
	EnumItemsDataSource mSrc1, mSrc2;

	//grouped views of the sources, null if a source is not grouped
	EnumGrouppedItemsDataSource mSrcGroupped1, mSrcGroupped2;
	int mSrc1GroupsCnt; //num groups in source1
	boolean mIsGroupped = false;
	
	public CompositeItemsDataSource(EnumItemsDataSource dataSource1, EnumItemsDataSource dataSource2) {
		super();
		mSrc1 = dataSource1; mSrc2 = dataSource2;
		mSrcGroupped1 = mSrc1 instanceof EnumGrouppedItemsDataSource? (EnumGrouppedItemsDataSource)mSrc1 : null;
		mSrcGroupped2 = mSrc2 instanceof EnumGrouppedItemsDataSource? (EnumGrouppedItemsDataSource)mSrc2 : null;
		mIsGroupped = mSrcGroupped1 != null || mSrcGroupped2 != null;
		if (mSrc1 instanceof ObservableDataObject)
			((ObservableDataObject)mSrc1).registerDataSetObserver(this);
		if (mSrc2 instanceof ObservableDataObject)
			((ObservableDataObject)mSrc2).registerDataSetObserver(this);
	}	
	
	@Override
	public void onDataChanged(Object data) {
		signalDataChanged();
	}

	
	@Override
	public int getEnumsCountForProperty(int propIndex) {
		
		return (mSrc1 != null? mSrc1.getEnumsCountForProperty(propIndex) : 0) + 
				(mSrc2 != null? mSrc2.getEnumsCountForProperty(propIndex) : 0);
	}

	@Override
	public Object getEnumAtIndexForProperty(int index, int propIndex) {
		// Indexes map by offset: with 3 items in source 1, index 4 becomes index 1 of source 2.
		int idx = mSrc1 != null? mSrc1.getEnumsCountForProperty(propIndex) : 0;
		if (mSrc1 != null && index < idx) 
			return mSrc1.getEnumAtIndexForProperty(index, propIndex);
		index -= idx;
		return mSrc2 != null? mSrc2.getEnumAtIndexForProperty(index, propIndex) : null;
	}

	@Override
	public String getStringForItemOrValue(Object v) {
		String desc = null;
		if (mSrc1 != null) desc = mSrc1.getStringForItemOrValue(v);
		// Source 1 answers first; source 2 is asked only when source 1 returns null.
		if (desc == null && mSrc2 != null) desc = mSrc2.getStringForItemOrValue(v);
		return desc;		
	}

	@Override
	public boolean isOrderInverted() {
		return false;
	}

	@Override
	public int getEnumGroupsCountForProperty(int propIndex) {
		if (mIsGroupped) {
			// Example: source 1 grouped into 2 groups and source 2 plain gives 2 + 1 = 3 groups,
			// and 2 is cached for the length lookups.
			mSrc1GroupsCnt = mSrcGroupped1 != null? 
					mSrcGroupped1.getEnumGroupsCountForProperty(propIndex) : 1;
			return mSrc1GroupsCnt + (mSrcGroupped2 != null? 
								mSrcGroupped2.getEnumGroupsCountForProperty(propIndex) : 1);
		}
		return 1;
	}

	@Override
	public int getEnumGroupLengthForProperty(int groupIndex, int propIndex) {
		if (mIsGroupped){
			if (groupIndex < mSrc1GroupsCnt)
				return mSrcGroupped1 != null? mSrcGroupped1.getEnumGroupLengthForProperty(groupIndex, propIndex) : (mSrc1 != null? mSrc1.getEnumsCountForProperty(propIndex) : 0);
			else {
				// In that example group 2 becomes group 0 of source 2, whose length is its whole
				// item count.
				groupIndex -= mSrc1GroupsCnt;
				return mSrcGroupped2 != null? mSrcGroupped2.getEnumGroupLengthForProperty(groupIndex, propIndex) : (mSrc2 != null? mSrc2.getEnumsCountForProperty(propIndex) : 0);
			}
		} else {
			return getEnumsCountForProperty(propIndex);
		}

	}

	

}
