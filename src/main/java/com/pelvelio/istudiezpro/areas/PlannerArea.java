/*
 * Runs the planner screen: a two-page ViewPager on the left holding a semester list (page 0) and a
 * course list (page 1), and on pads a course details fragment beside it. Choosing a semester sets
 * it on the course list and pages forward; on pads the selected or restored course is then pushed
 * into the details fragment. A database change listener follows saves: after a newly created
 * semester becomes valid it opens that semester's courses, and if the shown semester stops being
 * valid it returns to page 0. The FAB's offset, alpha and action, and the chain of options-menu
 * validators, depend on whether the device is a pad and which page is current.
 */
package com.pelvelio.istudiezpro.areas;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.SimpleFragmentsAdapter;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.CourseDetailsFragment;
import com.pelvelio.istudiezpro.fragments.CourseEditFragment;
import com.pelvelio.istudiezpro.fragments.CoursesListFragment;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.fragments.MenuItemValidator;
import com.pelvelio.istudiezpro.fragments.ObjectDetailsDialogFragment;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.fragments.RecyclerViewFragment;
import com.pelvelio.istudiezpro.fragments.SemesterDetailsFragment;
import com.pelvelio.istudiezpro.fragments.SemestersListFragment;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.SemesterObject;
import com.pelvelio.istudiezpro.utils.MenuUtils;

public class PlannerArea extends BaseCardviewArea implements CoursesListFragment.SemesterCoursesPresenter, DBObjectUIPresenter.DBObjectEditor, SimpleFragmentsAdapter.FragmentAdapterListener, RecyclerViewAdapter.OnSelectionRestoredListener
{
	SemestersListFragment mSemestersList;
	CoursesListFragment mCoursesList;
	CourseDetailsFragment mCourseDetails;
	/**
	 * Created once and reused when the view is recreated, so the pager keeps the same adapter
	 * across view rebuilds.
	 */
	SimpleFragmentsAdapter mLeftAreaAdapter;
	ViewPager mLeftPager;
	/**
	 * Set by onCreateSemester and read then cleared by the entities-changed listener while page 0
	 * is showing.
	 */
	SemesterObject mNewSemester;
	/**
	 * Registered in onCreateView and removed in onDestroyView, so each view lifetime has exactly
	 * one registration.
	 */
	private Database.EntitiesChangedListener mSemestersChangeListener;

	@Override
	public CharSequence getTitle()
	{
		return Global.getLocalizedString("Planner");
	}

	@Override
	public Integer getFABOffset(Context context)
	{
		Resources r = context.getResources();
		// Base FAB margin; on a pad the details card's side margin is added on top, so the offset
		// grows by that dimension.
		int navigationBarHeight = (int) r.getDimension(R.dimen.fab_margin_phone_default);
		if (mIsPad)
			navigationBarHeight+= (int) r.getDimension(R.dimen.details_cardview_side_margin);
		return navigationBarHeight;
	}

	@Override
	public float getFABAlpha()
	{
		// Alpha 0 hides the FAB on a pad when the details fragment has no course or is on details
		// page 2; onFABClick ignores clicks below 0.1 alpha, so a hidden FAB does nothing.
		if (mIsPad && mLeftPager != null && mCourseDetails != null)
		{
			if (mCourseDetails.getCourse() == null)
				return 0;
			if (mCourseDetails.getDetailsPageIndex() == 2)
				return 0;
		}
		return 1;
	}

	@Override
	public int getFABMenuId()
	{
		if (mIsPad && mCourseDetails != null)
			return mCourseDetails.getFABHelperMenuId();
		return super.getFABMenuId();
	}

