/*
 * Shows a calendar with the selected day's labels next to child lists of that day's events, its
 * assignments and upcoming exams. On pads the lists sit in fixed containers; on phones a ViewPager
 * with three tabs holds them. The selected day is kept as an integer tDay in mTDay. Changes from
 * the calendar, the today action and the phone's 10-second timer all go through
 * adjustUIAfterDayChange, which passes the day to the child lists and refreshes the labels and
 * action bar title. Listeners that onCreateView registers with the database, the settings and the
 * pager are removed again in onDestroyView.
 */
package com.pelvelio.istudiezpro.areas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.SimpleFragmentsAdapter;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.AssignmentDetailsFragment;
import com.pelvelio.istudiezpro.fragments.AssignmentsListFragment;
import com.pelvelio.istudiezpro.fragments.DayAssignmentsListFragment;
import com.pelvelio.istudiezpro.fragments.DayEventsListFragment;
import com.pelvelio.istudiezpro.fragments.ExamDetailsFragment;
import com.pelvelio.istudiezpro.fragments.ExamsUpcomingFragment;
import com.pelvelio.istudiezpro.fragments.HolidayDetailsFragment;
import com.pelvelio.istudiezpro.fragments.OccurrenceDetailsFragment;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.fragments.RecyclerViewFragment;
import com.pelvelio.istudiezpro.fragments.TaggableObject;
import com.pelvelio.istudiezpro.fragments.UpcomingAssignmentsFragment;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.overrides.CalendarView;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.CalendarDrawDelegate;
import com.pelvelio.istudiezpro.widgets.IconWithTextDrawable;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OverviewArea extends BaseCardviewArea implements CalendarView.OnDateChangeListener, Database.DayInfoChangedListener,
        RecyclerViewFragment.OnPlaceholderStateChangedListener, SimpleFragmentsAdapter.FragmentAdapterListener {

    /**
     * Implemented by child pages that need the selected tDay; onFragmentSelected passes mTDay to a
     * pager page that implements it.
     */
    public interface CurentDaySensitiveObject {
        void onCurrentDayChanged(int curTDay);
    }

    /**
     * Bundle key for mTDay: written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_SELECTED_TDAY = "selected_tday";
    /**
     * Activity preference key for the last selected pager page; setupTabLayout falls back to 1,
     * the Schedule tab.
     */
    private static final String CUR_TAB = "overview_curr_tab";
    /**
     * String tags set in onFragmentCreated; getEventsFragment finds the events list by
     * TAG_DAYEVENTS_FRAG, not by its type.
     */
    private static final String TAG_ASSIGNMENTS_FRAG = "assignments";
    private static final String TAG_DAYEVENTS_FRAG = "day_events";

    private CalendarDrawDelegate mCalendarDrawer;
    private CalendarView mCalendarView;
    private TextView mDayLabel, mMonthLabel, mEventsListTitle, mAssignmentsListTitle;

    /**
     * Selected day in ModelUtils' tDay form; every label, child list and menu action reads it.
     */
    private int mTDay;

    /**
     * Set true only as the last step of onCreateView, so the next onFragmentSelected refreshes the
     * placeholder strings once and then clears it.
     */
    boolean mUpdatePlchOnSelect = false;
    /**
     * Last placeholder visibility reported by the events list; updateScheduleLabelVis uses it for
     * days other than today.
     */
    boolean mEventsPlchIsVisible = false;
    /**
     * Recomputed on each adjustUIAfterDayChange call as whether mTDay equals today's tDay.
     */
    boolean mIsToday = false;

    SettingsStorage.SettingsChangedListener mSettingsListener;

    /**
     * Created only on phones; mTimer reposts itself on this handler every 10 seconds until
     * onDestroyView removes it.
     */
    Handler mHandler;
    Runnable mTimer;

    ViewPager mViewPager;
    /**
     * Created at most once per view in setupTabLayout so that swiping the pager also moves the
     * selected tab.
     */
    TabLayout.TabLayoutOnPageChangeListener mPagerTabsListener;

    Database.EntitiesChangedListener mDBChangeListener;

    /**
     * Built lazily on the first adjustUIAfterDayChange call with the activity's locale at that
     * time, then reused.
     */
    private SimpleDateFormat mMonthFormatter, mDayOfMonthFormatter;

    /**
     * Only created on pads, in onCreateOptionsMenu; while it is null, updateTodayIconText does
     * nothing.
     */
    private IconWithTextDrawable mTodayDrawable;

    @Override
    public CharSequence getTitle() {
        // Pads and phones use different localized title keys.
        return Global.getLocalizedString(mIsPad ? "STOverview" : "Today");
    }

    @Override
    public Integer getFABOffset(Context ctx) {
        Resources res = ctx.getResources();
        // Three cases: pad portrait and phone use fixed margins, while pad landscape centres the
        // button on the edge of the calendar area.
        if(mIsPad == true) {
            if (App.getIsPortrait() == true) {
                return (int) res.getDimension(R.dimen.fab_margin_pad_default);
            }
            else {
                // For example, an area width of 320 and a FAB size of 56 give 320 - 28 = 292, so
                // half of the button overlaps the calendar column.
                return (int) res.getDimension(R.dimen.overview_calendar_area_width) - (int) res.getDimension(R.dimen.fab_size)/2;
            }
        }
        else {
            return (int) res.getDimension(R.dimen.fab_margin_phone_default);
        }
    }

    /**
     * Returns the first child fragment tagged TAG_DAYEVENTS_FRAG, or null when there is none or
     * the manager has no fragment list. The cast holds because onFragmentCreated gives that tag
     * only to DayEventsListFragment instances.
     */
    DayEventsListFragment getEventsFragment() {
        DayEventsListFragment result = null;
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragmentList = null;
        if (fm != null) {
            fragmentList = fm.getFragments();
        }
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof TaggableObject) {
                    String tag = ((TaggableObject) fragment).getStringTag();
                    if (tag != null && tag.equals(TAG_DAYEVENTS_FRAG)) {
                        result = (DayEventsListFragment) fragment;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Matches by type, so an UpcomingAssignmentsFragment is found as well; it is stored in a
     * DayAssignmentsListFragment variable in onCreateView.
     */
    DayAssignmentsListFragment getAssignmentsFragment() {
        DayAssignmentsListFragment result = null;
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragmentList = null;
        if (fm != null) {
            fragmentList = fm.getFragments();
        }
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof DayAssignmentsListFragment) {
                    result = (DayAssignmentsListFragment) fragment;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first ExamsUpcomingFragment child, or null on phones before the pager has built
     * that page.
     */
    ExamsUpcomingFragment getExamsFragment() {
        ExamsUpcomingFragment result = null;
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragmentList = null;
        if (fm != null) {
            fragmentList = fm.getFragments();
        }
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ExamsUpcomingFragment) {
                    result = (ExamsUpcomingFragment) fragment;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass creates the view; every findViewById below may return null, because the
        // pad and phone layouts hold different widgets.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mCalendarView = (CalendarView) view.findViewById(R.id.calendarview);
        // The calendar's draw delegate, its date listener and the database day-info listener are
        // only set up when the layout has a calendar; onDestroyView checks the same condition
        // before removing the listener.
        if (mCalendarView != null) {
            mCalendarDrawer = new CalendarDrawDelegate();
            mCalendarView.setDrawDelegate(mCalendarDrawer);

            mCalendarView.setOnDateChangeListener(this);
            Database.getCurrent().addDayInfoChangedListener(this);
        }

        mDayLabel = (TextView) view.findViewById(R.id.label_day_of_month);
        mMonthLabel = (TextView) view.findViewById(R.id.label_month);
        mEventsListTitle = (TextView) view.findViewById(R.id.label_schedule);
        mAssignmentsListTitle = (TextView) view.findViewById(R.id.label_assignments);

        AndroidUtils.localizeWidget(mEventsListTitle);
        AndroidUtils.localizeWidget(mAssignmentsListTitle);

        FragmentManager fm = getChildFragmentManager();

        // A recreated view reopens the day that was saved; a fresh one opens on today.
        if (savedInstanceState != null) {
            mTDay = savedInstanceState.getInt(STATE_SELECTED_TDAY);
        }
        else {
            mTDay = ModelUtils.getTDayForToday();
        }

        // Existing children are looked up first, so fragments that the manager restores after
        // recreation are reused rather than added a second time. Passing -1 to onFragmentCreated
        // configures the fragment but skips its listener setup, which the next step does instead.
        DayEventsListFragment eventsFragment = getEventsFragment();
        if (view.findViewById(R.id.dayevents_container) != null && eventsFragment == null) {
            eventsFragment = new DayEventsListFragment();
            onFragmentCreated(eventsFragment, -1);
            fm.beginTransaction()
                    .replace(R.id.dayevents_container, eventsFragment)
                    .commit();
        }

        // Covers both a new and a restored events list; it does nothing on null, for example when
        // the layout has only a pager.
        attachEventsListeners(eventsFragment);

        DayAssignmentsListFragment assignmentsFragment = getAssignmentsFragment();
        if (view.findViewById(R.id.assignments_container) != null && assignmentsFragment == null) {
            // Pads show the assignments of the selected day, and phones show the upcoming list
            // instead.
            if (App.getIsPad() == true) {
                assignmentsFragment = new DayAssignmentsListFragment();
            }
            else {
                assignmentsFragment = new UpcomingAssignmentsFragment();
            }
            onFragmentCreated(assignmentsFragment, -1);
            fm.beginTransaction()
                    .replace(R.id.assignments_container, assignmentsFragment)
                    .commit();
        }
        // Registered on new and restored fragments alike, so title visibility follows the list's
        // placeholder.
        if (assignmentsFragment != null) {
            assignmentsFragment.addOnPlaceholderStateChangedListener(this);
        }

        ExamsUpcomingFragment examsFragment = getExamsFragment();
        if (view.findViewById(R.id.exams_container) != null && examsFragment == null) {
            examsFragment = new ExamsUpcomingFragment();
            onFragmentCreated(examsFragment, -1);
            fm.beginTransaction()
                    .replace(R.id.exams_container, examsFragment)
                    .commit();
        }

        mViewPager = (ViewPager) view.findViewById(R.id.overview_viewpager);
        // The page order (exams, schedule, assignments) matches the tab order in setupTabLayout,
        // because tab position and pager index are used interchangeably. The adapter reports
        // created and selected pages back through onFragmentCreated and onFragmentSelected.
        if (mViewPager != null) {
            //noinspection unchecked
            SimpleFragmentsAdapter adapter = new SimpleFragmentsAdapter(fm,
                    new Class[] {
                            ExamsUpcomingFragment.class,
                            DayEventsListFragment.class,
                            App.getIsPad() == true ? DayAssignmentsListFragment.class : UpcomingAssignmentsFragment.class }, this);

            mViewPager.setAdapter(adapter);
        }

        if (mCalendarView != null) {
            mCalendarView.setDate(ModelUtils.getDateForTDay(mTDay));
        }

        // Phones have no calendar listener to follow the date, so a timer checks for a new day. It
        // runs once right away, and the finally block reschedules it even if onTimer throws.
        if (App.getIsPad() == false) {
            mHandler = new Handler();
            mTimer = new Runnable() {
                @Override
                public void run() {
                    try {
                        onTimer();
                    }
                    finally {
                        mHandler.postDelayed(mTimer, 10 * 1000);
                    }
                }
            };
            mTimer.run();
        }

        // The listener is kept in a field so that onDestroyView can unregister it.
        App.getSettings().addSettingsChangedListener(0, mSettingsListener = new SettingsStorage.SettingsChangedListener() {
            @Override
            public void onSettingsChanged(int paramId) {
                   // only these two settings affect the placeholder texts
                   if (paramId == SettingsStorage.ASS_UPCOMING_DAYS || paramId == SettingsStorage.ASS_OVERDUE_ENABLED) {
                       updatePlaceholderStrings();
                   }
            }
        });

        mUpdatePlchOnSelect = true;
        return view;
    }

    /**
     * Attaches the events list's placeholder listener and adapter observer: onCreateView for a list
     * it builds or finds restored, onFragmentCreated for a pager page.
     */
    void attachEventsListeners(DayEventsListFragment eventsFragment) {
        // Makes every change to the events adapter refresh the placeholder strings. If the adapter
        // does not exist yet, a one-shot listener waits for it.
        if (eventsFragment != null) {
            eventsFragment.addOnPlaceholderStateChangedListener(this);

            final RecyclerViewFragment rvFrag = eventsFragment;
            RecyclerViewFragment.OnAdapterCreatedListener listener = new RecyclerViewFragment.OnAdapterCreatedListener() {
                @Override
                public void onAdapterCreated(RecyclerViewAdapter adapter) {
                    // The listener unregisters itself before it adds the observer, so it registers
                    // at most one observer.
                    rvFrag.setOnAdapterCreatedListener(null);
                    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            updatePlaceholderStrings();
                        }
                    });
                }
            };
            // An adapter that already exists, for example on a restored fragment, would never
            // raise onAdapterCreated, so the listener is invoked directly.
            if (eventsFragment.getAdapter() != null) {
                listener.onAdapterCreated(eventsFragment.getAdapter());
            }
            else {
                eventsFragment.setOnAdapterCreatedListener(listener);
            }
        }
    }

    /**
     * Rebuilds the tabs from scratch on each call. Pads end up with no tabs, while phones get
     * three tabs tied to the pager and reopen the stored page.
     */
    @Override
    public void setupTabLayout(TabLayout layout) {
        if (layout == null) {
            return;
        }

        // The old listener is detached before the tabs are removed, so it gets no callbacks while
        // the tabs are rebuilt.
        layout.setOnTabSelectedListener(null);
        layout.removeAllTabs();

        if (App.getIsPad() == false) {
            layout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(tab.getPosition());
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            int curSel = 1;
            Activity mainActivity = getActivity();
            if (mainActivity != null) {
                SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
                curSel = prefs.getInt(CUR_TAB, 1);
            }

            layout.addTab(layout.newTab().setText(Global.getLocalizedString("Exams")));
            layout.addTab(layout.newTab().setText(Global.getLocalizedString("Schedule")));
            layout.addTab(layout.newTab().setText(Global.getLocalizedString("Assignments")));
            layout.setVisibility(View.VISIBLE);

            // Index 0 needs no explicit select because TabLayout selects the first tab that is
            // added.
            if (curSel > 0) {
                layout.getTabAt(curSel).select();
            }

            if (mViewPager != null) {
                mViewPager.setCurrentItem(curSel);

                // Added only once per view; onDestroyView clears the field so that a new view can
                // add a listener again.
                if (mPagerTabsListener == null) {
                    mViewPager.addOnPageChangeListener(mPagerTabsListener = new TabLayout.TabLayoutOnPageChangeListener(layout));
                }
            }
        }
    }

    /**
     * Undoes the registrations made in onCreateView and setupTabLayout before the superclass
     * destroys the view, so no callback reaches widgets that are gone.
     */
    @Override
    public void onDestroyView() {
        if (mDBChangeListener != null) {
            Database.getCurrent().removeEntitiesChangedListener(mDBChangeListener);
        }
        mDBChangeListener = null;

        if (mSettingsListener != null) {
            App.getSettings().removeSettingsChangedListener(mSettingsListener);
        }
        mSettingsListener = null;

        // Removing the callbacks stops the timer from reposting itself; otherwise onTimer would
        // keep running after the view is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimer);
            mHandler = null;
        }
        mTimer = null;

        // mPagerTabsListener is only set when mViewPager is non-null, so the pager can be used
        // here without a check.
        if (mPagerTabsListener != null) {
            mViewPager.removeOnPageChangeListener(mPagerTabsListener);
            mPagerTabsListener = null;
        }

        if (mCalendarView != null) {
            Database.getCurrent().removeDayInfoChangedListener(this);

            mCalendarView = null;
        }

        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragmentList = null;
        if (fm != null) {
            fragmentList = fm.getFragments();
        }
        // Each list child had this area added as its placeholder listener, either in onCreateView
        // or in attachEventsListeners.
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof RecyclerViewFragment) {
                    ((RecyclerViewFragment) fragment).removeOnPlaceholderStateChangedListener(this);
                }
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The selected day outlives recreation; onCreateView reads it back.
        outState.putInt(STATE_SELECTED_TDAY, mTDay);
    }

    /**
     * Called by onCreateView with index -1 and by the pager adapter with the page index. It tags
     * each list and installs its placeholder; the events placeholder starts without strings, which
     * updatePlaceholderStrings fills later.
     */
    @Override
    public void onFragmentCreated(Fragment fragment, int fragmentIndex) {
        if (fragment instanceof DayEventsListFragment) {
            ((DayEventsListFragment) fragment).setStringTag(TAG_DAYEVENTS_FRAG);
            ((DayEventsListFragment) fragment).setPlaceholder(new PlaceholderPresenter(null, null, null));
            ((DayEventsListFragment) fragment).setDisplayCountdown(true);
            // Only pager pages attach their listeners here; for an index of -1, onCreateView calls
            // attachEventsListeners itself.
            if (fragmentIndex >= 0) {
                attachEventsListeners((DayEventsListFragment) fragment);
            }
        }
        else if (fragment instanceof AssignmentsListFragment) {
            ((AssignmentsListFragment) fragment).setStringTag(TAG_ASSIGNMENTS_FRAG);
            ((AssignmentsListFragment) fragment).setPlaceholder(new PlaceholderPresenter(getContext(), R.drawable.placeholder_assignments,
                    Global.getLocalizedString("STNoAssignmentsTitle"),
                    Global.getLocalizedString("STNoAssignmentsPlaceholderDescription")));

            // Only day-based assignment lists, including the upcoming variant, defer completion;
            // on phones onFragmentSelected flushes these deferred completions.
            if (fragment instanceof DayAssignmentsListFragment) {
                ((AssignmentsListFragment) fragment).setDefferredCompletion(true);
            }
        }
    }

    /**
     * Runs when the pager selects a page. It stores the index, flushes deferred completions on
     * phones and passes the current tDay to the page, because a page created later may not yet
     * have seen the latest day.
     */
    @Override
    public void onFragmentSelected(Fragment fragment, int fragmentIndex) {
        // The selected page is stored as the tab setupTabLayout reopens.
        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt(CUR_TAB, fragmentIndex).commit();

        if (App.getIsPad() == false) {
            Global.flushDefferredCompletions(true);
        }

        if (fragment instanceof CurentDaySensitiveObject) {
            ((CurentDaySensitiveObject) fragment).onCurrentDayChanged(mTDay);
        }
    }

    /**
     * Any difference between mTDay and today's tDay, not only a date change at midnight, moves the
     * selection to today and updates the today icon.
     */
    void onTimer() {
        int curTDay = ModelUtils.getTDayForToday();
        if (curTDay != mTDay) {
            mTDay = curTDay;
            adjustUIAfterDayChange();
            updateTodayIconText();
        }
    }

    /**
     * Runs when this area becomes the visible one. Past events and completed upcoming assignments
     * are hidden before the UI is refreshed for mTDay.
     */
    @Override
    public void onFragmentSelected() {
        super.onFragmentSelected();

        DayEventsListFragment eventsFragment = getEventsFragment();
        if (eventsFragment != null) {
            eventsFragment.setHidePastEvents(true);
        }

        DayAssignmentsListFragment assignmentsFragment = getAssignmentsFragment();
        if (assignmentsFragment instanceof UpcomingAssignmentsFragment) {
            ((UpcomingAssignmentsFragment) assignmentsFragment).setHideCompletedAssignments(true);
        }

        adjustUIAfterDayChange();

        // Placeholder strings are refreshed only the first time the area is selected after
        // onCreateView; after that, adapter changes and settings changes refresh them.
        if (mUpdatePlchOnSelect == true) {
            mUpdatePlchOnSelect = false;

            updatePlaceholderStrings();
        }
    }

    /**
     * The calendar's year, month and day are passed unchanged to ModelUtils.getTDay.
     */
    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        mTDay = ModelUtils.getTDay(year, month, dayOfMonth);

        adjustUIAfterDayChange();
    }

    /**
     * Unlike a calendar tap, this also moves the calendar to the day, so the two stay in sync.
     */
    void selectTDay(int tDay) {
        mTDay = tDay;
        if (mCalendarView != null) {
            mCalendarView.setDate(ModelUtils.getDateForTDay(mTDay));
        }
        adjustUIAfterDayChange();
    }

    /**
     * Sends mTDay to the events and assignments lists and rewrites the day and month labels and
     * the action bar title. It needs an attached MainActivity, because it reads the locale and the
     * action bar from it.
     */
    void adjustUIAfterDayChange() {
        mIsToday = (ModelUtils.getTDayForToday() == mTDay);

        DayEventsListFragment eventsFragment = getEventsFragment();
        if (eventsFragment != null) {
            eventsFragment.onCurrentDayChanged(mTDay);
        }

        DayAssignmentsListFragment assignmentsFragment = getAssignmentsFragment();
        if (assignmentsFragment != null) {
            assignmentsFragment.onCurrentDayChanged(mTDay);
        }

        long dateForTDay = ModelUtils.getDateForTDay(mTDay);
        Date date = new Date(dateForTDay);
        Locale locale = getActivity().getResources().getConfiguration().locale;

        if (mDayLabel != null) {
            if (mDayOfMonthFormatter == null) {
                // The pattern "d" gives the day of month without padding, for example 5 rather
                // than 05.
                mDayOfMonthFormatter = new SimpleDateFormat("d", locale);
            }

            mDayLabel.setText(mDayOfMonthFormatter.format(date));
        }

        if (mMonthLabel != null) {
            if (mMonthFormatter == null) {
                // The pattern "LLLL" gives the full standalone month name, the form used when the
                // name appears alone.
                mMonthFormatter = new SimpleDateFormat("LLLL", locale);
            }

            mMonthLabel.setText(mMonthFormatter.format(date));
        }

        // Pads pass size flag 2 and phones 0 to ModelUtils.stringFromDate, which picks the title's
        // format.
        int sizeFlags = mIsPad ? 2 : 0;
        String str = ModelUtils.stringFromDate(dateForTDay, sizeFlags);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(str);

        updateScheduleLabelVis();
    }

    /**
     * Only runs while the events list is empty. Pads ask for strings about the selected day, while
     * phones pass -1. Element 0 is the title, element 1 the description, and element 2 forms a key
     * with the prefix placeholder_.
     */
    void updatePlaceholderStrings() {
        DayEventsListFragment eventsFragment = getEventsFragment();
        if (eventsFragment != null && eventsFragment.isEmpty() == true) {
            PlaceholderPresenter plchPresenter = eventsFragment.getPlaceholder();
            String[] strings = Global.getOverviewPlaceholderStrings(App.getIsPad() == true ? mTDay : -1);

            String plDescStringKey = "placeholder_" + strings[2];
            String plch = strings.length >= 1 ? strings[0] : null;
            String plchDesc = strings.length >= 2 ? strings[1] : null;

            plchPresenter.setStrings(plch, plchDesc, plDescStringKey);
        }
    }

    /**
     * Database day info changed, so the calendar redraws its day cells.
     */
    @Override
    public void onDayInfoChanged(Database db) {
        if (mCalendarView != null) {
            mCalendarView.invalidateCalendarViews();
        }
    }

    /**
     * Only pads get the overview menu. Its today item gets an icon that shows the current day of
     * month over the action bar colour.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (App.getIsPad() == true) {
            menuInflater.inflate(R.menu.actionbar_menu_overview, menu);

            MenuItem item = menu.findItem(R.id.action_today);

            mTodayDrawable = new IconWithTextDrawable(getContext().getResources().getDrawable(R.drawable.icon_today2),
                    new ColorDrawable(AndroidUtils.getThemeColor(R.attr.colorActionBar, getContext())),
                    AndroidUtils.getThemeColor(R.color.colorAccent, getContext()), getContext());

            updateTodayIconText();

            item.setIcon(mTodayDrawable);
        }
    }

    @Override
    public boolean onValidateMenuItem(MenuItem item) {
        // The today item is shown only on pads; every other item goes through the superclass.
        if (item.getItemId() == R.id.action_today && mIsPad) {
            item.setVisible(true);
            return true;
        }
        else {
            return super.onValidateMenuItem(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Each create action opens its editor prefilled with the selected day. Classes and
            // exams need at least one course, so without one an alert is shown instead.
            case R.id.action_today:
                selectTDay(ModelUtils.getTDayForToday());
                return true;
            case R.id.menu_create_assignment:
                AssignmentDetailsFragment.EditAssignment(getActivity(), AssignmentObject.createAssignment(null, mTDay));
                return true;
            case R.id.menu_create_class:
                if (Global.dbHasObjectOfType(Global.OBJECT_TYPE_COURSE) == true) {
                    OccurrenceDetailsFragment.EditOccurrence(getActivity(), OccurrenceObject.createOccurrence(null, true, mTDay));
                } else {
                    AlertUtils.showNoCoursesAlert((MainActivity) getActivity());
                }
                return true;
            case R.id.menu_create_exam:
                if (Global.dbHasObjectOfType(Global.OBJECT_TYPE_COURSE) == true) {
                    ExamDetailsFragment.EditExam(getActivity(), ExamObject.createExam(null, mTDay));
                } else {
                    AlertUtils.showNoCoursesAlert((MainActivity) getActivity());
                }
                return true;
            case R.id.menu_create_holiday:
                HolidayDetailsFragment.EditHoliday(getActivity(), HolidayObject.createHoliday(mTDay));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Events list: stores the new state and recomputes the schedule title. Assignments list: hides
     * its title while the placeholder is visible.
     */
    @Override
    public void onPlaceholderStateChanged(RecyclerViewFragment fragment, boolean isVisible) {
        if (fragment instanceof DayEventsListFragment) {
            mEventsPlchIsVisible = isVisible;
            updateScheduleLabelVis();
        }
        else if (fragment instanceof AssignmentsListFragment) {
            if (mAssignmentsListTitle != null) {
                mAssignmentsListTitle.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onMonthViewSelected(CalendarView view, CalendarView.AbstractMonthView monthView) {

    }

    /**
     * On today the schedule title is always hidden. On other days it is hidden only while the
     * events placeholder is visible, so an empty day shows only the placeholder.
     */
    void updateScheduleLabelVis() {
        if (mIsToday == true) {
            if (mEventsListTitle != null) {
                mEventsListTitle.setVisibility(View.GONE);
            }
        }
        else {
           if (mEventsListTitle != null) {
                mEventsListTitle.setVisibility(mEventsPlchIsVisible == true ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Uses the device's current day of month, not mTDay, so the icon shows today's number, for
     * example "17", whatever day is selected; onTimer refreshes it when the day changes.
     */
    void updateTodayIconText() {
        if (mTodayDrawable != null) {
            Integer curDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            mTodayDrawable.setText(curDay.toString());
        }
    }

    @Override
    public int getFABMenuId() {
        return R.menu.fab_menu_overview;
    }

    @Override
    public int getLayoutID() {
        return R.layout.area_overview;
    }
}
