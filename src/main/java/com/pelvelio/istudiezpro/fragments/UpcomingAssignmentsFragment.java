/*
 * Lists assignments grouped by day over the current range, with a pull-down action that reveals
 * completed assignments. On each data change, preUpdateOnDataChange hides group 0 and enables the
 * pull-down only when that group has type 0 and completed items are still hidden. Pulling shows
 * all groups, and because mHideCompleted then stays false, the action stays off afterwards.
 * Changes to the upcoming-days or overdue settings reload the container and refresh the
 * placeholder text. The settings listener lives from onViewCreated to onDestroyView.
 */
package com.pelvelio.istudiezpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.DayAssignmentsContainer;
import com.pelvelio.istudiezpro.model.ObjectsContainer;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;
import com.pelvelio.istudiezpro.widgets.SwipeRefreshRecyclerViewLayout;

public class UpcomingAssignmentsFragment extends DayAssignmentsListFragment
	implements SettingsStorage.SettingsChangedListener, RecyclerViewAdapter.OnUpdateHiddenRangeListener
{
	@Override
	protected int getLayoutId()
	{
		return R.layout.listview_assignments_ranged;
	}

	private boolean mEnableSwipeToRefresh = false;
	private boolean mHideCompleted = true;

	@Override
	protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle assignmentsState)
	{
		DayAssignmentsContainer c = getContainer();
		// The container is switched to the current days before the adapter reads it.
		c.setUseCurrentDays();

		RecyclerViewAdapter ret = new RecyclerViewAdapter(inflater, c ,this, null, this);

		// The empty-state placeholder is drawn as a cell inside the list.
		ret.setPresentPlaceholderAsCell(getPlaceholder());

		return ret;
	}

	@Override
	public void onCurrentDayChanged(int currentDay)
	{
		// Before the adapter is created there is no container, so there is nothing to re-range
		// yet.
		if (mContainer != null)
		{
			//set again to apply the new day on the cached range
			getContainer().setUseCurrentDays();
		}
	}

	@Override
	public int getHeaderForGroup(Object context, int groupPosition, boolean isEmpty)
	{
		// Empty groups get no header layout (0).
		if (isEmpty)
			return 0;
		else
			return R.layout.listheader_generic;
	}

	@Override
	protected String getHeaderText(int groupPosition)
	{
		RecyclerViewAdapter adapter = getAdapter();
		// The adapter may hide groups, so its positions are mapped back to the container's own
		// index before the header text is looked up.
		return adapter != null ? getContainer().getHeaderText(adapter.getNativeGroupIndex(groupPosition)) : "";
	}

	void refreshDecorators()
	{
	}

	@Override
	public void setPlaceholder(PlaceholderPresenter placeholder)
	{
		super.setPlaceholder(placeholder);

		RecyclerViewAdapter adapter = getAdapter();
		if (adapter != null)
			adapter.setPresentPlaceholderAsCell(placeholder);

		updatePlaceholderUI();
	}

	void updatePlaceholderUI()
	{
		getPlaceholder().setStrings(
				App.getSettings().assignmentsAgendaPlaceholderString(),
				App.getSettings().phraseAssignments(),
				"placeholder_assignments");
	}

	public void setHideCompletedAssignments(boolean hide)
	{
		// Same value: no-op. Otherwise the adapter recomputes which items are hidden.
		if (hide == mHideCompleted)
			return;

		mHideCompleted = hide;
		RecyclerViewAdapter adapter = getAdapter();
		if (adapter != null)
			adapter.refreshHiddenItems();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		App.getSettings().addSettingsChangedListener(0, this);

		SwipeRefreshRecyclerViewLayout refreshView = (SwipeRefreshRecyclerViewLayout)getView().findViewById(R.id.ass_refresh_layout);
		if (refreshView != null)
		{
			refreshView.setActionListener(new SwipeRefreshRecyclerViewLayout.OnActionListener()
			{
				@Override
				public void onAction(SwipeRefreshRecyclerViewLayout rView)
				{
					RecyclerViewAdapter adapter = getAdapter();
					// Acts only while completed items are hidden, so only the first pull does
					// anything. After that, preUpdateOnDataChange also keeps the action disabled.
					if (adapter != null && mHideCompleted)
					{
						adapter.showAllGroupsAnimated();
						getRecyclerView().smoothScrollToPosition(0);
						mHideCompleted = false;		//show all completed assignments
						rView.setActionEnabled(false);
						refreshDecorators();
					}
				}
			});
			refreshView.setPulldownLabelText(Global.getLocalizedString("STShowCompletedAssignmentsLabel"));
			// Uses the value from the last data pass, which is false until preUpdateOnDataChange
			// has run.
			refreshView.setActionEnabled(mEnableSwipeToRefresh);
		}
	}

	@Override
	public void onDestroyView()
	{
		// Clearing the listener keeps the layout from calling back into a fragment whose view is
		// gone.
		SwipeRefreshRecyclerViewLayout refreshView = (SwipeRefreshRecyclerViewLayout)getView().findViewById(R.id.ass_refresh_layout);
		if (refreshView != null)
			refreshView.setActionListener(null);

		App.getSettings().removeSettingsChangedListener(this);
		super.onDestroyView();
	}

	@Override
	public void onSettingsChanged(int paramId)
	{
		// Other setting ids are ignored.
		switch (paramId)
		{
			// Both settings reload the container and refresh the placeholder strings.
			case SettingsStorage.ASS_UPCOMING_DAYS:
			case SettingsStorage.ASS_OVERDUE_ENABLED:
			{
				ObjectsContainer c = getContainer();
				if (c != null)
					c.forceReload();
				updatePlaceholderUI();
				break;
			}
		}
	}

	@Override
	public void preUpdateOnDataChange(RecyclerViewAdapter adapter)
	{
		DayAssignmentsContainer c = getContainer();
		//check whether we enable the refresh layer (only at the very top)
		mEnableSwipeToRefresh = c.getGroupsCount() > 0 && c.getGroupType(0) == 0 && mHideCompleted;

		{
			if (!mEnableSwipeToRefresh)
				adapter.showAllGroups();
			else
				adapter.hideGroup(0);
		}

		SwipeRefreshRecyclerViewLayout refreshView = null;
		// Data can change while no view exists, so the layout lookup is skipped then.
		if (getView() != null)
			refreshView = (SwipeRefreshRecyclerViewLayout)getView().findViewById(R.id.ass_refresh_layout);
		if (refreshView != null)
			refreshView.setActionEnabled(mEnableSwipeToRefresh);

		refreshDecorators();
	}

	@Override
	public void postUpdateOnDataChange(RecyclerViewAdapter adapter)
	{
	}
}