	@Override
	public DBObjectUIPresenter.DBObjectEditor getActivatedEditorForObject(DBObjectProxy object)
	{
		// Only courses on a pad are edited in place; this area's editDBObject then forwards to the
		// details fragment, and every other case returns null.
		if (object instanceof CourseObject)
		{
			if (mIsPad)
				return this;
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = super.onCreateView(inflater, container, savedInstanceState);
		FragmentManager fm = getChildFragmentManager();
		// After recreation the fragment manager already holds the child fragments, so the fields
		// are re-pointed at them instead of creating duplicates.
		if (savedInstanceState != null)
		{
			//when restoring the state, fragments are retrieved from fragment manager
			List<Fragment> fragments = fm.getFragments();
			for (Fragment fragment : fragments)
			{
				if (fragment instanceof SemestersListFragment)
					mSemestersList = (SemestersListFragment)fragment;
				else if (fragment instanceof CoursesListFragment)
					mCoursesList = (CoursesListFragment)fragment;
				else if (fragment instanceof CourseDetailsFragment)
					mCourseDetails = (CourseDetailsFragment)fragment;
			}
		}

		if (mIsPad)//adding of details fragment is automatic
		{
			// The details fragment is only created when none was restored, which avoids stacking a
			// second one in the container.
			if (mCourseDetails == null)
			{
				mCourseDetails = new CourseDetailsFragment();
				fm.beginTransaction().replace(R.id.course_details_container, mCourseDetails).commit();
			}

			if (mCourseDetails != null)
				mCourseDetails.setOnDBObjectChangedListener(new ObjectDetailsDialogFragment.OnDBObjectChangedListener()
				{
					@Override
					public void onDBObjectChangedTo(DBObjectProxy obj)
					{
						Activity activity = getActivity();
						if (activity != null)
						{
							activity.invalidateOptionsMenu();
							if (activity instanceof MainActivity)
								((MainActivity)activity).adjustFAB();
						}
					}
				});
		}
		mLeftPager = (ViewPager) result.findViewById(R.id.planner_left_viewpager);

		if (mLeftPager != null)
		{
			// The class order fixes the positions used everywhere else: 0 is semesters and 1 is
			// courses, matching the switch in onFragmentCreated.
			if (mLeftAreaAdapter == null)
				mLeftAreaAdapter = new SimpleFragmentsAdapter(fm, new Class[]{SemestersListFragment.class, CoursesListFragment.class}, this);
			mLeftPager.setAdapter(mLeftAreaAdapter);

			mLeftPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}

				@Override
				public void onPageSelected(int position)
				{
					// Swiping onto the courses page with no semester set snaps straight back to
					// page 0 without animation; any other page change only refreshes the menu.
					if (position == 1 && mCoursesList != null && mCoursesList.getSemester() == null)
						mLeftPager.setCurrentItem(0, false);
					else
						getActivity().invalidateOptionsMenu();
				}
			});
		}

		Database current = Database.getCurrent();
		current.addEntitiesChangedListener(mSemestersChangeListener = new Database.EntitiesChangedListener() {
			@Override
			public void onDBEntitiesChanged(Database database) {
				if (mLeftPager != null)
				{
					switch (mLeftPager.getCurrentItem())
					{
						case 0:
							// A newly created semester is only opened once it reports valid;
							// mNewSemester is cleared on every change event seen on page 0, so
							// only the first such event can trigger the jump.
							if (mNewSemester != null && mNewSemester.isValid())
								presentCoursesForSemester(getContext(), mNewSemester, false);
							mNewSemester = null;
							break;
						case 1:
							// The courses page is left when its semester is gone or invalid, so it
							// never shows courses of a deleted semester.
							if (mCoursesList.getSemester() == null || !mCoursesList.getSemester().isValid())
								mLeftPager.setCurrentItem(0, false);
							break;
					}
				}
			}
		}, Database.getMaskForEntityTypes(1));

		return result;
	}

	@Override
	public void onDestroyView()
	{
		// Without this removal the database would keep calling a listener that references this
		// area's destroyed views.
		Database.getCurrent().removeEntitiesChangedListener(mSemestersChangeListener);
		mSemestersChangeListener = null;
		super.onDestroyView();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// On a pad, the details fragment is synced with the list's selection; if nothing is
		// selected yet, it waits for the adapter to report a restored selection.
		if (mCoursesList != null && App.getIsPad())
		{
			CourseObject selectedCourse = (CourseObject) mCoursesList.getSelectedObject();
			if (selectedCourse != null)
			{
				if (mCourseDetails.getCourse() != selectedCourse)
					mCourseDetails.editDBObject(selectedCourse);
			}
			else
				mCoursesList.getAdapter().addOnSelectionRestoredListener(this);
		}
	}

	@Override
	public void onStop()
	{
		if (mCoursesList != null)
			mCoursesList.getAdapter().removeOnSelectionRestoredListener(this);
		super.onStop();
	}

	@Override
	public void onFragmentCreated(Fragment frag, int pos)
	{
		// Positions follow the class array given to SimpleFragmentsAdapter in onCreateView.
		switch (pos)
		{
			case 0:
				mSemestersList = (SemestersListFragment) frag;
				break;
			case 1:
				mCoursesList = (CoursesListFragment)frag;
				if (App.getIsPad())
				{
					// Selection mode 1 is used on a pad and mode 0 otherwise.
					mCoursesList.setSelectionMode(1);
					RecyclerViewAdapter adapter = mCoursesList.getAdapter();
					if (adapter != null)
					{
						adapter.addOnSelectionRestoredListener(this);

					}
					else
						mCoursesList.setOnAdapterCreatedListener(new RecyclerViewFragment.OnAdapterCreatedListener()
						{
							@Override
							public void onAdapterCreated(RecyclerViewAdapter adapter)
							{
								mCoursesList.setOnAdapterCreatedListener(null);
								adapter.addOnSelectionRestoredListener(PlannerArea.this);
							}
						});
				}
				else
					mCoursesList.setSelectionMode(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onFragmentSelected(Fragment frag, int pos)
	{

	}

	@Override
	public void onSelectionRestored(RecyclerView parent, RecyclerViewAdapter adapter, Object item)
	{
		CourseObject obj = (CourseObject)item;
		// The course is only reloaded when it differs from the one already shown, so repeated
		// restores of the same item do not reload the details.
		if (mCourseDetails != null && mCourseDetails.getCourse() != obj)
			mCourseDetails.editDBObject(obj);
	}

	@Override
	public MenuItemValidator getFirstMenuValidator()
	{
		// Start of the validator chain: on a pad the details fragment comes first; otherwise it is
		// the list on the current page, or this area if that list is not created yet.
		if (mIsPad && mCourseDetails != null)
			return mCourseDetails;
		MenuItemValidator result = mLeftPager.getCurrentItem() == 0 ? mSemestersList : mCoursesList;
		if (result == null)
			result = this;
		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.actionbar_menu_planner, menu);
	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (MenuUtils.selectMenuItem(item, this))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public MenuItemValidator getNextValidator(MenuItemValidator current)
	{
		MenuItemValidator result = null;
		// Chain order: details leads to the current page's list, and a list ends the chain. Any
		// other validator, such as this area, leads to details. So on a pad the chain is details,
		// then the current list, then null.
		if (current == mSemestersList || current == mCoursesList)
			result = null;
		else
			if (current == mCourseDetails)
				result = mLeftPager.getCurrentItem() == 0 ? mSemestersList : mCoursesList;
			else
				result = mCourseDetails;
		return result;
	}

	@Override
	public boolean presentCoursesForSemester(Context context, SemesterObject sem)
	{
		// Always reports success, even when the pager or the course list is missing and nothing
		// happens.
		presentCoursesForSemester(context, sem, true);
		return true;
	}

	public void presentCoursesForSemester(Context context, SemesterObject sem, boolean smoothScroll)
	{
		if (mLeftPager != null && mCoursesList != null)
		{
				// Both the pager and the course list must exist; otherwise the call does nothing.
				mCoursesList.setSemester(sem);
				mLeftPager.setCurrentItem(1, smoothScroll);
				if (mCourseDetails != null)
				{
					// After the semester changes, details show whatever the list now has selected,
					// which may be null.
					CourseObject newCourse = (CourseObject) mCoursesList.getSelectedObject();
					mCourseDetails.editDBObject(newCourse);
				}
		}
	}

	@Override
	public void presentSemestersOnBack()
	{
		onBackPressed();
	}

	@Override
	public boolean onBackPressed()
	{
		// Back moves one page left and counts as handled; on page 0 it returns false so the caller
		// can handle it.
		if (mLeftPager != null && mLeftPager.getCurrentItem() > 0)
		{
			mLeftPager.setCurrentItem(mLeftPager.getCurrentItem() - 1);
			return true;
		}
		return false;
	}

	@Override
	public void editDBObject(DBObjectProxy obj)
	{
		// The details card takes focus before the object is loaded into it.
		View cardviewDetails = getView().findViewById(R.id.cardview_details);
		if (cardviewDetails != null)
			cardviewDetails.requestFocus();
		mCourseDetails.editDBObject(obj);
	}

	@Override
	public void onFABClick(View fab)
	{
		if (fab.getAlpha() < 0.1)
			return;

		if (mIsPad)
		{
			if (mCourseDetails != null)
				mCourseDetails.onFABClick(fab);
		}
		else
			switch (mLeftPager.getCurrentItem())
			{
				case 0:
					onCreateSemester();
					break;
				case 1:
					CourseEditFragment.createAndEditCourse(mCoursesList.getSemester(), (AppCompatActivity) getActivity());
					break;
			}
	}

	public void onCreateSemester()
	{
		// Kept so that the entities-changed listener can open its courses once the semester has
		// been saved and becomes valid.
		mNewSemester = SemesterObject.createSemester();
		SemesterDetailsFragment.EditSemester(getActivity(), mNewSemester);
	}

	@Override
	public int getLayoutID()
	{
		return R.layout.area_planner;
	}


}
