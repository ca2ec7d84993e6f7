/*
 * Shows assignments in a two-page ViewPager. Page 0 lists incomplete assignments and page 1
 * complete ones, each in a GrouppedAssignmentsListFragment that SimpleFragmentsAdapter creates and
 * reports back through onFragmentCreated and onFragmentSelected. The last page shown and each
 * page's grouping mode are kept in the activity's private preferences and read back when tabs and
 * pages are built. When the layout has a details container, an AssignmentDetailsFragment held in
 * mDetails is given the current list's selected object whenever a page is selected or a list
 * restores its selection. The sort action opens a popup whose clicks come back through
 * onMenuItemClick to regroup the current page.
 */
package com.pelvelio.istudiezpro.areas;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.SimpleFragmentsAdapter;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.AssignmentDetailsFragment;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.fragments.GrouppedAssignmentsListFragment;
import com.pelvelio.istudiezpro.fragments.MenuItemValidator;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.fragments.RecyclerViewFragment;
import com.pelvelio.istudiezpro.fragments.TaggableObject;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.GradingObject;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.utils.PagedViewObject;

public class AssignmentsArea extends BaseCardviewArea
	implements
		PagedViewObject,
		SimpleFragmentsAdapter.FragmentAdapterListener,
		MenuItem.OnMenuItemClickListener
{
	
	/**
	 * The two grouping keys store the grouping mode of page 0 and page 1 separately; the filter
	 * key stores the index of the page last selected.
	 */
	static final String PREF_GROUPPING_0 = "assignments_area_groupping_0";
	static final String PREF_GROUPPING_1 = "assignments_area_groupping_1";
	static final String PREF_FILTER = "assignments_area_filter";
	
	ViewPager mViewPager;
	/**
	 * Keeps the pager and the tab layout in step; held so it is added only once and can be removed
	 * in onDestroy.
	 */
	TabLayout.TabLayoutOnPageChangeListener mPagerTabsListener;
	/**
	 * Stays null when the inflated layout has no assignment_details_container; every use checks
	 * for null.
	 */
	private AssignmentDetailsFragment mDetails;
	/**
	 * Set on pads when tab setup is requested before this area's view exists; onViewCreated
	 * consumes it.
	 */
	private boolean mSetupTabsOnViewCreated;

	@Override
	public CharSequence getTitle()
	{
		return Global.getLocalizedString("Assignments");
	}
	
	/**
	 * On pads in landscape the offset is the details area width minus half the FAB size, e.g. 320
	 * and 56 give 320 - 28 = 292; portrait pads and phones use fixed margins.
	 */
	@Override
	public Integer getFABOffset(final Context context)
	{
        Resources resources = context.getResources();
        if (mIsPad)
        {
            if (App.getIsPortrait())
                return (int)resources.getDimension(R.dimen.fab_margin_pad_default);
            else
                return ((int)resources.getDimension(R.dimen.right_details_area_width)) -
                    (((int)resources.getDimension(R.dimen.fab_size)) / 2);
        }
        else
            return ((int)resources.getDimension(R.dimen.fab_margin_phone_default));
	}
	
	@Override
	public DBObjectUIPresenter.DBObjectEditor getActivatedEditorForObject(DBObjectProxy proxy)
	{
		// Only assignments are routed to the details editor, and only while one exists; any other
		// object gets null.
		if (proxy instanceof AssignmentObject)
			return mDetails;
		return null;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.actionbar_menu_assignments, menu);
	}
	
	@Override
	public MenuItemValidator getFirstMenuValidator() {
		// Menu validation starts at the visible list page when the pager has one, otherwise at
		// this area.
		GrouppedAssignmentsListFragment fragment = getCurrentFragment();
		return fragment != null ? fragment : this;
	}
	
	@Override
	public boolean onValidateMenuItem(MenuItem item)
	{
		// The sort action is always shown here; any other item goes to the base chain, which
		// returns false.
		if (item.getItemId() == R.id.action_sort)
		{
			item.setVisible(true);
			return true;
		}
		return super.onValidateMenuItem(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_sort)
		{
            // Before the pager has a current page there is nothing to regroup, so the action is
            // consumed without a popup.
            GrouppedAssignmentsListFragment current = getCurrentFragment();
            if (current == null)
                return true;
            int groupping = current.getGrouppingMode();
			// The incomplete page and the complete page offer different sort menus.
			PopupMenu menu = MenuUtils.createMenuForActionbarItem(item, mViewPager.getCurrentItem() == 0 ? R.menu.assignments_sorting_incomplete : R.menu.assignments_sorting_complete);
			if (menu == null)
				return true;
			Menu menuItems = menu.getMenu();
			// Only the first item matching the current grouping is checked; once found, later
			// items are not compared. With grouping 2, menu_sort_priority is checked.
			boolean checkedOption = true;
			for (int i = 0; i < menuItems.size(); i++)
			{
				MenuItem it = menuItems.getItem(i);
				// Every item, checked or not, reports its click to onMenuItemClick.
				it.setOnMenuItemClickListener(this);
				if (checkedOption)
				{
					int itemID = it.getItemId();
					// Grouping modes: 0 - due date, 1 - course, 2 - priority, 3 - date
					if ((itemID == R.id.menu_sort_course && groupping == 1) ||
						(itemID == R.id.menu_sort_priority && groupping == 2) ||
						(itemID == R.id.menu_sort_date && groupping == 3) ||
						(itemID == R.id.menu_sort_duedate && groupping == 0)
						)
					{
						checkedOption = false;
						it.setChecked(true);
					}
				}
			}
			menu.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * When the adapter restores a selection, the details pane edits that object only if it is also
	 * the selection of the page now shown, so a restore in an off-screen page does not replace the
	 * details.
	 */
	void _adjustAssListAdapter(RecyclerViewAdapter adapter)
	{
		adapter.addOnSelectionRestoredListener(new RecyclerViewAdapter.OnSelectionRestoredListener()
		{
			@Override
			public void onSelectionRestored(RecyclerView rv, RecyclerViewAdapter adapter, Object selectedObject)
			{
				GrouppedAssignmentsListFragment list = getCurrentFragment();
				if (list != null && list.getSelectedObject() == selectedObject)
					mDetails.editDBObject((DBObjectProxy) selectedObject);
			}
		});
		
	}
	
	/**
	 * Filter and grouping are always applied; the selection hook only matters with a details pane.
	 * If the list has no adapter yet, the hook is attached once the adapter is created.
	 */
	void setupAssList(GrouppedAssignmentsListFragment fra, int filter, int groupping)
	{
		fra.setFilterAndGrouping(filter, groupping);
		if (mDetails != null)
		{
			if (fra.getAdapter() == null)
				fra.setOnAdapterCreatedListener(new RecyclerViewFragment.OnAdapterCreatedListener()
				{
					@Override
					public void onAdapterCreated(RecyclerViewAdapter adapter)
					{
						_adjustAssListAdapter(adapter);
					}
				});
			else
				_adjustAssListAdapter(fra.getAdapter());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = super.onCreateView(inflater, container, savedInstanceState);
		
		FragmentManager manager = getChildFragmentManager();
		// After a restore the child fragment manager already holds the earlier fragments, so they
		// are reconfigured instead of recreated. The details fragment is adopted only if the new
		// layout still has its container.
		if (savedInstanceState != null)
		{
			List<Fragment> fragments = manager.getFragments();
			for (Fragment fra : fragments)
			{
				if (fra instanceof AssignmentDetailsFragment)
				{
					if (result.findViewById(R.id.assignment_details_container) != null)
						mDetails = (AssignmentDetailsFragment) fra;
				}
				else if (fra instanceof TaggableObject)
				{
					TaggableObject tag = (TaggableObject) fra;
					// Filter: 0 - incomplete, 1 - complete; grouping 2 - priority
					switch(tag.getPagerIndex())
					{
					// Restored pages get grouping 2 here rather than the stored grouping that
					// onFragmentCreated reads.
					case 0:
						setupAssList((GrouppedAssignmentsListFragment)fra, 0, 2);
						break;
					case 1:
						setupAssList((GrouppedAssignmentsListFragment)fra, 1, 2);
						break;
					}
				}
			}
			
		}
		// A details fragment is created only when the container exists and none was adopted from
		// the saved state.
		if (mDetails == null && result.findViewById(R.id.assignment_details_container) != null)
		{
            mDetails = new AssignmentDetailsFragment();
            manager.beginTransaction()
                .replace(R.id.assignment_details_container, mDetails)
                .commit();
        }
        // The lists are also put in deferred completion in onFragmentCreated; page switches flush
        // pending completions through Global.
        if (mDetails != null)
            mDetails.setDefferredCompletion(true);
        
        mViewPager = (ViewPager) result.findViewById(R.id.assignments_viewpager);
        // Both pages use the same fragment class; the position passed to onFragmentCreated decides
        // the filter.
        SimpleFragmentsAdapter adapter = new SimpleFragmentsAdapter(getChildFragmentManager(),
                new Class<?>[] { GrouppedAssignmentsListFragment.class, GrouppedAssignmentsListFragment.class },
                this);
        mViewPager.setAdapter(adapter);
        return result;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The flag is cleared before setup so it runs once; null is passed because on pads
		// setupTabLayout finds its own tab layout.
		if (mSetupTabsOnViewCreated)
		{
			mSetupTabsOnViewCreated = false;
			setupTabLayout(null);
		}
	}
	
	@Override
	public void setupTabLayoutOnViewCreated(TabLayout tabLayout)
	{
		// On pads the tabs live inside this area's view, which does not exist yet, so only a flag
		// is set; elsewhere the base class keeps the given layout for onViewCreated.
		if (App.getIsPad())
			mSetupTabsOnViewCreated = true;
		else
			super.setupTabLayoutOnViewCreated(tabLayout);
	}
	
	@Override
	public void setupTabLayout(TabLayout tabLayout)
	{
		// On pads the view must already exist, since the lookup uses getView().
		if (App.getIsPad())
			tabLayout = (TabLayout) getView().findViewById(R.id.tabs_assignments);
		if (tabLayout == null)
			return;
		
		// Falls back to page 0 when the fragment is detached.
		int filter = 0;
		Activity activity = getActivity();
		if (activity != null)
			filter = activity.getPreferences(Activity.MODE_PRIVATE).getInt(PREF_FILTER, 0);
		
		// The old listener is cleared first so the tab changes made while rebuilding do not reach
		// it.
		tabLayout.setOnTabSelectedListener(null);
		
		tabLayout.removeAllTabs();
		tabLayout.addTab(tabLayout.newTab().setText(Global.getLocalizedString("Incomplete")));
		tabLayout.addTab(tabLayout.newTab().setText(Global.getLocalizedString("Complete")));
		tabLayout.setVisibility(View.VISIBLE);
		
		// The first tab added is selected by default, so only filter 1 needs an explicit
		// selection.
		if (filter > 0)
			tabLayout.getTabAt(filter).select();
		
		if (mViewPager != null)
		{
			mViewPager.setCurrentItem(filter);
			// The page listener is added once per pager and stays bound to the first tab layout it
			// was given.
			if (mPagerTabsListener == null)
				mViewPager.addOnPageChangeListener(mPagerTabsListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		}
		
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				if (mViewPager != null)
					mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
				
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
				
			}
		});
	}

	@Override
	public int getLayoutID()
	{
		return R.layout.area_assignments;
	}

	/**
	 * Reads the grouping stored for this position, defaulting to 2. Position 0 gets filter 0 and
	 * any other position filter 1; pads use selection mode 1, other devices 0. Needs an attached
	 * activity.
	 */
	@Override
	public void onFragmentCreated(Fragment fragment, int position)
	{
		int grouppingMode = getActivity().getPreferences(Activity.MODE_PRIVATE)
			.getInt(position == 0 ? PREF_GROUPPING_0 : PREF_GROUPPING_1, 2);
        GrouppedAssignmentsListFragment list = (GrouppedAssignmentsListFragment)fragment;
        list.setSelectionMode(App.getIsPad() ? 1 : 0);
        list.setDefferredCompletion(true);
        setupAssList(list, position == 0 ? 0 : 1, grouppingMode);
	}

	@Override
	public void onFragmentSelected(Fragment fragment, int position)
	{
		// The page index is stored as the filter so setupTabLayout reopens this page; commit()
		// writes synchronously.
		getActivity().getPreferences(Activity.MODE_PRIVATE).edit().putInt(PREF_FILTER, position).commit();
		
		Global.flushDefferredCompletions(true);
		if (mDetails != null)
		{
			GrouppedAssignmentsListFragment list = (GrouppedAssignmentsListFragment) fragment;
			Object obj = list.getSelectedObject();
			// Passes whatever the page has selected, including null when nothing is selected.
			mDetails.editDBObject((DBObjectProxy) obj);
		}
	}

	@Override
	public void onDestroy()
	{
		// The tab listener is removed, then any remaining listeners are cleared, before the
		// references are dropped.
		if (mViewPager != null)
		{
			if (mPagerTabsListener != null)
				mViewPager.removeOnPageChangeListener(mPagerTabsListener);		
			mViewPager.clearOnPageChangeListeners();			
		}
		mViewPager = null;
		mPagerTabsListener = null;
		mDetails = null;
		
		super.onDestroy();
	}

	@Override
    public void onDetach()
    {
        super.onDetach();
    }

	@Override
	public ViewPager getViewPager()
	{
		return mViewPager;
	}

	/**
	 * Requires mViewPager to be set and to hold a SimpleFragmentsAdapter; returns null while the
	 * adapter has no current page.
	 */
	protected GrouppedAssignmentsListFragment getCurrentFragment()
	{
		SimpleFragmentsAdapter adapter = (SimpleFragmentsAdapter) mViewPager.getAdapter();
		return (GrouppedAssignmentsListFragment) adapter.getCurrentFragment();
	}

	@Override
	public void onFragmentSelected()
	{
		Global.flushDefferredCompletions(true);
		if (mDetails != null)
		{
			GrouppedAssignmentsListFragment list = getCurrentFragment();
			if (list != null)
			{
				Object obj = list.getSelectedObject();
				if (obj instanceof DBObjectProxy)
					mDetails.editDBObject((DBObjectProxy) obj);
			}
		}
	}

	@Override
	public void onFABClick(View view)
	{
		AssignmentObject object = AssignmentObject.createAssignment(null, -1);
		// A new assignment started from the complete page is already marked completed.
		if (mViewPager.getCurrentItem() != 0)
			object.setValueNamed(true, GradingObject.PROP_COMPLETED, true);
		AssignmentDetailsFragment.EditAssignment(getActivity(), object);
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// The item is checked before its id is examined, even if the call then returns false.
		item.setChecked(true);
        GrouppedAssignmentsListFragment list = getCurrentFragment();
        if (list == null)
			return false;
		// Ids not in the switch leave -1, and the click is reported as not handled.
		int groupping = -1;
		switch(item.getItemId())
		{
		case R.id.menu_sort_course:
			groupping = 1;
			break;
		case R.id.menu_sort_date:
			groupping = 3;
			break;
		case R.id.menu_sort_priority:
			groupping = 2;
			break;
		case R.id.menu_sort_duedate:
			groupping = 0;
			break;
		}
		if (groupping < 0)
			return false;
		list.setGroupping(groupping);
		// Saved under the current page's key so each page keeps its own grouping;
		// onFragmentCreated reads it back.
		getActivity().getPreferences(Activity.MODE_PRIVATE).edit().putInt(mViewPager.getCurrentItem() == 0 ?
        		PREF_GROUPPING_0 :
        		PREF_GROUPPING_1,
        		groupping).commit();
		return true;
	}
	
}
