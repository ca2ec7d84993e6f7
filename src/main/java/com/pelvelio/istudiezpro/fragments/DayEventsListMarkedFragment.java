/*
 * Shows one day's events through a RecyclerViewDataSourceProxy that wraps the container, so a
 * range of past events can be hidden without changing the container. preUpdateOnDataChange is the
 * proxy's update hook, registered with setUpdateListener. It is also called directly when the
 * adapter is built and when hiding changes, and it picks the hidden range from the container's
 * ranges array and mHidePastEvents. While the fragment is resumed, a Handler timer calls onTimer
 * about once a second to move the all-day, past, now and next markers and to refresh rows in the
 * current section. A pull-down on the swipe layout reveals the hidden past rows once.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.RecyclerViewDataSourceProxy;
import com.pelvelio.istudiezpro.widgets.CellMarkerEventsDecorator;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;
import com.pelvelio.istudiezpro.widgets.SwipeRefreshRecyclerViewLayout;

public class DayEventsListMarkedFragment extends DayEventsListFragment implements RecyclerViewDataSourceProxy.OnUpdateHiddenRangeListener
{
	@Override protected int getLayoutId() { return R.layout.listview_dayevents_marked; }
	@Override
	public int getLayoutForItem(Object context, Object object, int groupIndex, int childIndex)
		{ return(App.getIsPad() ? R.layout.listitem_dayevent : R.layout.listitem_tall_dayevent); }

	// members

	private RecyclerViewDataSourceProxy mDSProxy;
	private CellMarkerEventsDecorator mMarkers;
	private DividerItemDecoration mSeparators;
	private boolean mHidePastEvents = true; // for tDay=Today only
	private Handler mHandler;
	private Runnable mTimer;
	private boolean mIsToday;
	/**
	 * Marker indices applied on the last tick; onTimer compares fresh indices against these to
	 * detect a change, and -1 means the section is absent.
	 */
	private int mAlldayIdx = -1;
	private int mPastIdx = -1;
	private int mNowIdx = -1;
	private int mNextIdx = -1;
	private boolean mReloadOnNextTick = false;

	// creation

	@Override
	protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) 
	{
		RecyclerViewAdapter.DataSource cont = getContainer();
		// Registering the listener and calling preUpdateOnDataChange before the adapter is built
		// means the adapter starts from a proxy that already has its hidden range set.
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
        // The adapter may not exist yet; createAdapter applies the placeholder itself when it
        // builds one.
        if (adapter != null)
            adapter.setPresentPlaceholderAsCell(plch);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
        super.onViewCreated(view, savedInstanceState);

		RecyclerView rv = getRecyclerView();
		mMarkers = new CellMarkerEventsDecorator();
		// mIsToday is set by onTimer, so the markers stay hidden until a tick or setTDay reports
		// today.
		mMarkers.setVisible(mIsToday);
		rv.addItemDecoration(mMarkers);

		SwipeRefreshRecyclerViewLayout grp = (SwipeRefreshRecyclerViewLayout) getView().findViewById(R.id.events_swipe_layout);
		// The swipe layout is optional; without it, past events can only be shown through
		// setHidePastEvents.
		if (grp != null)
		{
			grp.setActionListener(new SwipeRefreshRecyclerViewLayout.OnActionListener()
			{
				@Override
				public void onAction(SwipeRefreshRecyclerViewLayout swipeLayout)
				{
					if (mHidePastEvents)
					{
						mHidePastEvents = false;
						// -1 with a length of 0 clears the hidden range, and with mHidePastEvents
						// now false, refreshMarkers stops subtracting the past count from the now
						// and next indices.
						mDSProxy.setHiddenRangeAnimated(-1, 0, getAdapter());
						refreshMarkers();
						refreshDecorators();
						swipeLayout.setActionEnabled(false);
					}
				}
			});
			grp.setPulldownLabelText(Global.getLocalizedString("STShowPastClasses"));
		}
	}
	
	// HidePastEvents

	@Override
	public void preUpdateOnDataChange(RecyclerViewDataSourceProxy proxy)
	{
    	// ranges is read as start/count pairs: [0,1] all-day, [2,3] past, [4,5] now, [6,7] next.
    	int[] ranges = getContainer().getRanges();
    	if ((ranges[3] > 0) && mHidePastEvents)
            proxy.setHiddenRange(ranges[2], ranges[3]);
    	else
            proxy.setHiddenRange(-1, 0);
        // getView() can be null here, for example before the view is created, so the pull-down
        // state is only updated when a view exists.
        SwipeRefreshRecyclerViewLayout grp = getView() != null ? (SwipeRefreshRecyclerViewLayout) getView().findViewById(R.id.events_swipe_layout) : null;
        if (grp != null)
            grp.setActionEnabled((ranges[3] > 0) && mHidePastEvents);
		refreshDecorators();
	}
	
	@Override
    public void postUpdateOnDataChange(RecyclerViewDataSourceProxy proxy)
	{
    }

	// cleanup

	@Override
	public void onDestroyView()
	{
		// The proxy is invalidated before it is dropped, and the view-bound decorators are
		// cleared; refreshDecorators and onTimer tolerate these nulls.
		if (mDSProxy != null)
			mDSProxy.invalidate();
        mDSProxy = null;
		mMarkers = null;
		mSeparators = null;
		super.onDestroyView();
	}

	// RunLoop & Timer

	@Override
	public void onResume()
	{
		super.onResume();
    	mHandler = new Handler();
    	// Rescheduling in finally means a tick that throws still queues the next one; the first
    	// tick runs synchronously.
    	mTimer = new Runnable() { @Override public void run() {try { onTimer(); } finally { mHandler.postDelayed(mTimer, 990); }} };
    	mTimer.run();
	}
	
	@Override
	public void onPause()
	{
    	// Relies on onResume having run, since mHandler and mTimer are only created there.
    	mHandler.removeCallbacks(mTimer);
    	mHandler = null;
    	mTimer = null;
		super.onPause();
	}
	
	@Override
	public void setTDay(int value)
	{
		super.setTDay(value);
		
		int today = ModelUtils.getTDayForToday();
		// Past events are hidden by default only when the selected day is today.
		setHidePastEvents(value == today);
		
		// Ticks at once so that mIsToday and the markers follow the new day without waiting for
		// the timer.
		onTimer();
	}
	
    public void setHidePastEvents(boolean value)
    {
    	if (value != mHidePastEvents)
    	{
    		mHidePastEvents = value;
    		// Before the adapter exists only the flag is stored; createAdapter applies it through
    		// preUpdateOnDataChange.
    		if (mDSProxy != null)
    		{
	    		preUpdateOnDataChange(mDSProxy);
	    		postUpdateOnDataChange(mDSProxy);
	    		mDSProxy.signalDataChanged();
    		}
    	}
    }

	int[] refreshMarkers()
	{
		int[] ranges = getContainer().getRanges();
		
    	int allIdx = ranges[1] > 0 ? ranges[0] : -1; // all day
    	int pastIdx = (ranges[3] > 0) && !mHidePastEvents ? ranges[2] : -1; // past
    	// When past rows are hidden, later rows shift back by the past count: past at 2 with 3
    	// rows and now at 5 gives a displayed now index of 2.
    	int nowIdx = (ranges[5] > 0) ? ((mHidePastEvents && (ranges[3] > 0)) ? ranges[4] - ranges[3] : ranges[4]) : -1; // now
    	int nextIdx = (ranges[7] > 0) ? ((mHidePastEvents && (ranges[3] > 0)) ? ranges[6] - ranges[3] : ranges[6]) : -1; // next

    	mMarkers.setRanges(allIdx, pastIdx, nowIdx, nextIdx);
    	
    	return(ranges);
	}
	
	void refreshDecorators()
	{
		// Markers and separators are hidden when the proxy shows no rows; markers also need the
		// day to be today.
		boolean hasRows = (mDSProxy != null) && (mDSProxy.getItemsCount(null) > 0);
		
		if (mMarkers != null)
			mMarkers.setVisible(hasRows && mIsToday);
		if (mSeparators != null)
			mSeparators.setVisible(hasRows);
	}
	
    protected void onTimer()
    {
    	boolean doRefresh = false;
    	int day = getTDay();
    	int today = ModelUtils.getTDayForToday();
    	boolean isToday = day == today;
    	// Works on today and on the first tick after leaving today, so the markers are hidden
    	// once; on other days it returns here.
    	doRefresh = isToday || mIsToday;
    	mIsToday = isToday;
    	if (!doRefresh || (mMarkers == null))
    		return;

		mMarkers.setVisible(mIsToday);

    	if (getContainer() == null)
    		return;
    	
    	// A reload is deferred to the tick after a marker change, so the container re-reads its
    	// events one second later.
    	if (mReloadOnNextTick)
    	{
    		mReloadOnNextTick = false;
    		getContainer().signalDataChanged(); // the container re-reads its events
    	}
    	
		int[] ranges = refreshMarkers();

		int[] arr = mMarkers.getRanges();
    	int allIdx = arr[0];
    	int pastIdx = arr[1];
    	int nowIdx = arr[2];
    	int nextIdx = arr[3];
    	
    	RecyclerView rv = getRecyclerView();
    	
    	// A changed section boundary repaints the list and schedules the reload; otherwise only
    	// the rows in the now section are refreshed on each tick.
    	if ((allIdx != mAlldayIdx) ||
    		(pastIdx != mPastIdx) ||
    		(nowIdx != mNowIdx) ||
    		(nextIdx != mNextIdx))
    	{
    		mAlldayIdx = allIdx;
    		mPastIdx = pastIdx;
    		mNowIdx = nowIdx;
    		mNextIdx = nextIdx;
    		rv.invalidate();
    		mReloadOnNextTick = true;
    	}
    	else if (nowIdx >= 0)
    	{
    		int start = nowIdx;
    		// end is exclusive: now at 4 with 2 rows refreshes item indices 4 and 5.
    		int end = start + ranges[5];
	    	int cnt = rv.getChildCount();
	    	for (int i = 0; i < cnt; i++)
	    	{
	    		RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
	    		// Only adapter holders carry an item index; other holder types are skipped.
	    		if ((holder instanceof RecyclerViewAdapter.BaseViewHolder) &&
	    			(((RecyclerViewAdapter.BaseViewHolder)holder).getItemIndex() >= start) &&
	    			(((RecyclerViewAdapter.BaseViewHolder)holder).getItemIndex() < end))
	    				((RecyclerViewAdapter.BaseViewHolder)holder).onDBChanged();
	    	}
    	}
    }
}
