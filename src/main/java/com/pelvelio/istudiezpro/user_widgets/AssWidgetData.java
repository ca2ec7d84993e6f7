/*
 * Holds the assignments container behind the assignments widget and caches its layout: the visible
 * item count and the flat start index of each group (completed, overdue, today, next). The list
 * factory reads these caches to size the list, skip the completed group and place headers. The
 * caches are rebuilt on data changes, which also redraw all widgets, and on the provider's timer.
 */
package com.pelvelio.istudiezpro.user_widgets;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.DayAssignmentsContainer;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

public class AssWidgetData extends BaseWidgetData
{
	/**
	 * Set inside createContainer, which the base constructor calls before this constructor's body
	 * runs; the field has no initializer, so the value survives.
	 */
	int mTDay;
	public int mCachedCount;

	int mCompletedIdx;
	int mCompletedSz;
	int mOverIdx;
	int mTodayIdx;
	int mNextIdx;
	
	SettingsStorage.SettingsChangedListener mSettingsListener;
	public String mPlchTitle;
	
	AssWidgetData()
	{
		mCachedCount = 0;
		mCompletedIdx = mCompletedSz = mOverIdx = mTodayIdx = mNextIdx = -1;
		updateCaches();

		Global.addUidsChangedListener(this, 0);

		App.getSettings().addSettingsChangedListener(0, mSettingsListener = new SettingsStorage.SettingsChangedListener() {
			@Override
			public void onSettingsChanged(int paramId) {
				// A change to any of these three settings makes the container reload; other
				// settings are ignored here.
				if (paramId == SettingsStorage.ASS_UPCOMING_DAYS ||
					paramId == SettingsStorage.ASS_OVERDUE_ENABLED ||
					paramId == SettingsStorage.PHRASE_ASSIGNMENTS)
					((DayAssignmentsContainer)mContainer).forceReload();
			}
		});
	}
	
	@Override
	void onFinalize() {
		if (mSettingsListener != null) {
			App.getSettings().removeSettingsChangedListener(mSettingsListener);
			mSettingsListener = null;
		}
		super.onFinalize();
	}
	

	// Skips over the completed items group when the index lies at or past its start
	public int getCorrectedIndex(int index)
	{
		// Example: with a completed group of 3 at index 0, widget position 0 becomes container
		// index 3.
		if (mCompletedSz > 0 && index >= mCompletedIdx)
			index += mCompletedSz;
		return index;
	}
	
	public AssignmentObject getItemAtIndex(int index)
	{
		return (AssignmentObject)((DayAssignmentsContainer)mContainer).getItemAtIndex(this, index);
	}

	@Override
	ObservableDataObjectBase createContainer()
	{
		DayAssignmentsContainer  container = new DayAssignmentsContainer();
		mTDay = container.setUseCurrentDays();
		
		return container;
	}
	
	boolean updateCaches()
	{
		boolean bUpdate = false;
		DayAssignmentsContainer container = (DayAssignmentsContainer)mContainer;
		if (mContainer == null)
			return bUpdate;

		mCachedCount = container.getItemsCount(this);
		
		{
			int nGroups = container.getGroupsCount();
			int oldCompletedIdx = mCompletedIdx;
			int oldOverIdx = mOverIdx;
			int oldTodayIdx = mTodayIdx;
			int oldNextIdx = mNextIdx;
			mCompletedIdx = mOverIdx = mTodayIdx = mNextIdx = -1;
			mCompletedSz = 0;

			int idx = 0;
			// Groups are walked in order and their sizes summed, so each cached index is the
			// position of the group's first item. For example, completed 3, overdue 2 and today 4
			// give 0, 3 and 5.
			for (int i=0; i<nGroups; ++i) {
				
				int type = container.getGroupType(i);
				int groupSz = container.getGroupObjectsCount(i);
				
				switch (type)
				{
				case 0:	// completed
					mCompletedIdx = idx;
					mCompletedSz = groupSz;
					break;
				case 1:	// overdue
					mOverIdx = idx;
					break;
				case 2:	// today
					mTodayIdx = idx;
					break;
				case 3:	// next
					mNextIdx = idx;
					break;
				}

				idx += groupSz;
			}
	
			// True only when a group start moved; a change in the count alone is not reported.
			bUpdate = mCompletedIdx != oldCompletedIdx || mOverIdx != oldOverIdx || mTodayIdx != oldTodayIdx || mNextIdx != oldNextIdx;
		}
		
		// The visible count leaves out the completed group, matching getCorrectedIndex.
		if (mCompletedSz >= 0)
			mCachedCount -= mCompletedSz;
		
		mPlchTitle = App.getSettings().assignmentsAgendaPlaceholderString();

		return bUpdate;
	}

	@Override
	public void onDataChanged(Object data)
	{
		updateCaches();
		BaseWidgetProvider.updateAllWidgets(App.getAppContext());
	}
	
	public boolean updateIfNeeded() {
		boolean bUpdate = false;
		// On a new day the container is switched to the current days and false is returned without
		// rebuilding the caches here.
		int currTDay = ModelUtils.getTDayForToday();
		if (currTDay != mTDay) {
			mTDay = currTDay;
			((DayAssignmentsContainer)mContainer).setUseCurrentDays();
		}
		else
			bUpdate = updateCaches();
		return bUpdate;
	}
}
