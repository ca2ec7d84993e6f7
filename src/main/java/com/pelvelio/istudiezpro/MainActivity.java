/*
 * Hosts the app's main screen: a navigation drawer, a toolbar, optional tabs and a floating action
 * button around a ViewPager whose pages are area fragments, one for each visible drawer item that
 * maps to an area. Drawer taps, swipes and selectArea all end in onFragmentSelected, which makes
 * the page current and fits the tabs, action bar, FAB and checked drawer item to it. Sync status
 * callbacks refresh the drawer's sync header and spin a sync indicator until a stop is asked for
 * at the end of a turn. Static helpers turn an item, notification or string representation into an
 * editor screen on the top activity. If this activity first has to be launched, the representation
 * waits in sItemRep and onStart opens it.
 */
package com.pelvelio.istudiezpro;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Property;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelio.istudiezpro.activities.AnimatedActivity;
import com.pelvelio.istudiezpro.activities.FrontActivity;
import com.pelvelio.istudiezpro.adapters.SimpleFragmentsAdapter;
import com.pelvelio.istudiezpro.areas.AssignmentsArea;
import com.pelvelio.istudiezpro.areas.BaseAreaFragment;
import com.pelvelio.istudiezpro.areas.CalendarArea;
import com.pelvelio.istudiezpro.areas.HolidaysArea;
import com.pelvelio.istudiezpro.areas.InstructorsArea;
import com.pelvelio.istudiezpro.areas.OverviewArea;
import com.pelvelio.istudiezpro.areas.PlannerArea;
import com.pelvelio.istudiezpro.areas.WeekArea;
import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.AssignmentDetailsFragment;
import com.pelvelio.istudiezpro.fragments.CourseDetailsFragment;
import com.pelvelio.istudiezpro.fragments.DBObjectUIPresenter;
import com.pelvelio.istudiezpro.fragments.EventDetailsFragment;
import com.pelvelio.istudiezpro.fragments.ExamDetailsFragment;
import com.pelvelio.istudiezpro.fragments.InfoFragment;
import com.pelvelio.istudiezpro.fragments.OccurrenceDetailsFragment;
import com.pelvelio.istudiezpro.fragments.SyncOptionsFragment;
import com.pelvelio.istudiezpro.model.AssignmentObject;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.settings.SettingsActivity;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.DBObjectRepsHolder;
import com.pelvelio.istudiezpro.utils.FABProvider;
import com.pelvelio.istudiezpro.utils.ISingleEventClickHandler;
import com.pelvelio.istudiezpro.utils.ITabsProvider;
import com.pelvelio.istudiezpro.utils.IToolbarProvider;
import com.pelvelio.istudiezpro.utils.InAppPurchaseUtils;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.utils.PagedViewObject;
import com.pelvelio.istudiezpro.utils.SyncUtils;
import com.pelvelio.istudiezpro.widgets.FABHelper;
import com.pelvelio.istudiezpro.widgets.IconWithTextDrawable;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Serves as its own listener for drawer selection, pager adapter, FAB helper and native events,
 * and hands its toolbar, tabs and FAB to the area fragments through the provider interfaces.
 */
