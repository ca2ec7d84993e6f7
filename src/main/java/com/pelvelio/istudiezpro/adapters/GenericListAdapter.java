/*
 * Flat-list counterpart of the grouped adapter: a data source supplies the count and the items,
 * and a delegate creates and refreshes row views. Both receive the context passed to the
 * constructor. There is a single view type, and every row is enabled.
 */
package com.pelvelio.istudiezpro.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class GenericListAdapter extends GenericBaseAdapter implements ListAdapter {
	public interface GenericListDataSource {
		int getItemsCount(Object context);
		Object getItemAtIndex(Object context, int index);
	}
	
	public interface GenericListDelegate {
		View createListItemView(Object context, ViewGroup parent, int index, Object itemObject);
		void adjustListItemView(Object context, View view, int index, Object itemObject);
	}

	Object mContext;
	GenericListDataSource mDataSource;
	GenericListDelegate mDelegate;
	
	public GenericListAdapter(Object context, GenericListDataSource dataSource, GenericListDelegate delegate) {
		mContext = context;
		mDataSource = dataSource;
		mDelegate = delegate;
	}
	
	public void setDataSource(GenericListDataSource dataSource) {
		mDataSource = dataSource;
	}

	public void setDelegate(GenericListDelegate delegate) {
		mDelegate = delegate;
	}
	
	@Override
	public int getCount() {
		return mDataSource != null ? mDataSource.getItemsCount(mContext) : 0;
	}

	@Override
	public Object getItem(int position) {
		return mDataSource != null ? mDataSource.getItemAtIndex(mContext, position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is fetched even when no delegate is set, so the source must be non-null here,
		// unlike in getCount and getItem.
		Object itemObject = mDataSource.getItemAtIndex(mContext, position);
		// A view is created only for a fresh row; with no delegate, a null convertView is returned
		// as null.
		if (convertView == null && mDelegate != null) {
			convertView = mDelegate.createListItemView(mContext, parent, position, itemObject);
		}
		if (mDelegate != null) {
			mDelegate.adjustListItemView(mContext, convertView, position, itemObject);
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		// Goes through getCount, so a missing source also counts as empty.
		return getCount() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
