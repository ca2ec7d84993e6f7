/*
 * Connects an ExpandableListAdapter consumer to two pluggable objects: a data source that supplies
 * counts and items, and a delegate that builds and refreshes row views and receives expand and
 * collapse events. Every call to either passes back the opaque context given to the constructor,
 * so one source or delegate can serve several adapters. Counts, emptiness and selection fall back
 * to 0, true or false while no source or delegate is set. getGroupView and getChildView call both
 * objects directly, so both setters must run before the list draws rows.
 */
package com.pelvelio.istudiezpro.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

public class GenericGroupListAdapter extends GenericBaseAdapter implements ExpandableListAdapter {
	public interface GrouppedListDataSource {
		int getGroupCount(Object context);
		int getChildrenCount(Object context, int groupPosition);
		Object getGroup(Object context, int groupPosition);
		Object getChild(Object context, int groupPosition, int childPosition);
		boolean isEmpty(Object context);
	}
	
	public interface GrouppedListDelegate {
		View createGroupView(Object context, ViewGroup parent, int groupPosition, Object groupItem);
		void adjustGroupView(Object context, View groupView, int groupPosition, Object groupItem);
		
		View createChildView(Object context, ViewGroup parent, int groupPosition, int childPosition, Object childItem);
		void adjustChildView(Object context, View childView, int groupPosition, int childPosition, Object groupItem);
		
		boolean isChildSelectable(Object context, int groupPosition, int childPosition);

		void onGroupExpanded(Object context, int groupPosition);
		void onGroupCollapsed(Object context, int groupPosition);
	}
	
	/**
	 * Handed back unchanged as the first argument of every data source and delegate call.
	 */
	Object mContext;
	GrouppedListDataSource mDataSource;
	GrouppedListDelegate mDelegate;
	
	public GenericGroupListAdapter(Object context) {
		mContext = context;
	}
	
	public void setDataSource(GrouppedListDataSource dataSource) {
		mDataSource = dataSource;
	}
	
	public void setDelegate(GrouppedListDelegate delegate) {
		mDelegate = delegate;
	}
	
	@Override
	public int getGroupCount() {
		return mDataSource != null ? mDataSource.getGroupCount(mContext) : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mDataSource != null ? mDataSource.getChildrenCount(mContext, groupPosition) : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Every group and child id is 0, so this reports that ids cannot identify rows across changes.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// The item is fetched before any view exists, so createGroupView and adjustGroupView both
		// receive it.
		Object groupItem = mDataSource.getGroup(mContext, groupPosition);
		// A recycled convertView skips creation, but adjustGroupView runs on every call, so
		// per-item content must be set there rather than in createGroupView.
		if (convertView == null) {
			convertView = mDelegate.createGroupView(mContext, parent, groupPosition, groupItem);
		}
		mDelegate.adjustGroupView(mContext, convertView, groupPosition, groupItem);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		Object childItem = mDataSource.getChild(mContext, groupPosition, childPosition);
		if (convertView == null) {
			convertView = mDelegate.createChildView(mContext, parent, groupPosition, childPosition, childItem);
		}
		// The child item is passed in the parameter the delegate interface names groupItem.
		mDelegate.adjustChildView(mContext, convertView, groupPosition, childPosition, childItem);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// With no delegate, no child can be selected.
		return mDelegate != null ? mDelegate.isChildSelectable(mContext, groupPosition, childPosition) : false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public boolean isEmpty() {
		// A missing source counts as empty, matching the 0 that getGroupCount returns in that
		// case.
		return mDataSource != null ? mDataSource.isEmpty(mContext) : true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		if (mDelegate != null) {
			mDelegate.onGroupExpanded(mContext, groupPosition);
		}
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		if (mDelegate != null) {
			mDelegate.onGroupCollapsed(mContext, groupPosition);
		}
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}
}