public class MainActivity extends AnimatedActivity implements NavigationView.OnNavigationItemSelectedListener, SimpleFragmentsAdapter.FragmentAdapterListener, IToolbarProvider,
	ITabsProvider, ISingleEventClickHandler, FABHelper.FABHelperDelegate, FABProvider, NativeEventCallback
	{

	/**
	 * Code registered with Global.dbDidErasedAddListener in onCreate and matched again in
	 * onNativeEventFired.
	 */
	static final int EVENT_DB_ERASED = 124;
	/**
	 * Static, so the static processing helpers and onStart share it: it turns proxies into string
	 * representations and back, and onStart calls its cleanup every time.
	 */
	static DBObjectRepsHolder sRequestedObjects = new DBObjectRepsHolder();

	@Override
	public Toolbar getObjectToolbar()
		{return mToolbar;}

	@Override
	public FloatingActionButton provideFAB()
		{return mFAB;}

	/**
	 * Bundle key for the pager's page index, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String STATE_SELECTED_AREA = "selected_navigation_drawer_area";
    /**
     * Default-preferences flag, set on the first drawer open or on any drawer close; while it is
     * false, a fresh launch opens the drawer by itself.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Set as the sample-data alert is shown, so the alert appears at most once; cleared again when
     * the database is erased.
     */
    private static final String PREF_SAMPLE_ALERT_SHOWN = "sample_alert_shown";

	private ActionBarDrawerToggle mDrawerToggle;

    private boolean mUserLearnedDrawer = false;
	/**
	 * Non-null only while the sync indicator spins; onSync uses this to avoid starting another
	 * sync during the animation.
	 */
	ObjectAnimator   mSyncAnimation;
	/**
	 * Current animation value, from 0 to 1 for one full turn.
	 */
	float            mSyncAnimationProgress;
	/**
	 * One entry per page, in drawer menu order; an entry's index equals its pager page index
	 * because the adapter gets the class array built in the same loop.
	 */
	ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();
	/**
	 * Set only by onFragmentSelected, so it is null until the first page is selected; menu and
	 * back handling check for that.
	 */
	BaseAreaFragment mCurrentFragment;
    DrawerLayout     mDrawerLayout;
	ViewPager        mPager;
	TabLayout        mTabs;
	/**
	 * Stays null, like the sync image and label, until the navigation view's first layout pass
	 * looks them up.
	 */
	View             mSyncArea;
	ImageView        mSyncImage;
	TextView         mSyncLabel;
	NavigationView	 mNavigationView;
	Toolbar          mToolbar;
	/**
	 * Overview icon with the day of month drawn on it; the text is refreshed each time the drawer
	 * starts to open.
	 */
	IconWithTextDrawable mOverviewDrawable;
    Drawable   mSyncNavDrawable;
	FABHelper        mFABHelper;
	FloatingActionButton mFAB;
	SyncUtils.SyncStatChangedCallback mSyncCB;
	boolean          mIsPad;

	public static final String INTENT_FLAG_BACKUP_LOADED = "backup_loaded";
	public static final int ACTIVITY_RESULT_CREATED_COURSE = 1000;
	public static final int ACTIVITY_RESULT_EDITED_COURSE  = 1001;
	public static final int ACTIVITY_RESULT_EVENT_EDIT_COMPLETED = 1002;
	public static final int ACTIVITY_RESULT_SUBSCRIPTION_BOUGHT = 1010;

	static final String   EXTRA_KEY_NTF_TYPE     = "ntf_type";
	static final String   EXTRA_KEY_NTF_ITEM_UID = "ntf_item_uid";

	@Override
    protected void onCreate(Bundle savedInstanceState)
        {
        // The theme is applied before super.onCreate so that every view inflated afterwards uses
        // it.
        App.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

		// If the bridge failed to start, only an alert is shown and its OK button finishes the
		// activity; the early return leaves most fields null, which is why onDestroy and
		// onSaveInstanceState check for null.
		if (Bridge.initFailed())
			{
			AlertUtils.showAlertSafe(new AlertDialog.Builder(this).setTitle(Global.getLocalizedString("STCannotLaunchErrorMsg")).setPositiveButton(Global.getLocalizedString("OK"), new DialogInterface.OnClickListener()
				{
                @Override
                public void onClick(DialogInterface dialog, int which)
                    {
					finish();
                    }
                }));
            return;
            }

		setContentView(R.layout.activity_main);
		FragmentManager fgrManager = getSupportFragmentManager();


		mIsPad = App.getIsPad();

        mDrawerLayout = (DrawerLayout)findViewById(R.id.root_layout);

		// Cleared here so adjustSyncUI and the animation code see no sync views until the header
		// is ready.
		mSyncArea = null;

		mNavigationView = (NavigationView)findViewById(R.id.navigation_view);

		// The header's child views are looked up after the first global layout; the listener
		// removes itself first so this runs only once.
		mNavigationView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener()
				{
				@Override
				public void onGlobalLayout()
					{
					mNavigationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					View view = mNavigationView.getHeaderView(0);
					mSyncArea = view.findViewById(R.id.area_sync);
					mSyncArea.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(View view)
							{
							onSync();
							}
						});

					mSyncImage = (ImageView)mNavigationView.findViewById(R.id.image_sync_progress);
					mSyncLabel = (TextView)mNavigationView.findViewById(R.id.label_sync_stat);

					MenuItem mnuItem = mNavigationView.getMenu().findItem(R.id.navdrawer_item_overview);
					// Wraps the original overview icon and draws text on it in the theme's
					// secondary text color; on the 7th of the month the icon shows "7".
					mOverviewDrawable = new IconWithTextDrawable(mnuItem.getIcon(), mNavigationView.getBackground(), AndroidUtils.getThemeColor(android.R.attr.textColorSecondary, MainActivity.this), mNavigationView.getContext());
					Integer nowDD = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					mOverviewDrawable.setText(nowDD.toString());
					mnuItem.setIcon(mOverviewDrawable);

					// Runs now that the sync views exist; the earlier call in onCreate returned at
					// once because mSyncLabel was still null.
					adjustSyncUI();
					}
				});

		Menu mnu = mNavigationView.getMenu();
		if (mnu != null)
			{
			// Menu titles come from Global's localized strings; the overview item uses a different
			// key on pads than on phones.
			mnu.findItem(R.id.navdrawer_item_overview).setTitle(Global.getLocalizedString(App.getIsPad() ? "STOverview" : "Today"));
			mnu.findItem(R.id.navdrawer_item_weekview).setTitle(Global.getLocalizedString("Week View"));
			mnu.findItem(R.id.navdrawer_item_calendar).setTitle(Global.getLocalizedString("Calendar"));
			mnu.findItem(R.id.navdrawer_item_assignments).setTitle(Global.getLocalizedString("Assignments"));
			mnu.findItem(R.id.navdrawer_item_planner).setTitle(Global.getLocalizedString("Planner"));
			mnu.findItem(R.id.navdrawer_item_holidays).setTitle(Global.getLocalizedString("Holidays"));
        	mnu.findItem(R.id.navdrawer_item_instructors).setTitle(Global.getLocalizedString("InstructorsFull"));
			mnu.findItem(R.id.navdrawer_item_settings).setTitle(Global.getLocalizedString("Settings"));
			mnu.findItem(R.id.navdrawer_item_support).setTitle(Global.getLocalizedString("Technical Support"));
			}

		mToolbar = (Toolbar)findViewById(R.id.main_toolbar);
		mFAB     = (FloatingActionButton)findViewById(R.id.main_fab);
		// The helper is given this activity as delegate, so its menu id comes from the current
		// fragment and child button taps come back as options items.
		mFABHelper = new FABHelper(mFAB, (FrameLayout)findViewById(R.id.fab_menu_container), this);

		AndroidUtils.tintDrawableIfPossible(mFAB.getDrawable(), R.attr.fabIconTintColor, this);

		mTabs = (TabLayout)findViewById(R.id.main_tabs);
		// The layout may have no tab strip; when it does, picking a tab moves the inner pager of
		// the current area, but only if that area is a PagedViewObject with a pager.
		if (mTabs != null)
			{
			mTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
				{
				@Override
				public void onTabSelected(TabLayout.Tab tab)
					{
					if (mCurrentFragment instanceof PagedViewObject)
						{
						ViewPager pager = ((PagedViewObject) mCurrentFragment).getViewPager();
						if (pager != null)
							pager.setCurrentItem(tab.getPosition());
                        }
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

		// Builds mNavItems and the adapter's class list together: hidden items are skipped,
		// settings and support are actions rather than pages, and an unknown id throws. With
		// holidays hidden, for example, planner is page 4 and instructors page 5.
		ArrayList<Class> createdFragmentClasses = new ArrayList<Class>();
		Menu mnuNav = mNavigationView.getMenu();
		for (int i = 0; i < mnuNav.size(); i++)
			{
			MenuItem item = mnuNav.getItem(i);
			if (!item.isVisible())
				continue;

			int itemId = item.getItemId();
			Class fragmentClass;
			switch (itemId)
				{
				case R.id.navdrawer_item_overview:    fragmentClass = OverviewArea.class;  break;
				case R.id.navdrawer_item_weekview:    fragmentClass = WeekArea.class;  break;
				case R.id.navdrawer_item_calendar:    fragmentClass = CalendarArea.class;  break;
				case R.id.navdrawer_item_assignments: fragmentClass = AssignmentsArea.class; break;
	        	case R.id.navdrawer_item_planner:     fragmentClass = PlannerArea.class;     break;
				case R.id.navdrawer_item_holidays:    fragmentClass = HolidaysArea.class;    break;
				case R.id.navdrawer_item_instructors: fragmentClass = InstructorsArea.class; break;
				case R.id.navdrawer_item_settings:
				case R.id.navdrawer_item_support: continue;
				default: throw new InvalidParameterException("Unknown navigation item: " + item.toString());
				}

			mNavItems.add(new NavItem(itemId, fragmentClass));
			createdFragmentClasses.add(fragmentClass);
            }

		// setupActionBar needs the toolbar installed as the support action bar and the drawer and
		// navigation views already found.
		setSupportActionBar(mToolbar);
		setupActionBar(savedInstanceState);

		mPager = (ViewPager)findViewById(R.id.main_viewpager);

		Class[] classArray = createdFragmentClasses.toArray(new Class[createdFragmentClasses.size()]);
		// The adapter builds pages from the class array and reports selections back through
		// onFragmentSelected.
		mPager.setAdapter(new SimpleFragmentsAdapter(fgrManager, classArray, this));
		// Only scrolling is handled: it slides and fades the FAB between the positions the two
		// areas in view ask for.
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				onAreaScrolled(position, positionOffset);
				}

			@Override
			public void onPageSelected(int position)
				{
				}

			@Override
			public void onPageScrollStateChanged(int state)
				{
				}
			});

		// Page 0 unless a saved index exists; mNavItems must hold at least one area for the lookup
		// below.
		int currentArea = 0;
		if (savedInstanceState != null)
			currentArea = savedInstanceState.getInt(STATE_SELECTED_AREA);

		NavItem navItem = mNavItems.get(currentArea);
		mNavigationView.setCheckedItem(navItem.itemId);

		// The callback is kept in mSyncCB so onDestroy can unregister it.
		SyncUtils.addListener(mSyncCB = new SyncUtils.SyncStatChangedCallback()
			{
			@Override
			public void onSyncStarted()
				{
				startSyncAnimation();
				}

			@Override
            public void onSyncFinished()
                {
                stopSyncAnimation();
                }

			@Override
			public void onSyncStatusChanged(int newStatus)
				{
				adjustSyncUI();
				}
			});

		adjustSyncUI();

		// Asked only on a fresh start with an empty database. The flag is stored before the alert
		// is shown, so dismissing it or choosing Use Blank also stops it from coming back.
		if (savedInstanceState == null && !Global.dbHasData())
			{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			if (!sp.getBoolean(PREF_SAMPLE_ALERT_SHOWN, false))
				{
				sp.edit().putBoolean(PREF_SAMPLE_ALERT_SHOWN, true).apply();

				AlertUtils.showAlertSafe(new AlertDialog.Builder(this)
					.setTitle(Global.getLocalizedString("STSampleContentAlertTitle"))
					.setMessage(Global.getLocalizedString("STSampleContentAlertText"))
					.setPositiveButton(Global.getLocalizedString("Load"), new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{
							Global.dbLoadSampleData();
							}
						})
					.setNegativeButton(Global.getLocalizedString("Use Blank"), null));
                }

            }

		// Paired with dbDidErasedRemoveListener in onDestroy; the event resets the sample alert
		// flag.
		Global.dbDidErasedAddListener(this, EVENT_DB_ERASED);
        }

	/**
	 * Connects drawer selection and the drawer toggle, opens the drawer on the first launch, and
	 * prepares the tinted drawable that stands in for the toolbar icon while a sync runs.
	 */
	void setupActionBar(Bundle savedInstanceState)
        {
        ActionBar actionBar = getSupportActionBar();

        mNavigationView.setNavigationItemSelectedListener(this);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
			{
			// True until the first slide after a close, so the overview date is refreshed once per
			// opening instead of on every slide step.
			boolean wasClosed = true;
			@Override
			public void onDrawerClosed(View drawerView)
				{
				super.onDrawerClosed(drawerView);
				wasClosed = true;

				// Closing the drawer also counts as having learned it, even if it was opened by
				// code.
				sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

			@Override
			public void onDrawerOpened(View drawerView)
				{
				super.onDrawerOpened(drawerView);

				if (!mUserLearnedDrawer)
					{
					// The user just now saw the drawer open for the first time
					mUserLearnedDrawer = true;
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
					}

				mFABHelper.tryHideIfOpened(true);
				}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
				{
				// Passing 0 instead of slideOffset keeps the toggle's icon in its closed state
				// rather than animating it with the slide.
				super.onDrawerSlide(drawerView, 0);

				if (wasClosed)
					{
					wasClosed = false;
					Calendar now = Calendar.getInstance();
					if (now != null)
						{
						Integer nowDD = now.get(Calendar.DAY_OF_MONTH);
						mOverviewDrawable.setText(nowDD.toString());
						}
					}
                }
			};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Only when the user has never opened or closed the drawer, and not when the activity is
        // being recreated.
        if (!mUserLearnedDrawer && savedInstanceState == null)
            mDrawerLayout.openDrawer(mNavigationView);

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable()
			{
			@Override
			public void run()
				{
				// Posted so the toggle syncs after the drawer has restored its open or closed
				// state.
				mDrawerToggle.syncState();
				}
			});

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The level of this drawable is driven by setSyncAnimationProgress, and it replaces the
        // navigation icon while the indicator spins.
        mSyncNavDrawable = getResources().getDrawable(R.drawable.sync_nav_rotated);
        AndroidUtils.tintDrawableIfPossible(mSyncNavDrawable, R.color.colorAccent, this);
        }

	@Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);
        // mPager is null when bridge start-up failed, so nothing is saved then.
        if (mPager != null)
            outState.putInt(STATE_SELECTED_AREA, mPager.getCurrentItem());
        }

	@Override
	protected void onStart()
		{
		super.onStart();

		// sItemRep is set when processOwnItemWithRep had to launch this activity; it is cleared
		// before the item opens, so a later onStart does not open it a second time.
		if (sItemRep != null)
			{
			ObjectProxy proxyToOpen = sRequestedObjects.restoreObjectFromRep(sItemRep);
			sItemRep = null;
			openUIForItem(this, proxyToOpen);
			}

		sRequestedObjects.cleanup();
		}

	@Override
	protected void onResume()
		{
		super.onResume();

		InAppPurchaseUtils.onMainActivityResume(this);
		}

	@Override
    protected void onDestroy()
        {
		// Listeners are removed before views are released so that no callback reaches views that
		// are being torn down.
		InAppPurchaseUtils.onMainActivityDestroy(this);

		Global.dbDidErasedRemoveListener(this);

        if (mSyncCB != null)
	        {
			SyncUtils.removeListener(mSyncCB);
			mSyncCB = null;
	        }

		// When the navigation view was never found, null is passed on.
		AndroidUtils.finalizeViewBackground(mNavigationView != null ? mNavigationView.getHeaderView(0) : null);
		AndroidUtils.finalizeMenu(mNavigationView != null ? mNavigationView.getMenu() : null);
		AndroidUtils.finalizeImageView(mFAB);
		mFAB = null;

		// Cancelling stops the animator's property setter from touching mSyncImage and the nav
		// drawable after they are released.
		if (mSyncAnimation != null)
			mSyncAnimation.cancel();
		mSyncAnimation = null;
        if (mSyncImage != null)
	        mSyncImage.clearAnimation();
		AndroidUtils.finalizeImageView(mSyncImage);
		mSyncImage = null;
        super.onDestroy();
        }

	@Override
	public void onFragmentCreated(Fragment fragment, int position)
		{
		}

	@Override
	public void onFragmentSelected(Fragment fragment, int position)
		{
		// The cast holds because every adapter page class comes from the area switch in onCreate.
		onFragmentSelected((BaseAreaFragment)fragment);
		}

	public void onAreaAttached(BaseAreaFragment areaFragment)
		{
		}

	public void onAreaDestroyed(BaseAreaFragment areaFragment)
		{
		}

	/**
	 * Closes the drawer, then either starts an action or turns to the matching page. Returning
	 * false for settings and support tells NavigationView not to mark those items as selected.
	 */
	public boolean onNavigationItemSelected(int itemId)
		{
        // Handle navigation view item clicks here.
        mDrawerLayout.closeDrawer(mNavigationView);

		if (itemId == R.id.navdrawer_item_settings)
			{
			startActivity(new Intent(this, SettingsActivity.class));
			return false;
            }

		if (itemId == R.id.navdrawer_item_support)
            {
			InfoFragment.showInfo(this);
            return false;
            }

        boolean proceed = false;
        int index = 0;

		for (NavItem nitem : mNavItems)
            {
			if (nitem.itemId == itemId)
                {
                proceed = true;
                break;
                }
            index++;
            }

		if (proceed)
            {
            // Moving the pager ends in onFragmentSelected through the adapter; the options menu is
            // rebuilt so it shows the new area's items.
            mPager.setCurrentItem(index, true);
			invalidateOptionsMenu();
            }

        return true;
		}

	/**
	 * Ignores null or an area that is already current, then fits the tabs, action bar, elevation
	 * and checked drawer item to the new area before marking it selected.
	 */
	private void onFragmentSelected(BaseAreaFragment areaFragment)
		{
		if (areaFragment == null || mCurrentFragment == areaFragment)
			return;
		mCurrentFragment = areaFragment;

		// When the area's view does not exist yet, setup of the tab layout is handed to the area
		// to run once the view is created.
		if (mCurrentFragment.getView() != null)
			mCurrentFragment.setupTabLayout(mTabs);
		else
			mCurrentFragment.setupTabLayoutOnViewCreated(mTabs);

		int customViewID = mCurrentFragment.getActionbarCustomViewID();
		ActionBar aBar = getSupportActionBar();
		if (customViewID != 0)
			{
			aBar.setDisplayShowTitleEnabled(false);
			aBar.setDisplayShowCustomEnabled(true);
			aBar.setCustomView(customViewID);

			mCurrentFragment.onActionbarCustomViewCreated(aBar.getCustomView());
			}
		else
			{
			aBar.setDisplayShowTitleEnabled(true);
			aBar.setDisplayShowCustomEnabled(false);

        	// With no view yet, the title is set by a one-shot listener that unregisters itself on
        	// its first call.
        	if (mCurrentFragment.getView() != null)
				aBar.setTitle(mCurrentFragment.getTitle());
			else
				mCurrentFragment.setOnViewCreatedListener(new BaseAreaFragment.OnAreaViewCreatedListener()
					{
					@Override
					public void onAreaViewCreated(BaseAreaFragment areaFragment)
						{
						mCurrentFragment.setOnViewCreatedListener(null);
						aBar.setTitle(mCurrentFragment.getTitle());
                        }
                    });
        	}

		// setElevation exists only from Lollipop on, and pads keep their own action bar elevation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !App.getIsPad())
			findViewById(R.id.main_actionbar).setElevation(mCurrentFragment.getActionbarElevation());

		// Keeps the drawer's checked item in step when the page changes by swipe rather than by a
		// drawer tap.
		for (int i = 0; i < mNavItems.size(); i++)
            {
			NavItem item = mNavItems.get(i);
			if (item.fragmentClass == areaFragment.getClass())
				{
				mNavigationView.setCheckedItem(item.itemId);
				break;
				}
            }

		mCurrentFragment.markAsSelected();
		}

	/**
	 * Matches the exact area class; if no page has that class, nothing changes.
	 */
	public void selectArea(Class areaClass, boolean animated)
		{
		int i = 0;
		for (NavItem item : mNavItems)
			{
			if (item.fragmentClass == areaClass)
            	{
				mNavigationView.setCheckedItem(item.itemId);
				mPager.setCurrentItem(i, animated);
				break;
            	}

			i++;
        	}
        }

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
		{
		return onNavigationItemSelected(item.getItemId());
		}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
		// The current area fills the menu; before any area is selected, the default menu is used.
		if (mCurrentFragment != null)
			{
			mCurrentFragment.onCreateOptionsMenu(menu, getMenuInflater());
			return true;
			}

		return super.onCreateOptionsMenu(menu);
        }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
		if (mCurrentFragment != null)
			mCurrentFragment.onPrepareOptionsMenu(menu);

        // Each icon is tinted with the accent color and each title is used as a key for Global's
        // localized strings.
        if (menu != null)
        {
            int menuSize = menu.size();
            for (int i = 0; i < menuSize; i++) {
                MenuItem item = menu.getItem(i);

                AndroidUtils.tintDrawableIfPossible(item.getIcon(), R.attr.colorAccent, this);

                CharSequence title = item.getTitle();
                if (title != null && title.length() > 0)
                    item.setTitle(Global.getLocalizedString(title.toString()));
            }
        }

		return super.onPrepareOptionsMenu(menu);
        }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
		{
		// The drawer toggle goes first so the home button opens the drawer; then the current area
		// may take the item.
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;

		if (mCurrentFragment != null && MenuUtils.selectMenuItem(item, mCurrentFragment))
			return true;

		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
		}

	@Override
	public int getFABHelperMenuId()
		{
		// 0 when no area is selected yet.
		return mCurrentFragment != null ? mCurrentFragment.getFABMenuId() : 0;
		}

	@Override
	public void onFABHelperHostButtonClicked(FloatingActionButton fab)
		{
		// Assumes an area has been selected before the FAB can be tapped.
		mCurrentFragment.onFABClick(fab);
		}

	@Override
	public void onFABHelperChildButtonClicked(FloatingActionButton fab, MenuItem item)
		{
		// Child FAB buttons are menu items, so they take the same path as toolbar menu items.
		onOptionsItemSelected(item);
		}

	@Override
	public TabLayout getTabLayout()
		{
		return mTabs;
		}

	@Override
    public void onBackPressed()
        {
		// Back is handled in order: close the drawer, let the area react, close an open FAB menu,
		// return to page 0, and only from page 0 leave the activity. From page 3, for example, the
		// first back goes to page 0 and the second leaves.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mNavigationView))
            {
			mDrawerLayout.closeDrawer(mNavigationView);
            return;
            }

		if (mCurrentFragment != null && mCurrentFragment.onBackPressed())
			return;

		if (mFABHelper != null && mFABHelper.tryHideIfOpened(true))
			return;

		if (mPager == null || mPager.getCurrentItem() == 0)
			super.onBackPressed();
		else
			mPager.setCurrentItem(0, true);
        }

	@SuppressWarnings("unchecked")
	public <T>T getActiveInterface()
		{
		T result = null;

		try
			{
			result = (T)mCurrentFragment;
			}
		catch (ClassCastException e)
			{
			}

		return result;
		}

	/**
	 * Asks the current area for an editor already open for the given object; null when no area is
	 * selected.
	 */
	public DBObjectUIPresenter.DBObjectEditor getActivatedEditorForObject(DBObjectProxy select)
		{
		if (mCurrentFragment != null)
			return mCurrentFragment.getActivatedEditorForObject(select);
		return null;
		}

	/**
	 * Interpolates the FAB between two neighbouring pages. Suppose the screen is 1080 px, the FAB
	 * 168 px, page 1 asks for offset 48 and page 2 for -48. Then x1 = 1080-48-168 = 864 and x2 =
	 * 48, and at offset 0.5 the FAB sits at 864 + (48-864)*0.5 = 456. A null offset means an alpha
	 * of 0 and keeps the current translation, so the FAB fades without moving. A page not cached
	 * yet counts the same way.
	 */
	private void onAreaScrolled(int position, float offset)
		{
		SimpleFragmentsAdapter adapter = (SimpleFragmentsAdapter)mPager.getAdapter();

		BaseAreaFragment fragment1 = adapter != null ? (BaseAreaFragment)adapter.getCachedFragment(position) : null;
		BaseAreaFragment fragment2 = adapter != null ? (BaseAreaFragment)adapter.getCachedFragment(position + 1) : null;

		Integer fabOffset1 = fragment1 != null ? fragment1.getFABOffset(this) : null;
		Integer fabOffset2 = fragment2 != null ? fragment2.getFABOffset(this) : null;

		float f_fab_alpha1 = fabOffset1 != null ? (fragment1 != null ? fragment1.getFABAlpha() : 1.0f) : 0.0f;
		float f_fab_alpha2 = fabOffset2 != null ? (fragment2 != null ? fragment2.getFABAlpha() : 1.0f) : 0.0f;

		int screenWidth = mDrawerLayout.getMeasuredWidth();
		int fabSize = (int)getResources().getDimension(R.dimen.fab_size);
		// a negative offset is measured from the left edge, otherwise from the right edge
		int x1 = fabOffset1 == null ? (int)mFAB.getTranslationX() : (fabOffset1 < 0 ? -fabOffset1 : screenWidth - fabOffset1 - fabSize);
		int x2 = fabOffset2 == null ? (int)mFAB.getTranslationX() : (fabOffset2 < 0 ? -fabOffset2 : screenWidth - fabOffset2 - fabSize);

		float p = offset;

		int x1_inc = x1 + (int)((x2 - x1) * p);
		float alpha = f_fab_alpha1 + (f_fab_alpha2 - f_fab_alpha1) * p;
		mFAB.setAlpha(alpha);
		mFAB.setTranslationX(x1_inc);
		}

	public void adjustFAB()
		{
		// Puts the FAB in place for the current page with no scroll in progress, for use after an
		// area changes its FAB offset or alpha.
		onAreaScrolled(mPager.getCurrentItem(), 0.0f);
		}

	@Override
	public boolean onSingleEventClicked(SingleEventProxyObject eventProxy)
		{
		EventDetailsFragment.EditEvent(this, eventProxy);
		return true;
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Results from the editor screens lead on to a follow-up editor: a new course opens the
		// course editor, and a finished event edit opens the occurrence editor, or the exam editor
		// when there is no occurrence.
		switch (requestCode)
			{
			case ACTIVITY_RESULT_CREATED_COURSE:
				if (resultCode == RESULT_OK && data != null)
					{
					CourseObject course = (CourseObject)DBObjectUIPresenter.getObjectFromIntent(data);
					if (course != null)
						CourseDetailsFragment.EditCourse(this, course);
                    }
				break;
			case ACTIVITY_RESULT_EVENT_EDIT_COMPLETED:
				if (resultCode == RESULT_OK && data != null)
					{
					ObjectProxy objectProxy = DBObjectUIPresenter.getObjectFromIntent(data);
					if (objectProxy instanceof SingleEventProxyObject)
						{
						SingleEventProxyObject singleEventProxy = (SingleEventProxyObject)objectProxy;
						OccurrenceObject occurrence = singleEventProxy.getOccurrence();
						if (occurrence != null)
							OccurrenceDetailsFragment.EditOccurrence(this, occurrence);
                        else
                        {
							ExamObject exam = singleEventProxy.getExam();
                            if (exam != null)
	                            ExamDetailsFragment.EditExam(this, exam);
                        	}
                    	}
					}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}

	void onSync()
		{
		// Statuses 2 and 3 ask for a sync unless the indicator is already spinning; status 4 only
		// shows a progress toast; every other status opens the sync options screen.
		int syncStat = SyncUtils.getStatus();
		if (syncStat == 2 || syncStat == 3)
			{
			if (mSyncAnimation == null)
				SyncUtils.trySync(true);
            }
		else if (syncStat == 4)
			{
			Toast.makeText(this, Global.getLocalizedString("STConnectionProgressLabel"), Toast.LENGTH_SHORT).show();
        	}
		else
			SyncOptionsFragment.presentFragment(this, SyncOptionsFragment.class);
		}

	void adjustSyncUI()
		{
		// Does nothing until the header views have been found in the first layout pass.
		if (mSyncLabel == null)
			return;

		int syncStat = SyncUtils.getStatus();
		switch (syncStat)
			{
			case 2:
			case 3:
			case 4:
				// The sync area shows for statuses 2, 3 and 4 only. The image is hidden for 4, has
				// its rotation reset, and shows the normal sync icon only for 2; the label shows
				// the synced account's email from Global.
				mSyncArea.setVisibility(View.VISIBLE);
				mSyncImage.setVisibility(syncStat == 4 ? View.INVISIBLE : View.VISIBLE);
				mSyncImage.setRotation(0);
				mSyncImage.setImageResource(syncStat == 2 ? R.drawable.icon_sync_white : R.drawable.sync_problem_white);
				mSyncLabel.setText(Global.syncLastEmail(Global.SYNC_EMAIL_USER));
				break;
			
			default:
				mSyncArea.setVisibility(View.INVISIBLE);
				break;
			}
		}

	float getSyncAnimationProgress()
		{
		return mSyncAnimationProgress;
		}

	// Called by the ObjectAnimator through the "syncAnimationProgress" property
	@SuppressWarnings("unused")
	void setSyncAnimationProgress(float f)
		{
		// The drawable level follows the 0 to 10000 range of Drawable levels; at f = 0.25 the
		// level is 2500 and the image is turned 90 degrees.
		mSyncAnimationProgress = f;
		if (mSyncNavDrawable != null)
			mSyncNavDrawable.setLevel((int)(10000 * f));
		if (mSyncImage != null)
			mSyncImage.setRotation(f * 360);
		}

	/**
	 * Set by stopSyncAnimation and read at each repeat, so a stop takes effect at the end of a
	 * full turn.
	 */
	boolean mStopSyncAnimation = false;

	void startSyncAnimation()
		{
		// Status 3 never starts the spinner.
		if (SyncUtils.getStatus() == 3)
			return;

		// A start clears any pending stop; a second start while running keeps the one animator
		// that already exists.
		mStopSyncAnimation = false;

		if (mSyncAnimation != null)
			return;

		// The property calls getSyncAnimationProgress/setSyncAnimationProgress. One turn
		// takes 1200 ms and repeats until onAnimationRepeat ends it.
		mSyncAnimation = ObjectAnimator.ofFloat(this, new Property<MainActivity, Float>(Float.class, "syncAnimationProgress")
			{
			@Override
			public Float get(MainActivity object)
				{
				return object.getSyncAnimationProgress();
				}

			@Override
			public void set(MainActivity object, Float value)
				{
				object.setSyncAnimationProgress(value);
				}
			}, 0.0f, 1.0f);
		mSyncAnimation.setDuration(1200);
		mSyncAnimation.setRepeatMode(ValueAnimator.RESTART);
		mSyncAnimation.setRepeatCount(ValueAnimator.INFINITE);
		// When the animation starts, the home-as-up arrow gives way to the rotating sync drawable;
		// when it ends, home-as-up is turned back on.
		mSyncAnimation.addListener(new Animator.AnimatorListener()
			{
			@Override
			public void onAnimationStart(Animator animation)
				{
				ActionBar bar = getSupportActionBar();
				if (bar != null)
					bar.setDisplayHomeAsUpEnabled(false);
				if (mToolbar != null)
					mToolbar.setNavigationIcon(mSyncNavDrawable);
				}

			@Override
			public void onAnimationEnd(Animator animation)
				{
				ActionBar bar = getSupportActionBar();
				if (bar != null)
					bar.setDisplayHomeAsUpEnabled(true);
				}

			@Override
			public void onAnimationCancel(Animator animation)
				{
				}

			@Override
			public void onAnimationRepeat(Animator animation)
				{
				// stopping is deferred until the current turn is complete
				if (mStopSyncAnimation)
					{
					if (mSyncAnimation != null)
						mSyncAnimation.end();
                    if (mSyncImage != null)
		                mSyncImage.clearAnimation();
                    mSyncAnimation = null;
					mStopSyncAnimation = false;
					}
				}
			});

		mSyncAnimation.start();
		}

	void stopSyncAnimation()
		{
		// Only asks for a stop; the animator ends at its next repeat.
		mStopSyncAnimation = true;
		}

	/**
	 * Pairs a drawer item id with the area class shown on the page at the same index.
	 */
	private class NavItem
		{
		int           itemId;
		Class         fragmentClass;

		NavItem(int itemId, Class fragmentClass)
			{
			this.itemId = itemId;
			this.fragmentClass = fragmentClass;
			}
		}

	String mUUID;
	@Override
	public String getListenerUUID()
		{
		// Made once, on first use, and kept for this instance, so Global sees one stable listener
		// id for registration and removal.
		if (mUUID == null)
			mUUID = UUID.randomUUID().toString();
		return mUUID;
		}

	@Override
	public void onNativeEventFired(int eventType)
		{
		if (eventType == EVENT_DB_ERASED)
			{
			// Clearing the flag lets the sample-data offer appear again on the next fresh start
			// with an empty database.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_SAMPLE_ALERT_SHOWN, false).apply();
        	}
		}

	/**
	 * Representation waiting to be opened by onStart after processOwnItemWithRep launched this
	 * activity.
	 */
	static String              sItemRep = null;
	static long sCalEventId = 0;

	@Override
	public void overrideTransitionOnShow()
		{
		}

	/**
	 * Opens an item on the top activity when it counts as top-most: there is one, and the app is
	 * not on a pad, or it is not a MainActivity, or getTopActivity(true) finds one. Otherwise the
	 * representation is stored and MainActivity is started in a new task. If the sync blocks the
	 * UI, the app is only brought to front and the item is not opened.
	 */
	static void processOwnItemWithRep(Context context, String itemRep)
		{
		// Assumes the top activity is an AppCompatActivity.
		AppCompatActivity curActivity = (AppCompatActivity)App.getTopActivity(false);

		boolean isTopMostActivity = curActivity != null && (!App.getIsPad() || !(curActivity instanceof MainActivity) || App.getTopActivity(true) != null);
		if (!isTopMostActivity)
			{
			sItemRep = itemRep;
			sCalEventId = 0;
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			}
		else if (SyncUtils.syncIsBlockedByUI(curActivity))
			bringAppToFront(context);
		else
			{
			try
				{
				// An IllegalStateException from restoring or opening is printed, and the item is
				// skipped.
				ObjectProxy   proxy = sRequestedObjects.restoreObjectFromRep(itemRep);
				openUIForItem(curActivity, proxy);
				}
			catch (IllegalStateException e)
				{
				e.printStackTrace();
				}
			}
		}

	static void openUIForItem(AppCompatActivity activity, ObjectProxy proxy)
		{
		// Exams are wrapped in an event proxy so that they open in the event editor; assignments
		// get their own editor, and any other proxy, null included, opens nothing.
		if (proxy instanceof ExamObject)
			proxy = Bridge.createEventProxyForExam((ExamObject) proxy);

		if (proxy instanceof SingleEventProxyObject)
			EventDetailsFragment.EditEvent(activity, (SingleEventProxyObject)proxy);
		else if (proxy instanceof AssignmentObject)
			{
			AssignmentDetailsFragment.EditAssignment(activity, (AssignmentObject)proxy);
        	}
		}

	public static void processNtfItem(Context context, int ntfType, String ntfItemUid)
		{
		ObjectProxy proxy = ObjectProxy.fromNtfParams(ntfType, ntfItemUid);
		// When the notification does not resolve to an object, a null representation is passed on.
		String itemRep = proxy != null ? proxy.serialRepresentation() : null;

		processOwnItemWithRep(context, itemRep);
		}

	public static void processItemWithRep(Context context, String itemRep)
		{
		if (itemRep == null)
			return;

		// A representation with three colon-separated parts whose middle part is "calendar" names
		// a calendar event by numeric id: "a:calendar:42" opens event 42, an id of 0 does nothing,
		// and a third part that is not a number throws NumberFormatException. Every other
		// representation is one of the app's own items.
		String[] components = itemRep.split(":");
		if (components.length == 3 && components[1].equals("calendar"))
			{
			long calEventId = Long.parseLong(components[2]);
			if (calEventId != 0)
				EventDetailsFragment.EditCalendarEvent(context, calEventId);
			return;
			}

		processOwnItemWithRep(context, itemRep);
		}

	public static void processItem(Context context, ObjectProxy proxy)
		{
		// The holder turns the proxy into the string form used by the rest of this path.
		String itemRep = sRequestedObjects.getObjectRepresentation(proxy);

		processItemWithRep(context, itemRep);
		}

	public static void bringAppToFront(Context context)
		{
		// Reorders MainActivity to the front when it is on top or nothing is; otherwise
		// FrontActivity is used. FLAG_ACTIVITY_NEW_TASK is needed because the application context,
		// not an activity, starts the intent, and REORDER_TO_FRONT reuses an existing instance
		// rather than creating a new one.
		Activity topActivity = App.getTopActivity(false);

		if (topActivity == null || topActivity instanceof MainActivity)
			{
			Intent intent = new Intent("com.pelvelio.istudiezpro.fake_action");
			intent.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent);
			}
		else
			{
			Intent intent = new Intent("com.pelvelio.istudiezpro.fake_action");
			intent.setComponent(new ComponentName(context.getPackageName(), FrontActivity.class.getName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent);
			}
		}
	}
