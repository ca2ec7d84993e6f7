/*
 * Shows one course's details as a pager of Schedule, Assignments and, when grades are enabled,
 * Grades pages, with tabs either owned by the fragment or borrowed from a hosting
 * CourseDetailsActivity. onRootViewCreated sets up the views, a database change listener, a
 * grade-setting listener and a native course-statistics object. editDBObject later pushes a new
 * course into every live child page and into those statistics. Native events arrive in
 * onNativeEventFired: the grade event rebuilds the tabs and pager pages, and the statistics event
 * refreshes either the pad summary panel or the child pages. onDestroyView unregisters what
 * onRootViewCreated registered and drops the statistics object.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.CourseDetailsActivity;
import com.pelvelio.istudiezpro.adapters.SimpleFragmentsAdapter;
import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;
import com.pelvelio.istudiezpro.utils.FABProvider;
import com.pelvelio.istudiezpro.widgets.CourseColorView;
import com.pelvelio.istudiezpro.widgets.CourseInfoHelper;
import com.pelvelio.istudiezpro.widgets.FABHelper;

import java.util.List;
import java.util.UUID;

public class CourseDetailsFragment extends ObjectDetailsDialogFragment
		implements DBObjectUIPresenter.DBObjectEditor,
		SimpleFragmentsAdapter.FragmentAdapterListener, FABHelper.FABHelperDelegate, NativeEventCallback
{
    /*static*/ public static void EditCourse(Activity activity, CourseObject course)
    {
        // Delegates to the base class's EditObject, passing this fragment class and
        // CourseDetailsActivity as the hosts to use.
        EditObject(activity, course, CourseDetailsFragment.class, CourseDetailsActivity.class, true);
    }

	public CourseObject getCourse()
	{
		// May yield null, since editDBObject(null) is called when the shown course becomes
		// invalid.
		return (CourseObject)getObject();
	}

	@Override
	public void editDBObject(DBObjectProxy object)
	{
		CourseObject course = (CourseObject)object;

		// Pages the pager has already created get the new course here, because onFragmentCreated
		// only seeds a page when it is first made; the fragment list is checked for null before
		// iterating.
		List<Fragment> childFragments = getChildFragmentManager().getFragments();
		if(childFragments != null)
		{
			for (Fragment f : childFragments)
			{
				if (f instanceof OccurrencesFragment)
				{
					((OccurrencesFragment)f).setCourse(course);
				}
				else if (f instanceof GrouppedAssignmentsListFragment)
				{
					((GrouppedAssignmentsListFragment)f).setCourse(course);
				}
				else if(f instanceof CourseGradesFragment)
				{
					((CourseGradesFragment)f).setCourse(course);
				}
			}
		}

		super.editDBObject(object);

        View rootView = getRootView();
        if(rootView != null)
        {
            // A null object, such as after the course became invalid, hides the whole view instead
            // of showing empty fields.
            rootView.setVisibility(object != null ? View.VISIBLE : View.GONE);
        }

		// The statistics object exists only between onRootViewCreated and onDestroyView; with no
		// course, pointer 0 is passed.
		if(mCourseStatistics != null)
		    Global.courseStatisticsSetCourse(mCourseStatistics.ptr(), course != null ? course.ptr() : 0);
	}

	/*override*/ protected void onRootViewCreated(View rootView, Bundle savedInstanceState)
	{
		super.onRootViewCreated(rootView, savedInstanceState);

        // Only pad layouts get the inline four-area statistics panel; elsewhere these fields stay
        // null, and updateSummaryUI tests them to choose between refreshing this panel and
        // refreshing the child pages.
        if(App.getIsPad())
        {
            FrameLayout statContainer = (FrameLayout)rootView.findViewById(R.id.course_stat_container);
            View statView = getLayoutInflater().inflate(R.layout.course_statistics_pad, statContainer, false);
            statContainer.addView(statView);

            mStatArea1 = statView.findViewById(R.id.statistics_area1);
            mStatArea2 = statView.findViewById(R.id.statistics_area2);
            mStatArea4 = statView.findViewById(R.id.statistics_area4);

            mStatValue1 = (TextView)statView.findViewById(R.id.statistics_val_1);
            mStatDescr1 = (TextView)statView.findViewById(R.id.statistics_descr_1);
            mStatValue2 = (TextView)statView.findViewById(R.id.statistics_val_2);
            mStatDescr2 = (TextView)statView.findViewById(R.id.statistics_descr_2);
            mStatValue3 = (TextView)statView.findViewById(R.id.statistics_val_3);
            mStatDescr3 = (TextView)statView.findViewById(R.id.statistics_descr_3);
            mStatValue4 = (TextView)statView.findViewById(R.id.statistics_val_4);
            mStatDescr4 = (TextView)statView.findViewById(R.id.statistics_descr_4);
        }

		mOwnTabs = (TabLayout)rootView.findViewById(R.id.course_tabs);
		mPager = (ViewPager) rootView.findViewById(R.id.course_viewpager);

		TabLayout tabsToSetup = mOwnTabs;

		Activity activity = getActivity();
		// Inside CourseDetailsActivity the activity's tab bar replaces the fragment's own tabs,
		// and the in-layout name and color views are hidden.
		if(activity instanceof CourseDetailsActivity)
		{
			CourseDetailsActivity a = (CourseDetailsActivity)activity;
			tabsToSetup = a.getTabLayout();
			mOwnTabs.setVisibility(View.GONE);

			View courseNameView = rootView.findViewById(R.id.course_name);
			if(courseNameView != null)
				courseNameView.setVisibility(View.GONE);

			View courseColorView = rootView.findViewById(R.id.course_color);
			if(courseColorView != null)
				courseColorView.setVisibility(View.GONE);
		}

		setupTabLayout(tabsToSetup);

		TextView nameView = (TextView)rootView.findViewById(R.id.course_name);
		CourseColorView colorView = (CourseColorView)rootView.findViewById(R.id.course_color);

		// On phones in CourseDetailsActivity the info helper edits the activity's name field and
		// color view; otherwise it uses the in-layout ones found above.
		if(!App.getIsPad() && activity instanceof CourseDetailsActivity)
		{
			CourseDetailsActivity a = (CourseDetailsActivity)activity;
			colorView = a.getCourseColorView();
			nameView = a.getCourseNameField();
		}

		mInfoHelper = new CourseInfoHelper();
		mInfoHelper.attachToProperties(mPropertiesContainer, nameView, colorView);

        mPropertiesContainer.setObserveDBEntities(Database.getMaskForEntityTypes(2));
        // Visibility follows whether an object is already set, the same rule editDBObject applies.
        rootView.setVisibility(getDBObject() != null ? View.VISIBLE : View.GONE);

		// When an observed entity changes and the shown course is no longer valid,
		// editDBObject(null) clears the children and statistics and hides the view.
		mEntitiesListener = new Database.EntitiesChangedListener(){
			@Override public void onDBEntitiesChanged(Database db) {
				DBObjectProxy object = getDBObject();
				if(object != null && !object.isValid())
				{
					editDBObject(null);
				}
			}
		};
		Database.getCurrent().addEntitiesChangedListener(mEntitiesListener, Database.getMaskForEntityTypes(2));

		// track grades enable/disable to create proper adapter in pager
		Global.settingsAddOnGradeChangeListener(this, NATIVE_EVT_GRADE);

        // Created once per view lifetime, because onDestroyView nulls it; the fragment registers
        // itself with event id COURSE_STAT, which comes back through onNativeEventFired.
        if(mCourseStatistics == null)
        {
            mCourseStatistics = Bridge.createCourseStatistics();
            Global.courseStatisticsAddListener(mCourseStatistics.ptr(), this, COURSE_STAT);
            if(getDBObject() != null)
                Global.courseStatisticsSetCourse(mCourseStatistics.ptr(), getDBObject().ptr());
        }
	}

	protected void setupTabLayout(TabLayout tabLayout)
	{
		// The last selected page index, written by onFragmentSelected into the activity's private
		// preferences, restores the chosen page when the view is built again.
		int currentIndex = getActivity().getPreferences(Context.MODE_PRIVATE).getInt(PREF_ACTIVE_AREA, 0);
		recreateTabs(tabLayout, currentIndex);

		mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);

				// Trace: on page 0 alpha is 1; scrolling from page 1 toward 2 with positionOffset
				// 0.3 gives 0.7; on page 2 it is 0. Values under 0.02 are applied at once so the
				// button fully fades, and others only when they differ from the current alpha by
				// more than 0.01.
				float alpha = position == 2 ? 0 : (position == 1 ? (1 - positionOffset) : 1);
                // The host activity must implement FABProvider, or this cast throws.
                View fab = ((FABProvider)getActivity()).provideFAB();
				if(alpha < 0.02f)
					fab.setAlpha(alpha);
				else
				{
					float delta = alpha - fab.getAlpha();
					if(delta < -0.01f || delta > 0.01f)
						fab.setAlpha(alpha);

				}
			}
		});
	}

	void recreateTabs(TabLayout tabLayout, int currentIndex)
	{
		// The listener is detached first so that clearing, re-adding and selecting tabs does not
		// move the pager before the adapter matches the new tab set.
		tabLayout.setOnTabSelectedListener(null);
		tabLayout.removeAllTabs();

		boolean needsGrades = App.getSettings().gradesEnabled();

		tabLayout.addTab(tabLayout.newTab().setText(Global.getLocalizedString("Schedule")));
		tabLayout.addTab(tabLayout.newTab().setText(Global.getLocalizedString("Assignments")));
		if(needsGrades)
			tabLayout.addTab(tabLayout.newTab().setText(Global.getLocalizedString("Grades")));
		tabLayout.setVisibility(View.VISIBLE);

		// A stored index may point at the grades tab after grades were turned off; for example
		// index 2 with two tabs falls back to 0.
		if(currentIndex >= tabLayout.getTabCount())
			currentIndex = 0;

		tabLayout.getTabAt(currentIndex).select();

		// The adapter is made once and afterwards only gains or loses its last page, so positions
		// 0 and 1 always stay Schedule and Assignments, which onFragmentCreated's index switch
		// relies on.
		SimpleFragmentsAdapter adapter = (SimpleFragmentsAdapter)mPager.getAdapter();
		if(adapter == null)
		{
			adapter = new SimpleFragmentsAdapter(getChildFragmentManager(),
					needsGrades ? new Class[]{OccurrencesFragment.class, GrouppedAssignmentsListFragment.class, CourseGradesFragment.class}
					            : new Class[] {OccurrencesFragment.class, GrouppedAssignmentsListFragment.class }, this);

			mPager.setAdapter(adapter);
		}
		else if(needsGrades && adapter.getCount() == 2)
		{
			adapter.addFragmentOfClass(CourseGradesFragment.class);
		}
		else if(!needsGrades && adapter.getCount() == 3)
		{
			adapter.removeLastFragment();
		}
		// Jumps without animation, after the adapter has its final page count.
		mPager.setCurrentItem(currentIndex, false);

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override public void onTabSelected(TabLayout.Tab tab) {
				if(mPager != null)
					mPager.setCurrentItem(tab.getPosition());
			}

			@Override public void onTabUnselected(TabLayout.Tab tab) {}
			@Override public void onTabReselected(TabLayout.Tab tab) {}
		});
	}

	/*override*/ @Override
	public void onFragmentCreated(Fragment f, int index)
	{
		// Indices follow the adapter's class order: 0 occurrences, 1 assignments, 2 grades. On
		// pads the statistics object is not handed to the children, because the inline panel shows
		// the statistics instead.
		switch(index)
		{
			case 2:
				((CourseGradesFragment)f).setCourse(getCourse());
				if(!App.getIsPad())
					((CourseGradesFragment)f).updateCourseStatistics(mCourseStatistics);
				break;
			case 1:
				if(!App.getIsPad())
					((GrouppedAssignmentsListFragment)f).setCourseStatistics(mCourseStatistics);
				((GrouppedAssignmentsListFragment)f).setCourse(getCourse());
				((GrouppedAssignmentsListFragment)f).setFilterAndGrouping(2, 3);

				break;
			case 0:
				((OccurrencesFragment)f).setCourse(getCourse());
				if(!App.getIsPad())
					((OccurrencesFragment)f).setCourseStatistics(mCourseStatistics);
				break;
		}
	}

	/*override*/ @Override
	public void onFragmentSelected(Fragment f, int index)
	{
		// commit writes synchronously; setupTabLayout reads this value back the next time the view
		// is built.
		getActivity().getPreferences(Context.MODE_PRIVATE).edit()
		             .putInt(PREF_ACTIVE_AREA, index).commit();
	}

	@Override
	public void onDestroyView()
	{
		// Undoes the registrations made in onRootViewCreated. mCourseStatistics is dereferenced
		// without a check, so onRootViewCreated must have run first.
		if(mEntitiesListener != null)
		{
			Database.getCurrent().removeEntitiesChangedListener(mEntitiesListener);
			mEntitiesListener = null;
		}

		if(mInfoHelper != null)
		{
			mInfoHelper.onFinalize();
			mInfoHelper = null;
		}

		Global.settingsRemoveOnGradeChangeListener(this);
        Global.courseStatisticsRemoveListener(mCourseStatistics.ptr(), this);
        // Clearing the field makes the next onRootViewCreated create and register a fresh
        // statistics object.
        mCourseStatistics = null;

		super.onDestroyView();
	}

    void updateSummaryUI()
    {
        // The inline panel is refreshed only when its views exist and a course is set; in every
        // other case the refresh goes to the child pages.
        if(mStatValue1 != null && mStatDescr1 != null && getDBObject() != null)
        {
            if(Global.courseStatisticsHasClasses(mCourseStatistics.ptr()))
            {
                mStatArea1.setVisibility(View.VISIBLE);
                // Each statistics index yields a pair: element 0 is the value text and element 1
                // is its description. The assignments left are shown unconditionally; the grade
                // only when the course can be graded.
                Object stat1[] = Global.courseStatisticsGetStrings(mCourseStatistics.ptr(), Global.COURSE_STAT_CLASSES_LEFT);
                mStatValue1.setText((String)stat1[0]);
                mStatDescr1.setText((String)stat1[1]);
            }
            else
            {
                mStatArea1.setVisibility(View.GONE);
            }

            if(Global.courseStatisticsHasExams(mCourseStatistics.ptr()))
            {
                mStatArea2.setVisibility(View.VISIBLE);
                Object stat2[] = Global.courseStatisticsGetStrings(mCourseStatistics.ptr(), Global.COURSE_STAT_EXAMS_LEFT);
                mStatValue2.setText((String)stat2[0]);
                mStatDescr2.setText((String)stat2[1]);
            }
            else
            {
                mStatArea2.setVisibility(View.GONE);
            }

            Object stat3[] = Global.courseStatisticsGetStrings(mCourseStatistics.ptr(), Global.COURSE_STAT_ASS_LEFT);
            mStatValue3.setText((String)stat3[0]);
            mStatDescr3.setText((String)stat3[1]);

            // The grade area is shown only for courses that can be graded.
            if(((CourseObject)getDBObject()).canBeGraded())
            {
                mStatArea4.setVisibility(View.VISIBLE);
                Object stat4[] = Global.courseStatisticsGetStrings(mCourseStatistics.ptr(), Global.COURSE_STAT_GRADE);
                mStatValue4.setText((String)stat4[0]);
                mStatDescr4.setText((String)stat4[1]);
            }
            else
            {
                mStatArea4.setVisibility(View.GONE);
            }
        }
        else
        {
            List<Fragment> childFragments = getChildFragmentManager().getFragments();
            if(childFragments != null)
            {
                for (Fragment f : childFragments)
                {
                    if (f instanceof OccurrencesFragment)
                    {
                        ((OccurrencesFragment)f).updateCourseStatistics();
                    }
                    else if (f instanceof GrouppedAssignmentsListFragment)
                    {
                        ((GrouppedAssignmentsListFragment)f).updateCourseStatistics();
                    }
                    else if(f instanceof CourseGradesFragment)
                    {
                        ((CourseGradesFragment)f).updateCourseStatistics(mCourseStatistics);
                    }
                }
            }
        }
    }

	public int getDetailsPageIndex()
	{
		return mPager != null ? mPager.getCurrentItem() : 0;
	}

	@Override public int getFABHelperMenuId()
	{
		// Only the schedule page has a FAB child menu; every other page returns 0.
		if(mPager.getCurrentItem() == 0)
			return R.menu.fab_menu_planner_schedule;

		return 0;
	}

	@Override public void onFABHelperHostButtonClicked(FloatingActionButton host)
	{
		// The host button goes through onFABClick, which acts only on the assignments page.
		onFABClick(null);
	}

	@Override public void onFABHelperChildButtonClicked(FloatingActionButton btn, MenuItem menuItem)
	{
		onOptionsItemSelected(menuItem);
	}

	@Override public boolean onValidateMenuItem(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.action_edit:
				// Edit is forced visible only when a course is set; in every other case the base
				// class decides.
				if(getCourse() != null)
				{
					menuItem.setVisible(true);
					return true;
				}
				break;
		}

		return super.onValidateMenuItem(menuItem);
	}

	/*override*/ public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.menu_create_class:
				OccurrenceDetailsFragment.EditOccurrence(getActivity(), OccurrenceObject.createOccurrence(getCourse(), true, -1));
				return true;

			case R.id.menu_create_exam:
				ExamDetailsFragment.EditExam(getActivity(), ExamObject.createExam(getCourse(), -1));
				return true;

			// Pasted classes or exams switch the pager to Schedule, and pasted assignments switch
			// it to Assignments; anything else falls through to the base class.
			case R.id.action_paste:
				if(ClipboardUtils.containsObjectOfAnyClass(new Class[]{OccurrenceObject.class, ExamObject.class}))
				{
					ClipboardUtils.pasteInContext(getCourse(), null);
					mPager.setCurrentItem(0, false);
					return true;
				}
				else if(ClipboardUtils.containsObjectOfClass(AssignmentObject.class))
				{
					ClipboardUtils.pasteInContext(getCourse(), null);
					mPager.setCurrentItem(1, false);
					return true;
				}
				break;

			case R.id.action_copy:
				if(getCourse() != null)
				{
					ClipboardUtils.copyObject(getCourse());
					getActivity().invalidateOptionsMenu();
					return true;
				}
				return false;

			case R.id.action_delete:
				if(getCourse() != null)
				{
					getCourse().deleteObjectWithConfirmation(new ObjectInteractionCallback(){
						@Override public void onObjectInteractionFinished(boolean confirmed)
						{
							// On phones the hosting activity closes after a confirmed delete; on
							// pads it stays open.
							if(confirmed && !App.getIsPad())
								getActivity().finish();
						}
					});
					return true;
				}
				return false;

			case R.id.action_edit:
				if(getCourse() != null && mInfoHelper != null) {
					mInfoHelper.showEditUI(getContext());
					return true;
				}
				return false;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override protected boolean canPaste()
	{
		// Pasting is offered only for assignments, classes and exams.
		return ClipboardUtils.containsObjectOfAnyClass(new Class[]{
				AssignmentObject.class, OccurrenceObject.class, ExamObject.class});
	}

	@Override public boolean onPaste()
	{
		// Assignments are pasted into the course and page 1 is shown; for classes and exams this
		// only switches to page 0.
		CharSequence supportedType = ClipboardUtils.getClipClassName();
		if(supportedType.equals(AssignmentObject.class.getName()))
		{
			ClipboardUtils.pasteInContext(getDBObject(), null);
			mPager.setCurrentItem(1);
			return true;
		}

		else if(supportedType.equals(OccurrenceObject.class.getName()) ||
				supportedType.equals(ExamObject.class.getName()) )
		{
			mPager.setCurrentItem(0);
			return true;
		}

		return false;
	}

	@Override public void onFABClick(View v) {
		// The host FAB creates something only on the assignments page, where it opens a new
		// assignment for this course in the editor.
		if(mPager != null && mPager.getCurrentItem() == 1)
			AssignmentDetailsFragment.EditAssignment(getActivity(), AssignmentObject.createAssignment(getCourse(), -1));
	}

	@Override
	public int getActivityMenuId() {
		return R.menu.course_details_edit;
	}
	/*override*/ @Override protected int getLayoutId() {
		return R.layout.fragment_course_details;
    }
    /*override*/ @Override protected boolean isAccumulatingChangesInFragmentMode() {
        return false;
    }

	@Override public String getListenerUUID() {
		// Generated on first request and then kept, so the same id is returned for the fragment's
		// whole lifetime.
		return null != mUUID ? mUUID : (mUUID = UUID.randomUUID().toString());
	}
	@Override public void onNativeEventFired(int eventId)
	{
		if(eventId == NATIVE_EVT_GRADE)
		{
			TabLayout tabLayout = mOwnTabs;

			Activity activity = getActivity();
			if(activity instanceof CourseDetailsActivity)
			{
				CourseDetailsActivity a = (CourseDetailsActivity)activity;
				tabLayout = a.getTabLayout();
			}

			if(tabLayout != null)
			{
				boolean needsGrades = App.getSettings().gradesEnabled();
				int tabCount = tabLayout.getTabCount();
				// Rebuilds only when the tab count disagrees with the setting, for example 3 tabs
				// with grades now off; if the grades page was showing (index 2), selection moves
				// to Assignments (1).
				if((tabCount == 3 && !needsGrades) || (tabCount == 2 && needsGrades))
				{
					int currentIndex = mPager.getCurrentItem();
					if(currentIndex == 2 && !needsGrades) currentIndex = 1;

					recreateTabs(tabLayout, currentIndex);
				}
			}
		}
		else if(eventId == COURSE_STAT)
		{
		    updateSummaryUI();
		}
	}

	CourseInfoHelper mInfoHelper;

	TabLayout mOwnTabs;
	ViewPager mPager;

	Database.EntitiesChangedListener mEntitiesListener;
	String mUUID;

	/**
	 * Native statistics object, non-null only between onRootViewCreated and onDestroyView.
	 */
	ObjectProxy mCourseStatistics;

    /**
     * Pad-only summary areas, null on other devices; area 3 (assignments left) is never hidden, so
     * no view is kept for it.
     */
    View mStatArea1;
    View mStatArea2;
    View mStatArea4;

    TextView  mStatValue1;
	TextView  mStatDescr1;
    TextView  mStatValue2;
	TextView  mStatDescr2;
    TextView  mStatValue3;
	TextView  mStatDescr3;
    TextView  mStatValue4;
	TextView  mStatDescr4;

	/**
	 * Preference key for the last selected pager page.
	 */
	static final String PREF_ACTIVE_AREA = "active_area";

	/**
	 * Event ids given at registration and compared in onNativeEventFired, so the two must differ.
	 */
	static final int NATIVE_EVT_GRADE = 105;
	static final int COURSE_STAT = 106;
}
