/*
 * Shows a month calendar above a two-page pager with the selected day's classes (page 0) and
 * assignments (page 1), and keeps all three on one selected day held as an integer tday in mDay. A
 * day selected on the calendar, through the today item, or restored from saved state goes through
 * setDay, which pushes it to whichever page fragments exist. Pages created later pick the day up
 * in onFragmentCreated. The area listens for database day-info changes from onCreateView until
 * onDestroyView so the calendar redraws. The menu and FAB create classes, exams, holidays and
 * assignments prefilled with the selected day.
 */
package com.pelvelio.istudiezpro.areas;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.adapters.GenericListAdapter;
import com.pelvelio.istudiezpro.adapters.SimpleFragmentsAdapter;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.AssignmentDetailsFragment;
import com.pelvelio.istudiezpro.fragments.DayAssignmentsListFragment;
import com.pelvelio.istudiezpro.fragments.DayEventsListFragment;
import com.pelvelio.istudiezpro.fragments.ExamDetailsFragment;
import com.pelvelio.istudiezpro.fragments.HolidayDetailsFragment;
import com.pelvelio.istudiezpro.fragments.MenuItemValidator;
import com.pelvelio.istudiezpro.fragments.OccurrenceDetailsFragment;
import com.pelvelio.istudiezpro.fragments.RecyclerViewFragment;
import com.pelvelio.istudiezpro.fragments.TaggableObject;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.HolidayObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.overrides.CalendarView;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.CalendarDrawDelegate;
import com.pelvelio.istudiezpro.utils.FormatUtils;
import com.pelvelio.istudiezpro.widgets.IconWithTextDrawable;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.util.Calendar;
import java.util.List;

/**
 * Acts as the calendar's change listener, the pager adapter's fragment listener, the list item
 * view delegate and a database day-info listener, so several external callbacks all land on this
 * one object.
 */
