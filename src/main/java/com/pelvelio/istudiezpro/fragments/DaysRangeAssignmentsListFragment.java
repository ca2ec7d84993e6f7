/*
 * Lists assignments for a range of days starting at a given tDay, read from a
 * DayAssignmentsContainer through a RecyclerViewDataSourceProxy. preUpdateOnDataChange, the
 * proxy's update hook, hides the container's first group when its type is 0 and mHideCompleted is
 * set. That group is revealed by a pull-down on the swipe layout or by
 * setHideCompletedAssignments. Between onViewCreated and onDestroyView, the fragment listens to
 * settings so that changes to upcoming days or overdue display reload the container and refresh
 * the placeholder text.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.DayAssignmentsContainer;
import com.pelvelio.istudiezpro.model.ObjectsContainer;
import com.pelvelio.istudiezpro.model.RecyclerViewDataSourceProxy;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.widgets.CellMarkersAssDecorator;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;
import com.pelvelio.istudiezpro.widgets.SwipeRefreshRecyclerViewLayout;

public class DaysRangeAssignmentsListFragment extends DayAssignmentsListFragment
	implements SettingsStorage.SettingsChangedListener, RecyclerViewDataSourceProxy.OnUpdateHiddenRangeListener
{
    /**
     * Distinct bit values, so filters can be combined with bitwise OR; for example, FILTER_ACTIVE
     * | FILTER_OVERDUE is 5.
     */
    public static final int FILTER_ACTIVE = 1;
    public static final int FILTER_COMPLETE = 2;
    public static final int FILTER_OVERDUE = 4;
	
	public void setDaysRange(int startTDay) 
    { 
        // mTDay is also read by createAssignmentsContainer, so a range set before the container
        // exists still applies.
        mTDay = startTDay;
        if (mContainer != null)
            ((DayAssignmentsContainer)mContainer).setTDay(mTDay);
    } 

	@Override protected int getLayoutId() { return R.layout.listview_assignments_ranged; }
	@Override
	public int getLayoutForItem(Object context, Object object, int groupIndex, int childIndex)
		{ return(R.layout.listitem_tall_assignment); }

	// members

	private RecyclerViewDataSourceProxy mDSProxy;
	private CellMarkersAssDecorator mMarkers;
	private DividerItemDecoration mSeparators;
	private boolean mHideCompleted = true;

    @Override
    protected ObjectsContainer createAssignmentsContainer()
    {
        DayAssignmentsContainer cont = new DayAssignmentsContainer();
        cont.setTDay(mTDay);
        return(cont);
    }

	@Override
	protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) 
	{
		ObjectsContainer cont = getContainer();
		// Hiding is applied through preUpdateOnDataChange before the adapter is built, so the
		// adapter starts from a proxy that already hides the group.
		mDSProxy = new RecyclerViewDataSourceProxy(cont);
        mDSProxy.setUpdateListener(this);
        preUpdateOnDataChange(mDSProxy);
		
		RecyclerViewAdapter adapter = new RecyclerViewAdapter(inflater, mDSProxy, this, null);
		adapter.setPresentPlaceholderAsCell(getPlaceholder());
        return(adapter);
	}
	
	@Override
	protected RecyclerView.ItemDecoration createDecorator(Context ctx)
	{
		// The cast requires the superclass to return a DividerItemDecoration; keeping it lets
		// refreshDecorators hide the dividers when the list is empty.
		mSeparators = (DividerItemDecoration)super.createDecorator(ctx);
		return(mSeparators);
	}
	
    @Override
    public void setPlaceholder(PlaceholderPresenter plch)
    {
        super.setPlaceholder(plch);
        RecyclerViewAdapter adapter = getAdapter();
        if (adapter != null)
            adapter.setPresentPlaceholderAsCell(plch);
        // The placeholder text is refreshed each time a placeholder is set and again on relevant
        // settings changes.
        updatePlaceholderUI();
    }
    void updatePlaceholderUI()
    {
        PlaceholderPresenter plch = getPlaceholder();
        // plch is used without a null check, so a placeholder must already be set.
        plch.setStrings(
            App.getSettings().assignmentsAgendaPlaceholderString(),
            App.getSettings().phraseAssignments(), "placeholder_assignments");
    }

	public void setHideCompletedAssignments(boolean value)
    {
    	if (value != mHideCompleted)
        {
    		mHideCompleted = value;
    		// Without a proxy only the flag changes; createAdapter applies it later.
    		if (mDSProxy != null)
    		{
	    		preUpdateOnDataChange(mDSProxy);
	    		postUpdateOnDataChange(mDSProxy);
	    		mDSProxy.signalDataChanged();
    		}
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
        super.onViewCreated(view, savedInstanceState);

		RecyclerView rv = getRecyclerView();
		mMarkers = new CellMarkersAssDecorator();
		// Unlike the day events list, these markers are not tied to today.
		mMarkers.setVisible(true);
		rv.addItemDecoration(mMarkers);
		
		// Paired with removeSettingsChangedListener in onDestroyView.
		App.getSettings().addSettingsChangedListener(0, this);

		SwipeRefreshRecyclerViewLayout grp = (SwipeRefreshRecyclerViewLayout)getView().findViewById(R.id.ass_refresh_layout);
		if (grp != null)
		{
			grp.setActionListener(new SwipeRefreshRecyclerViewLayout.OnActionListener()
			{
				@Override
				public void onAction(SwipeRefreshRecyclerViewLayout swipeLayout)
				{
					if ((mDSProxy != null) && mHideCompleted)
					{
						// -1 unhides the group with animation, and scrolling to position 0 brings
						// the revealed group, formerly group 0, into view.
						mDSProxy.setHiddenGroupAnimated(-1, getAdapter());
						getRecyclerView().smoothScrollToPosition(0);
						mHideCompleted = false;

						swipeLayout.setActionEnabled(false);
						refreshDecorators();
					}
				}
			});
			grp.setPulldownLabelText(Global.getLocalizedString("STShowCompletedAssignmentsLabel"));
		}
	}
	
	@Override
	public void onDestroyView()
	{
		// Clearing the listener drops the anonymous class, which holds a reference to this
		// fragment.
		SwipeRefreshRecyclerViewLayout grp = (SwipeRefreshRecyclerViewLayout)getView().findViewById(R.id.ass_refresh_layout);
		if (grp != null)
			grp.setActionListener(null);
		
		App.getSettings().removeSettingsChangedListener(this);
		
		mMarkers = null;
		if (mDSProxy != null)
			mDSProxy.invalidate();
		mDSProxy = null;
		super.onDestroyView();
	}
	
	@Override
	public void onSettingsChanged(int paramId) 
	{
		// ids of the assignments placeholder and assignments phrase settings
		switch (paramId)
		{
		case SettingsStorage.ASS_UPCOMING_DAYS:
		case SettingsStorage.ASS_OVERDUE_ENABLED:
			{
				// forceReload makes the container re-read its data after the day count or overdue
				// setting changes, and the placeholder wording is refreshed to match.
				ObjectsContainer cont = getContainer();
				if (cont != null)
					cont.forceReload();
				updatePlaceholderUI();
			}
			break;
		}
	}
	
	// HideCompletedAssignments

	@Override
	public void preUpdateOnDataChange(RecyclerViewDataSourceProxy proxy)
	{
		DayAssignmentsContainer container  = getContainer();
		int cnt = container.getGroupsCount();
        // An empty container or a first group of another type means nothing can be hidden, so the
        // proxy is reset to -1 and the pull-down is disabled.
        boolean hasHiddenItems = (cnt > 0) && (container.getGroupType(0) == 0);
    	if (hasHiddenItems && mHideCompleted)
            proxy.setHiddenGroup(0);
    	else
            proxy.setHiddenGroup(-1);
        View root = getView();
        // getView() can be null, for example when this is called from createAdapter before the
        // view exists.
        SwipeRefreshRecyclerViewLayout grp = root != null ? (SwipeRefreshRecyclerViewLayout)root.findViewById(R.id.ass_refresh_layout) : null;
        if (grp != null)
            grp.setActionEnabled(hasHiddenItems && mHideCompleted);
		refreshDecorators();
	}
	
	@Override
    public void postUpdateOnDataChange(RecyclerViewDataSourceProxy proxy)
	{
	}
	
	void refreshDecorators()
	{
		// Markers and separators show only when the proxy has rows.
		boolean hasRows = (mDSProxy != null) && (mDSProxy.getItemsCount(null) > 0);
		
		if (mMarkers != null)
			mMarkers.setVisible(hasRows);
		if (mSeparators != null)
			mSeparators.setVisible(hasRows);
	}

}
