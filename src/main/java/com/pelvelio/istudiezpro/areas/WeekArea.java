/*
 * Shows a week calendar as a ViewPager whose page index is the week number, with a shared hour
 * timebar and a "now" marker laid over the pages. Page selection and scrolling of a page's
 * contents feed the timebar labels, the action bar title and the marker position. getTitle() also
 * sets mIsToday and mSelectedDay, so it must run before those fields are read. A Handler loop
 * started in onCreateView moves the marker once a second until onDestroyView removes it. The week
 * number and the vertical scroll state survive recreation through the saved-state bundle.
 */
package com.pelvelio.istudiezpro.areas;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.WeekPagerAdapter;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.ExamDetailsFragment;
import com.pelvelio.istudiezpro.fragments.HolidayDetailsFragment;
import com.pelvelio.istudiezpro.fragments.OccurrenceDetailsFragment;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.widgets.WeekViewTimeMarker;
import com.pelvelio.istudiezpro.widgets.WeekViewTimebar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WeekArea extends BaseAreaFragment implements ViewPager.OnPageChangeListener, WeekPagerAdapter.OnPagerContentsScrolledListener
{
	final static String STATE_WEEK = "current_week";

	/**
	 * Week number shown by the pager; it doubles as the pager item index.
	 */
	int mWeek;
	/**
	 * True when today's day index falls inside the shown week; it controls the marker's alpha and
	 * whether the timer moves it.
	 */
	boolean mIsToday;

	ViewPager mPager;
	WeekPagerAdapter mAdapter;
	WeekPagerAdapter.ViewHolder mCurWeekHolder;

	WeekViewTimebar mTimebar;
	WeekViewTimeMarker mTimeMarker;
	/**
	 * Starts true so the first laid-out page scrolls to the current time; adjustTimebar clears it
	 * after one scroll, and the Today action sets it again.
	 */
	boolean mScrollToTimeMarker = true;

	Handler mHandler;
	Runnable mTimer;
	
	final static String STATE_DEFAULT_HEIGHT = "default_height";
	final static String STATE_RELATIVE_SCROLL = "relative_scroll";
	
	/**
	 * Day index used as the default date when creating a class, exam or holiday from the menu.
	 */
	int mSelectedDay;
	
	/**
	 * Besides building the title, recomputes mIsToday and resets mSelectedDay to the week's first
	 * day. The result has one of three forms: one month ("March 2020"), two months in one year
	 * ("March - April, 2020"), or a span across a year boundary ("December 2019 - January 2020").
	 */
	@Override
	public CharSequence getTitle()
	{
		int firstDay = ModelUtils.getFirstTDayForWeek(mWeek);
		int lastDay = firstDay + 6;
		
		mSelectedDay = firstDay;
		
		int tday = ModelUtils.getTDayForToday();
		mIsToday = (firstDay <= tday) && (tday <= lastDay);
		
		GregorianCalendar dateStart = ModelUtils.getCalendarForTDay(firstDay);
		GregorianCalendar dateEnd   = ModelUtils.getCalendarForTDay(lastDay);
		
		int startYear  = dateStart.get(Calendar.YEAR);
		int startMonth = dateStart.get(Calendar.MONTH);
		int endYear    = dateEnd.get(Calendar.YEAR);
		int endMonth   = dateEnd.get(Calendar.MONTH);

		//Build list of month names only once
		if(mMonths == null)
		{
			Locale locale = App.getAppResources().getConfiguration().locale;
			
			String format = "MMMM";
			if(Build.VERSION.SDK_INT >= 18)
			{
				// On API 18+ the locale's preferred standalone month pattern replaces the plain
				// "MMMM".
				format = DateFormat.getBestDateTimePattern(locale, "MMMM");
			}
			
			//Format the first day of each month of 1970
			SimpleDateFormat dateFormatter = new SimpleDateFormat(format, locale);
			// Only indices 0 to 11 are filled, matching Calendar.MONTH values, so the extra slot
			// is never read here.
			mMonths = new String[12 + 1];
			for(int i = 0; i < 12; i++)
			{
				// The deprecated Date constructor counts years from 1900 and months from 0, so
				// this is day 1 of month i.
				mMonths[i] = dateFormatter.format(new Date(70, i, 1));
			}
		}
		
		if(startYear == endYear)
		{
			if(startMonth == endMonth)
			{
				return mMonths[startMonth] + " " + Integer.valueOf(startYear).toString();
			}
			else
			{
				return mMonths[startMonth] + " - " + mMonths[endMonth] + ", " + Integer.valueOf(startYear).toString();
			}
		}
		else
		{
			return mMonths[startMonth] + " " + Integer.valueOf(startYear).toString() + " - " + mMonths[endMonth] + " " + Integer.valueOf(endYear).toString();
		}
	}

	@Override
	public int getLayoutID()
	{
		return R.layout.area_weekview;
	}

	public Integer getFABOffset(Context c)
	{
		return (int)c.getResources().getDimension(R.dimen.fab_margin_phone_default);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// A restored week takes priority; otherwise the pager opens on the week that contains
		// today.
		if(savedInstanceState != null)
		{
			mWeek = savedInstanceState.getInt(STATE_WEEK);
		}
		else
		{
			int curDay = ModelUtils.getTDayForToday();
			mWeek = ModelUtils.getWeekFromTDay(curDay);
		}
		
		mSelectedDay = ModelUtils.getFirstTDayForWeek(mWeek);
		
		//Compute week state (today flag, selected day)
		getTitle();

		//Setup view pager
		mPager = (ViewPager)root.findViewById(R.id.week_viewpager);
		mAdapter = new WeekPagerAdapter(inflater, mPager);
		mPager.setAdapter(mAdapter);
		// Must follow setAdapter, since the adapter supplies the page count that the item index is
		// checked against.
		mPager.setCurrentItem(mWeek);

		// The saved scroll fraction and content height are handed to the adapter before pages are
		// created, so new pages can start at the same vertical position.
		if(savedInstanceState != null)
		{
			if(savedInstanceState.containsKey(STATE_RELATIVE_SCROLL))
			{
				mAdapter.setDefaultRelativePosition(savedInstanceState.getFloat(STATE_RELATIVE_SCROLL));
			}
			
			if(savedInstanceState.containsKey(STATE_DEFAULT_HEIGHT))
			{
				mAdapter.setDefaultHeight(savedInstanceState.getInt(STATE_DEFAULT_HEIGHT));
			}
		}

		mPager.addOnPageChangeListener(this);
		mAdapter.setOnPagerContentsScrolledListener(this);
		
		//Find Timebar view
		mTimebar = (WeekViewTimebar)root.findViewById(R.id.weekview_timebar);
		mTimeMarker = (WeekViewTimeMarker)root.findViewById(R.id.weekview_timemarker);

		//Initialize time marker view
		mTimeMarker.setAlpha(mIsToday ? 1.0f : 0.0f);

		//Initialize timer loop
		mHandler = new Handler();
		mTimer = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					onTimer();
				}
				finally
				{
					// Reposting in finally keeps the one-second loop alive even when onTimer
					// throws.
					mHandler.postDelayed(mTimer, 1000);
				}
			}
		};
		// The first tick runs synchronously, and each run schedules the next.
		mTimer.run();
		
		return root;
	}

	@Override
	protected void onFragmentSelected()
	{
		super.onFragmentSelected();
		
		//Connect to current view holder
		onPageSelected(mAdapter.getPrimaryItem());
		mCurWeekHolder = mAdapter.getHolderAtPosition(mAdapter.getPrimaryItem());
		if(mCurWeekHolder != null)
		{
			//Adjust initial scroll and position
			updateTimeMarkerPos(mCurWeekHolder);
			mTimebar.adjustLabels(mCurWeekHolder);
		}
	}
	
	@Override
	public void onDestroyView()
	{
		if(mCurWeekHolder != null)
		{
			mCurWeekHolder = null;
		}
		
		if(mPager != null)
		{
			mPager.removeOnPageChangeListener(this);
			mAdapter.setOnPagerContentsScrolledListener(null);
			mAdapter.preFinalize();

			mAdapter = null;
			mPager = null;
		}

		// Removes pending ticks before the handler reference is dropped; otherwise the loop would
		// keep running after the view is gone.
		mHandler.removeCallbacks(mTimer);

		mHandler = null;
		mTimer = null;
		
		super.onDestroyView();
	}

	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		state.putInt(STATE_WEEK, mWeek);

		// Scroll state is saved only while the view exists; after onDestroyView only the week
		// number is saved.
		if(mAdapter != null)
		{
			float relpos = mAdapter.getRelativePosition();
			state.putFloat(STATE_RELATIVE_SCROLL, relpos);
			state.putInt(STATE_DEFAULT_HEIGHT, mAdapter.getCurrentHeight());
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.actionbar_menu_weekview, menu);
	}
	
	@Override
	public boolean onValidateMenuItem(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_today:
				item.setVisible(true);
				return true;
		}
		
		return super.onValidateMenuItem(item);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_today:
				if(mPager != null)
				{
					// Sets the flag before changing the page, so adjustTimebar, reached through
					// onPageSelected, scrolls the new page to the current time.
					mScrollToTimeMarker = true;
					mPager.setCurrentItem(ModelUtils.getWeekFromTDay(ModelUtils.getTDayForToday()));
					//No action as will call actionbar title + timebar updates from onPageSelected
				}
				return true;
			case R.id.menu_create_class:
				//Object type 2: courses
				if(Global.dbHasObjectOfType(Global.OBJECT_TYPE_COURSE))
				{
					OccurrenceDetailsFragment.EditOccurrence(getActivity(), OccurrenceObject.createOccurrence(null, true, mSelectedDay));
				}
				else
				{
					AlertUtils.showNoCoursesAlert((MainActivity)getActivity());
				}
				return true;
			case R.id.menu_create_exam:
				//Object type 2: courses
				if(Global.dbHasObjectOfType(Global.OBJECT_TYPE_COURSE))
				{
					ExamDetailsFragment.EditExam(getActivity(), ExamObject.createExam(null, mSelectedDay));
				}
				else
				{
					AlertUtils.showNoCoursesAlert((MainActivity)getActivity());
				}
				return true;
			case R.id.menu_create_holiday:
				HolidayDetailsFragment.EditHoliday(getActivity(), HolidayObject.createHoliday(mSelectedDay));
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public int getFABMenuId()
	{
		return R.menu.fab_menu_weekview;
	}

	/**
	 * Fades the marker while swiping: alpha is 1 on today's week and 0 elsewhere, interpolated by
	 * swipe offset and then squared. Example: position = current week - 1, offset 0.5 gives linear
	 * 0.5 and alpha 0.25.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		int curWeek = ModelUtils.getWeekFromTDay(ModelUtils.getTDayForToday());

		float cur = (position == curWeek) ? 1.0f : 0.0f;
		float next = (position + 1 == curWeek) ? 1.0f : 0.0f;

		float newAlphaLinear = cur + (next - cur) * positionOffset;
		float newAlphaQuad = newAlphaLinear * newAlphaLinear;

		mTimeMarker.setAlpha(newAlphaQuad);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		//Left empty
	}

	@Override
	public void onPageSelected(int position)
	{
		//Find view holder
		mCurWeekHolder = mAdapter.getHolderAtPosition(position);

		//Update title
		onWeekChanged(position);

		// The holder can be absent if the page is not instantiated yet; the title is still updated
		// above.
		if(mCurWeekHolder == null)
		{
			return;
		}

		//Adjust current view
		if(ViewCompat.isLaidOut(mCurWeekHolder.scrollView) == true)
		{
			adjustTimebar();
		}
		else
		{
			// Measured heights are zero before layout, so the adjustment waits for the first
			// global layout and then unregisters itself so it runs only once.
			ViewTreeObserver vto = mCurWeekHolder.scrollView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					adjustTimebar();
					mCurWeekHolder.scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Centers the current time in the viewport when requested, clamped to [0, childHeight -
	 * parentHeight]. Example: pos 0.5, child 2000, parent 800 gives 1000 - 400 = 600, within the
	 * limit of 1200.
	 */
	void adjustTimebar()
	{
		mTimebar.adjustLabels(mCurWeekHolder);

		if(mScrollToTimeMarker)
		{
			mScrollToTimeMarker = false;
			float pos = getTimeMarkerPosition();
			int childHeight = mCurWeekHolder.weekView.getMeasuredHeight();
			int parentHeight = mCurWeekHolder.scrollView.getMeasuredHeight();
			int scrollTo = (int)(pos * childHeight) - parentHeight / 2;

			if(scrollTo < 0)
			{
				scrollTo = 0;
			}

			// The larger of the two heights keeps the limit at zero when the content is shorter
			// than the viewport.
			int lastScrollable = ((parentHeight > childHeight) ? parentHeight : childHeight) - parentHeight;
			scrollTo = (scrollTo > lastScrollable) ? lastScrollable : scrollTo;

			mCurWeekHolder.scrollView.setScrollY(scrollTo);
		}
	}

	/**
	 * Maps the current clock time to a fraction of the configured visible hour range. Example:
	 * range 8 to 20 at 14:00 gives (50400 - 28800) / (72000 - 28800) = 0.5. Times outside the
	 * range give values below 0 or above 1.
	 */
	float getTimeMarkerPosition()
	{
		Calendar now = GregorianCalendar.getInstance();
		// Seconds since midnight
		int time = now.get(GregorianCalendar.SECOND) + now.get(GregorianCalendar.MINUTE) * 60 + now.get(GregorianCalendar.HOUR_OF_DAY) * 60 * 60;

		// Element 0 is the first visible hour and element 1 the last; both are converted to
		// seconds.
		int[] range = Global.getWeekviewHours();
		int startTime = range[0] * 60 * 60;
		int endTime = range[1] * 60 * 60;

		//Make sure that (startTime + (total * pos)) == time
		float pos = (float)(time - startTime) / (float)(endTime - startTime);
		return pos;
	}

	protected void onWeekChanged(int newWeek)
	{
		mWeek = newWeek;
		mTimebar.setWeek(newWeek);

		// getTitle is called here first, so mIsToday is current for the new week before the marker
		// alpha is set below.
		MainActivity attachedActivity = (MainActivity)getActivity();
		attachedActivity.getSupportActionBar().setTitle(getTitle());
		
		if(mTimeMarker != null)
		{
			mTimeMarker.setAlpha(mIsToday ? 1.0f : 0.0f);
		}
	}

	/**
	 * Timer tick: moves the marker only while today's week is shown and a holder is attached.
	 */
	void onTimer()
	{
		if(mIsToday == false)
		{
			return;
		}

		if(mCurWeekHolder == null)
		{
			return;
		}

		//Update pos
		updateTimeMarkerPos(mCurWeekHolder);
	}

	/**
	 * Measures from the given holder, but returns early when no current holder is attached.
	 */
	void updateTimeMarkerPos(WeekPagerAdapter.ViewHolder holder)
	{
		//Show time marker and place at right time
		if(mCurWeekHolder == null)
		{
			return;
		}

		float pos = getTimeMarkerPosition();
		if((pos < 0.0f) || (pos > 1.0f)) 
		{
			//Hide marker
			mTimeMarker.setVisibility(View.INVISIBLE);
		}
		else
		{
			int curWeekHeight = holder.weekView.getMeasuredHeight();
			int topSectionHeight = holder.weekViewAllday.getMeasuredHeight();
			// Marker y is the time's offset in the scrollable content, minus the current scroll,
			// plus the height of the all-day strip above the scroll view.
			float scrollTo = pos * curWeekHeight - holder.scrollView.getScrollY() + topSectionHeight;

			//Center
			mTimeMarker.setTranslationY(scrollTo - mTimeMarker.getMeasuredHeight() * 0.5f);
			// The marker is hidden once it would rise into or above the all-day strip, measured
			// from the pager's top.
			mTimeMarker.setVisibility((scrollTo > mPager.getTop() + mCurWeekHolder.weekViewAllday.getMeasuredHeight()) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Called by the adapter when a page's contents scroll, so the marker and hour labels follow
	 * the scroll.
	 */
	@Override
	public void onPagerContentsScrolled(WeekPagerAdapter.ViewHolder scrolledWeek)
	{
		updateTimeMarkerPos(scrolledWeek);
		mTimebar.adjustLabels(scrolledWeek);
	}
	
	/**
	 * Month-name cache filled once by getTitle in the app locale; it stays null until the first
	 * title is built.
	 */
	String mMonths[] = null;
}