public class CalendarArea extends BaseAreaFragment
                               implements CalendarView.OnDateChangeListener,
                                          DatePickerDialog.OnDateSetListener,
                                          GenericListAdapter.GenericListDelegate,
                                          SimpleFragmentsAdapter.FragmentAdapterListener,
                                          Database.DayInfoChangedListener {

    /**
     * Page 0 fragment. It stays null until the adapter creates it or it is recovered from saved
     * state, so setDay and the other users check for null first.
     */
    private DayEventsListFragment mDayEvents;
    private DayAssignmentsListFragment mDayAssignments;
    private ViewPager mViewPager;

    private CalendarDrawDelegate mCalendarDrawer;
    private CalendarView mCalendarView;

    private LayoutInflater mInflater;
    private IconWithTextDrawable mTodayDrawable;

    /**
     * Selected day in the model's tday form, converted to and from dates only through ModelUtils,
     * and saved under STATE_SELECTED_DAY.
     */
    private int mDay;
    static final String STATE_SELECTED_DAY = "cal_area_selected_day";

    @Override
    public CharSequence getTitle(){
        // Uses the selected day's month. onMonthViewSelected later overwrites the action bar title
        // with the month being scrolled to.
        return FormatUtils.formatMonthYear(ModelUtils.getCalendarForTDay(mDay).getTime());
    }

    @Override
    public Integer getFABOffset(Context context){
        return (int)context.getResources().getDimension(R.dimen.fab_margin_phone_default);
    }

    @Override
    public int getFABMenuId(){
        // Reads mViewPager without a null check, so it relies on onCreateView having run. Only the
        // events page has its own FAB menu; onFABClick handles page 1 directly.
        if(mViewPager.getCurrentItem() == 0){
            return R.menu.fab_menu_cal_events;
        }else{
            return super.getFABMenuId();
        }
    }

    @Override
    public int getLayoutID(){
        return R.layout.area_calendar;
    }

    @Override
    public MenuItemValidator getNextValidator(MenuItemValidator validator){
        // Ends the validator chain after this area. Any other validator, such as the page fragment
        // from getFirstMenuValidator, is followed by this area, giving the order page, then area,
        // then stop.
        return validator == this ? null : this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy(){
        // Removes the TabLayout page listener added in onCreateView. The references are then
        // dropped, and setDay and createListItemView tolerate the resulting nulls.
        if(mViewPager != null){
            mViewPager.clearOnPageChangeListeners();
        }
        mViewPager = null;
        mInflater = null;
        mDayEvents = null;
        mDayAssignments = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Create the view
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;

        // Restore previous state.
        FragmentManager fm = getChildFragmentManager();

        // On recreation the child FragmentManager already holds the page fragments. Their
        // references are recovered here by pager index, so setDay can reach them before or without
        // onFragmentCreated.
        if(savedInstanceState != null) {
            mDay = savedInstanceState.getInt(STATE_SELECTED_DAY);

            // Attach an existing fragment if not done yet.
            List<Fragment> fragments = fm.getFragments();
            for( Fragment frag: fragments){
                // Skips fragments that are not TaggableObject, and ignores any index other than 0
                // or 1.
                if(!(frag instanceof TaggableObject))
                    continue;
                switch(((TaggableObject)frag).getPagerIndex()){
                    case 0:
                        mDayEvents = (DayEventsListFragment)frag;
                        break;
                    case 1:
                        mDayAssignments = (DayAssignmentsListFragment)frag;
                        break;
                }
            }
        }else{
            // A fresh start selects today.
            mDay = ModelUtils.getTDayForToday();
        }

        // Find the calendar view
       mCalendarView = (CalendarView)rootView.findViewById(R.id.calendar_area_calendarview);

        // Init calendar
        mCalendarDrawer = new CalendarDrawDelegate();
        mCalendarView.setDate(ModelUtils.getDateForTDay(mDay));
        mCalendarView.setDrawDelegate(mCalendarDrawer);
        mCalendarView.setOnDateChangeListener(this);

        // Set up the viewpager
        mViewPager = (ViewPager)rootView.findViewById(R.id.calendar_viewpager);

        // The order of this class array fixes the pager indices: 0 is events and 1 is assignments.
        // The switches in onCreateView and onFragmentCreated, plus getFABMenuId and onFABClick,
        // depend on it, so reordering means changing all of them.
        SimpleFragmentsAdapter fa = new SimpleFragmentsAdapter(getChildFragmentManager(),
                                                               new Class[]{DayEventsListFragment.class,
                                                                           DayAssignmentsListFragment.class},
                                                               this);
        mViewPager.setAdapter(fa);
        TabLayout tabs = (TabLayout)rootView.findViewById(R.id.day_tabs);

        // The tab bar is optional in the layout. Tabs are added in page order, so a tab's position
        // equals its page index. The page listener moves the indicator on swipe, and the tab
        // listener moves the pager on tap.
        if(tabs != null){
            TabLayout.Tab tab;

            tab = tabs.newTab();
            tab.setText(Global.getLocalizedString("Schedule"));
            tabs.addTab(tab);

            tab = tabs.newTab();
            tab.setText(Global.getLocalizedString("Assignments"));
            tabs.addTab(tab);

            mViewPager.addOnPageChangeListener(
                    new TabLayout.TabLayoutOnPageChangeListener(tabs));

            tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // mViewPager is nulled in onDestroy, so a late tab callback must not touch it.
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
        }
        
        // Paired with the removal in onDestroyView, so registration follows the view's lifetime.
        Database.getCurrent().addDayInfoChangedListener(this); 

        return rootView;
    }

    @Override
    public void onDestroyView(){
        Database.getCurrent().removeDayInfoChangedListener(this);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save members
        outState.putInt(STATE_SELECTED_DAY, mDay);
    }

    // Returns the current page, which is actually a RecyclerViewFragment
    protected Fragment getCurrentFragment(){
        // The cast relies on the SimpleFragmentsAdapter installed in onCreateView.
        SimpleFragmentsAdapter fa = (SimpleFragmentsAdapter)mViewPager.getAdapter();
        return fa.getCurrentFragment();
    }

    // GenericListDelegate implementation
    @Override
    public View createListItemView(Object obj, ViewGroup parent, int viewType, Object dataObject){
        // Every item uses the day-event layout whatever viewType is. It returns null once
        // onDestroy has cleared mInflater.
        if(mInflater != null){
            return mInflater.inflate(R.layout.listitem_dayevent,parent,false);
        }else{
            return null;
        }
    }

    @Override
    public void adjustListItemView(Object obj, View itemView, int viewType, Object dataObject){}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.actionbar_menu_calendar, menu);

        // Create a drawable for the today button
        MenuItem todayItem = menu.findItem(R.id.action_today);
        // The today icon shows the device's current day of month in accent color on the action bar
        // color; on the 7th the text is "7". The number is taken when the menu is built, so it
        // only changes when the menu is inflated again.
        Drawable d = getContext().getResources().getDrawable(R.drawable.icon_today2);
        mTodayDrawable = new IconWithTextDrawable(d,
                                                  new ColorDrawable(AndroidUtils.getThemeColor(R.attr.colorActionBar, getContext())),
                AndroidUtils.getThemeColor(R.color.colorAccent, getContext()),
                                                  getContext());
        Integer d_of_month = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        mTodayDrawable.setText(d_of_month.toString());
        todayItem.setIcon(mTodayDrawable);
    }

    @Override
    public MenuItemValidator getFirstMenuValidator(){
        // Validation starts at the current page, cast to RecyclerViewFragment. While no page is
        // current, it starts at this area instead.
        RecyclerViewFragment fragment = (RecyclerViewFragment)getCurrentFragment();
        return fragment != null ? fragment : this;
    }

    @Override
    public boolean onValidateMenuItem(MenuItem item){
        // The today item is always visible in this area; every other item is decided by the base
        // class.
        if(item.getItemId() == R.id.action_today){
            item.setVisible(true);
            return true;
        }
        return super.onValidateMenuItem(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch(itemId){
            case R.id.action_today:
                // Goes through selectTDay rather than setDay so the calendar view also jumps to
                // today.
                selectTDay( ModelUtils.getTDayForToday() );
                return true;
            case R.id.menu_create_class:
                // A class or exam is only created when a course exists; otherwise the
                // no-courses alert is shown. Holidays have no such check.
                if(Global.dbHasObjectOfType(Global.OBJECT_TYPE_COURSE)){
                    // The new class starts on the selected day; the other arguments are passed as
                    // they stand.
                    OccurrenceObject newOccur = OccurrenceObject.createOccurrence(null,
                                                                                  true,
                                                                                  mDay);
                    OccurrenceDetailsFragment.EditOccurrence(getActivity(), newOccur);
                }else{
                    AlertUtils.showNoCoursesAlert((MainActivity)getActivity());
                }
                return true;
            case R.id.menu_create_exam:
                if(Global.dbHasObjectOfType(Global.OBJECT_TYPE_COURSE)){
                    ExamObject newExam = ExamObject.createExam(null, mDay);
                    ExamDetailsFragment.EditExam(getActivity(), newExam);
                }else{
                    AlertUtils.showNoCoursesAlert((MainActivity)getActivity());
                }
                return true;
            case R.id.menu_create_holiday:
                // The holiday is placed on the selected day and needs no course.
                HolidayObject newHoliday = HolidayObject.createHoliday(mDay);
                HolidayDetailsFragment.EditHoliday(getActivity(), newHoliday);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Used for day changes that do not come from the calendar itself. It moves the calendar first
     * and then updates the pages. onSelectedDayChange skips the first step because the calendar
     * already shows the date.
     */
    void selectTDay(int tday){
        if(mCalendarView != null){
            mCalendarView.setDate(ModelUtils.getDateForTDay(tday));
        }
        setDay(tday);
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth){
        // Year, month and day are turned into a tday by ModelUtils.getTDay, using whatever month
        // convention that method shares with CalendarView.
        setDay(ModelUtils.getTDay(year, month, dayOfMonth));
    }

    @Override
    public void onMonthViewSelected(CalendarView view, CalendarView.AbstractMonthView monthView) {
        // While scrolling, the title follows the visible month through its first day. getTitle
        // still reports the selected day's month.
        if (monthView != null) {
            updateTitle(monthView.getFirstDayOfMonth());
        }
    }

    void updateTitle(Calendar calendar) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().
                setTitle(FormatUtils.formatMonthYear(calendar.getTime()));
    }

    public void onDateSet(DatePicker view, int year, int month, int day){
    }

    /**
     * Besides onCreateView, this is the only place mDay changes. A page that does not exist yet
     * gets the value later from onFragmentCreated.
     */
    private void setDay(int day){
        mDay = day;
        if(mDayEvents != null)
            mDayEvents.setTDay(mDay);
        if(mDayAssignments != null)
            mDayAssignments.setTDay(mDay);
    }

    // SimpleFragmentsAdapter.FragmentAdapterListener implementation
    @Override
    public void onFragmentCreated(Fragment fragment, int pagerIndex){
        // Each new page is set to the current day and given its empty-list placeholder text.
        // Headers are turned off on the events page only.
        switch(pagerIndex){
            case 0:
                mDayEvents = (DayEventsListFragment)fragment;
                mDayEvents.setHeadersDisabled();
                mDayEvents.setTDay(mDay);
                mDayEvents.setPlaceholder(new PlaceholderPresenter(null,
                                                                   Global.getLocalizedString("No classes"),
                                                                   null
                                                                   ));
                break;
            case 1:
                mDayAssignments = (DayAssignmentsListFragment)fragment;
                mDayAssignments.setTDay(mDay);
                mDayAssignments.setPlaceholder(new PlaceholderPresenter(null,
                                                                        Global.getLocalizedString("No assignments"),
                                                                        null
                                                                        ));
                break;
        }
    }

    @Override
    public void onFragmentSelected(Fragment fragment,int pagerIndex){
        // The first menu validator is the current page, so the menu must be rebuilt whenever the
        // page changes.
        getActivity().invalidateOptionsMenu();
    }

    // Database.DayInfoChangedListener implementation
    public void onDayInfoChanged(Database db){
        // Only the calendar cells are redrawn here; the page lists are not touched.
        if(mCalendarView != null){
            mCalendarView.invalidateCalendarViews();
        }
    }

    @Override
    public void onFABClick(View anchor){
        // Like getFABMenuId, this reads mViewPager without a null check.
        int item = mViewPager.getCurrentItem();

        // Page 0 does nothing here because it has its own FAB menu id. Page 1 creates an
        // assignment on the selected day.
        if(item == 1){
            AssignmentObject newObj = AssignmentObject.createAssignment(null, mDay);
            AssignmentDetailsFragment.EditAssignment(getActivity(), newObj);
        }
    }
}
