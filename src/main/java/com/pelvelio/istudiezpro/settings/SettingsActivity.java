/*
 * Shows the settings tree, loaded from an XML resource, either as a two-pane layout or as a single
 * pager. The two-pane layout has a list on the left and a pager on the right; it is used when the
 * layout contains the details view. Pages are named by string reps: "settings:" followed by
 * colon-separated child indices into the tree, or "class:" followed by a fragment class name. Reps
 * are pushed onto pager fragments and turned back into fragments by fragmentFromRepresentation and
 * adjustChildFragment. Item clicks go through onSettingItemClick, which either runs an action or
 * pushes a page. Every list fragment shares the one data source created in onCreate.
 */
package com.pelvelio.istudiezpro.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.GPAScalesActivity;
import com.pelvelio.istudiezpro.activities.GradingScalesActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.SyncCallback;
import com.pelvelio.istudiezpro.fragments.DataManagingFragment;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.fragments.SyncOptionsFragment;
import com.pelvelio.istudiezpro.fragments.TaggableFragment;
import com.pelvelio.istudiezpro.model.NativeCalendarProvider;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.JavaHelper;
import com.pelvelio.istudiezpro.utils.SyncUIUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.TimeZone;

public class SettingsActivity extends AppCompatActivity implements PropertyEditBaseDialog.PropertyEditBaseCallback, PropertyEditDuration.PropertyEditDurationCallback
{
    /**
     * Request codes matched in onActivityResult.
     */
    public static final int ACTIVITY_RESULT_CREATE_ACCOUNT  = 2000;
    public static final int ACTIVITY_RESULT_LOGIN           = 2001;
    public static final int ACTIVITY_RESULT_RESTORE         = 2002;

    /**
     * Prefixes that tell the two kinds of rep apart; fragmentFromRepresentation, itemFromRep and
     * onFragmentWithRepSelected all switch on them.
     */
    static final String PREF_CLASS          = "class:";
    static final String PREF_SETTINGS       = "settings:";

    /**
     * String tags used to find fragments that the fragment manager restored after recreation.
     */
    static final String TAG_PAGER_FRAG      = "pager_frag";
    static final String TAG_LEFT_LIST       = "left_list";
    static final String TAG_RIGHT_PAGER     = "right_pager";

    /**
     * Pager used only in the single-pane layout.
     */
    SettingsPagerFragment mPagerFragment;
    /**
     * Pager in the right pane of the two-pane layout; its non-null value also makes Back and Up
     * act on it first.
     */
    SettingsPagerFragment mRightPager;
    SettingsListFragment  mLeftList;

    /**
     * True only when the inflated layout contains the settings_details view.
     */
    boolean mHasRightArea;

    SettingsItem mRootItem;
    SettingsDataSource mDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Called before super.onCreate and setContentView so that the theme is in place before any
        // view is inflated.
        App.applyThemeToActivity(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // A new data source is made on each creation, so restored fragments below get it set again
        // rather than keeping a stale one.
        mDataSource = new SettingsDataSource();
        mRootItem = new SettingsItem(this, R.xml.settings_tree);

        Toolbar toolbar = (Toolbar)findViewById(R.id.settings_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Global.getLocalizedString("Settings"));

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the manager already holds the old fragments; they are matched by string
        // tag and reused, so the checks below add new ones only when none were restored.
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment frag : fragments) {
                String stringTag = null;
                if (frag instanceof TaggableFragment)
                    stringTag = ((TaggableFragment)frag).getStringTag();

                if (stringTag == null)
                    continue;

                if (stringTag.equals(TAG_LEFT_LIST)) {
                    mLeftList = (SettingsListFragment) frag;
                } else if (stringTag.equals(TAG_RIGHT_PAGER)) {
                    mRightPager = (SettingsPagerFragment) frag;
                } else if (stringTag.equals(TAG_PAGER_FRAG)) {
                    mPagerFragment = (SettingsPagerFragment) frag;
                }
            }
        }

        // Whether this view exists in the current layout is what chooses between the two-pane and
        // single-pane setup.
        View detailsView = findViewById(R.id.settings_details);
        if (detailsView != null) {
            // 2-pane layout

            mHasRightArea = true;
            if (mLeftList == null) {

                // The left list shows the root's children, with icons.
                mLeftList = new SettingsListFragment();
                mLeftList.setStringTag(TAG_LEFT_LIST);
                mLeftList.setHasIcons(true);
                mLeftList.setItemsRootRep(representationForSettingsItem(mRootItem));

                fm.beginTransaction().replace(R.id.settings_container, mLeftList).commit();
            }

            if (mLeftList != null)
                mLeftList.setDataSource(mDataSource);

            if (mRightPager == null) {

                mRightPager = new SettingsPagerFragment();
                mRightPager.setStringTag(TAG_RIGHT_PAGER);

                // The right pane starts on the first top-level item, so the tree needs at least
                // one child or get(0) throws.
                SettingsItem firstItem = mRootItem.mChildren.get(0);
                mRightPager.setRootFragmentRep(representationForSettingsItem(firstItem));

                fm.beginTransaction().replace(R.id.settings_details, mRightPager).commit();
            }

            if (mRightPager != null)
                mRightPager.setDataSource(mDataSource);

        } else {
            // a single-pane layout

            if (mPagerFragment == null) {
                mPagerFragment = new SettingsPagerFragment();
                mPagerFragment.setStringTag(TAG_PAGER_FRAG);
                // The root rep is the bare "settings:" prefix plus the root's own rep, which
                // itemFromRep resolves back to the tree root.
                mPagerFragment.setRootFragmentRep(representationForSettingsItem(mRootItem));

                fm.beginTransaction().replace(R.id.settings_container, mPagerFragment).commit();
            }

            if (mPagerFragment != null)
                mPagerFragment.setDataSource(mDataSource);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item != null) {
            if (item.getItemId() == android.R.id.home) {
                // Up pops a page from the right pager first and then from the single pager; the
                // default handling runs only when neither had a page to pop.
                if (((mRightPager != null) && mRightPager.popCurrentFragment())
                        ||
                    ((mPagerFragment != null) && mPagerFragment.popCurrentFragment())
                ) {
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // In two-pane mode only the right pager is consulted. The activity finishes only when that
        // pager has nothing left to pop.
        if (mRightPager != null) {
            if (!mRightPager.popCurrentFragment()) {
                super.onBackPressed();
            }
            return;
        }

        if (mPagerFragment != null) {
            if (!mPagerFragment.popCurrentFragment()) {
                super.onBackPressed();
            }
            return;
        }

        super.onBackPressed();
    }

    /**
     * Returns true when the click was handled. Actions such as dialogs, sync queries and other
     * activities run in place; any other item pushes a new page built from its rep.
     */
    public boolean onSettingItemClick(final SettingsItem item, int effectivePosition, final SettingsListFragment fragment)
    {
        // In two-pane mode a click in the left list replaces the right pager's root page instead
        // of pushing onto it.
        if ((fragment == mLeftList) && mHasRightArea) {
            // A property mapped to its own fragment class opens that fragment; otherwise the
            // item's subtree is shown as a list.
            Class clazz = mDataSource.getSubFragmentClassForProperty(item.itemId);
            mRightPager.setRootFragmentRep((clazz != null) ? representationForSettingsFragmentClass(clazz) : representationForSettingsItem(item));
            return true;
        }

        switch (item.itemId) {
            case R.id.property_cal_generate:
            {
                // Refresh calendar URL
                //
                AlertDialog.Builder atBuilder = new AlertDialog.Builder(this);
                // Asks for confirmation first. The progress dialog is dismissed when the query
                // completes, whether or not it succeeded.
                AlertDialog.Builder ad = atBuilder.setMessage(Global.getLocalizedString("STCalRefreshLinkAlertTitleMac")).setPositiveButton(Global.getLocalizedString("STRefreshLinkButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog pd = SyncUIUtils.showProgressDialog(SettingsActivity.this, Global.getLocalizedString("STUpdatingLabel"));

                        Global.syncQueryVcalKey(true, new SyncCallback() {
                            @Override
                            public void onSyncCompleted(boolean success, Object result) {
                                pd.dismiss();
                            }
                        });
                    }
                }).setNegativeButton(Global.getLocalizedString("STCancel"), null);

                AlertUtils.showAlertSafe(ad);
            }
            return true;

            case R.id.property_cal_share:
            {
                // Share calendar URL
                //
                final ProgressDialog pd = SyncUIUtils.showProgressDialog(this);
                // The link is built and shared only when the query succeeds; the progress dialog
                // is dismissed in either case.
                Global.syncQueryVcalKey(false, new SyncCallback() {
                    @Override
                    public void onSyncCompleted(boolean success, Object result) {
                        pd.dismiss();

                        if (success) {
                            String vcalUrl = null;
                            try {
                                // Drops the first six characters of the returned string, prefixes
                                // "webcal:" and appends the device's time zone id URL-encoded. For
                                // example, "Europe/Berlin" becomes "Europe%2FBerlin".
                                vcalUrl = "webcal:" + Global.syncVcalString(true).substring(6) + "&tzid=" + URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, Global.getLocalizedString("STCalShareEmailSubject"));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, Global.getLocalizedString("STCalShareEmailMessageAndroid") + "\n\n" + vcalUrl);

                                // A chooser lets the user pick the sending app; if none can be
                                // started, a toast is shown instead.
                                SettingsActivity.this.startActivity(Intent.createChooser(sendIntent, Global.getLocalizedString("STCalShareURLButton")));
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(SettingsActivity.this, Global.getLocalizedString("STNoMailAccountsAlertMessage"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
            return true;

            case R.id.property_cals_picker:
            {
                // When the data source has calendar names, the break leaves only the inner switch.
                // The outer break then falls through to the generic page push below.
                switch (item.itemId) {
                    case R.id.property_cals_picker:
                    {
                        // Check whether we have any calendars
                        //
                        String[] calNames = mDataSource.getPopupStringsForProperty(item.itemId);
                        if (calNames != null && calNames.length != 0) {
                            break;
                        }

                        // With no calendars, the toast explains whether the last load lacked
                        // permission or simply found none, and the click is consumed.
                        Toast.makeText(this, Global.getLocalizedString(NativeCalendarProvider.isLastLoadFailedOnNoPermissions() ? "STCalendarPermissionsDescriptionAndroid" : "STNoCalendarsLabel"), Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                break;
            }

            case R.id.property_grades_scale_summary: {
                Intent intent = new Intent(this, GradingScalesActivity.class);
                startActivity(intent);

                return true;
            }

            case R.id.property_grades_gpascale_summary: {
                Intent intent = new Intent(this, GPAScalesActivity.class);
                startActivity(intent);

                return true;
            }

            case R.id.property_phrase_restore:
            {
                Global.settingsRestorePhrases();

                RecyclerViewAdapter adapter = fragment.getAdapter();
                // Refreshes the three rows just above the clicked one; a click at position 10
                // refreshes rows 7, 8 and 9. This relies on the phrase rows directly preceding the
                // restore row.
                adapter.notifyItemRangeChanged(adapter.getLastClickPosition() - 3/*phrases amount*/, 3);

                return true;
            }

            case R.id.property_notify_assignments_time:
            case R.id.property_notify_exams_online_time:
            case R.id.property_notify_classes_online_time:
            {
                RecyclerViewAdapter adapter = ((RecyclerViewAdapter)fragment.getRecyclerView().getAdapter());
                // Captured now so that the listener, which runs later, refreshes the row that was
                // clicked.
                final int propertyItemIdx = adapter.getLastClickPosition();


                int notificationTimeInSeconds = 0;
                SettingsStorage settings = App.getSettings();
                switch (item.itemId) {
                    case R.id.property_notify_assignments_time:
                        notificationTimeInSeconds = settings.notifyAssignmentsTime();
                        break;

                    case R.id.property_notify_exams_online_time:
                        notificationTimeInSeconds = settings.notifyExamsTimeOnline();
                        break;

                    case R.id.property_notify_classes_online_time:
                        notificationTimeInSeconds = settings.notifyClassesTimeOnline();
                        break;
                }

                // Settings store seconds since midnight. For example, 30600 gives hour 30600/3600
                // = 8 and minute (30600/60) % 60 = 510 % 60 = 30.
                int nHourOfDay = (notificationTimeInSeconds / 3600);
                int nMinute = (notificationTimeInSeconds / 60) % 60;

                final TimePickerDialog.OnTimeSetListener timePickerListener =
                        new TimePickerDialog.OnTimeSetListener()
                        {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                            {
                                // The reverse conversion: 8:30 gives 8*3600 + 30*60 = 30600
                                // seconds, saved to the setting chosen by the same item id.
                                int notificationTimeInSecondsLocal = hourOfDay * 3600 + minute * 60;
                                switch (item.itemId) {
                                    case R.id.property_notify_assignments_time:
                                        settings.setNotifyAssignmentsTime(notificationTimeInSecondsLocal);
                                        break;

                                    case R.id.property_notify_exams_online_time:
                                        settings.setNotifyExamsTimeOnline(notificationTimeInSecondsLocal);
                                        break;

                                    case R.id.property_notify_classes_online_time:
                                        settings.setNotifyClassesTimeOnline(notificationTimeInSecondsLocal);
                                        break;
                                }

                                adapter.notifyItemChanged(propertyItemIdx);
                            }
                        };

                // Follows the device's 12- or 24-hour preference.
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, timePickerListener, nHourOfDay, nMinute, DateFormat.is24HourFormat(App.getAppContext()));

                AlertUtils.showDialogSafe(timePickerDialog);
            }
            return true;
        }

        String rep = null;
        // An item with children opens a list of them; a leaf opens the fragment class that the
        // data source maps to its id.
        if ((item.mChildren != null) && ( item.mChildren.size() > 0 )) {
            rep = representationForSettingsItem(item);
        } else {
            rep = representationForSettingsFragmentClass(mDataSource.getSubFragmentClassForProperty(item.itemId));
        }

        // No rep means the item opens nothing, and the click is reported as unhandled.
        if (rep == null) {
            return false;
        }

        // Clicks from pages inside the right pane push onto that pager; in single-pane mode they
        // go to the single pager.
        if (mHasRightArea && (mRightPager != null))
            mRightPager.pushFragmentRep(rep);
        else {
            if (mPagerFragment != null)
                mPagerFragment.pushFragmentRep(rep);
        }

        return true;
    }

    /**
     * A null item or a null item rep yields the bare "settings:" prefix, which itemFromRep maps to
     * the tree root.
     */
    protected static String representationForSettingsItem(SettingsItem item) {
        String strRep = null;
        if (item != null) {
            strRep = item.getStringRep();
        }

        strRep = strRep != null ? PREF_SETTINGS + strRep : PREF_SETTINGS;

        return strRep;
    }

    /**
     * Returns null for a null class, which makes onSettingItemClick return false.
     */
    protected static String representationForSettingsFragmentClass(Class clazz) {
        String name = null;
        if (clazz != null)
            name = clazz.getName();

        String strRep = name != null ? PREF_CLASS + name : null;

        return strRep;
    }

    /**
     * A "settings:" rep gives a list fragment bound to its tree item. A "class:" rep is
     * instantiated reflectively through JavaHelper.invokeCtor. Any other rep, or an unknown class,
     * returns null.
     */
    protected Fragment fragmentFromRepresentation(String rep) {
        if (rep.startsWith(PREF_SETTINGS)) {
            SettingsListFragment listFragment = new SettingsListFragment();
            adjustChildFragment(listFragment, rep);
            return listFragment;
        }

        if (rep.startsWith(PREF_CLASS)) {
            String className = rep.substring(PREF_CLASS.length());
            try {
                Class clazz = Class.forName(className);
                return (Fragment)JavaHelper.invokeCtor(clazz);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Walks the tree from the root by the rep's indices; returns null for reps that are not
     * "settings:" reps.
     */
    SettingsItem itemFromRep(String rep) {
        SettingsItem item = null;
        if (rep.startsWith(PREF_SETTINGS)) {
            // For "settings:2:0" the components are ["2","0"], giving root child 2 and then its
            // child 0. For "settings:" the split gives [""], the loop stops at once and the root
            // is returned. A non-numeric or out-of-range index throws.
            String[] components = rep.substring(PREF_SETTINGS.length()).split(":");

            SettingsItem rootItem = mRootItem;

            for (String component : components) {

                if (component.length() == 0)
                    break;

                int itemIdx = Integer.parseInt(component);
                rootItem = rootItem.mChildren.get(itemIdx);
            }

            item = rootItem;
        }

        return item;
    }

    /**
     * Used for new list fragments and by SettingsContainerFragment for a child restored by the
     * child manager. It re-attaches this activity's data source and the tree item the rep names.
     */
    protected void adjustChildFragment(Fragment frag, String rep) {
        if (rep.startsWith(PREF_SETTINGS)) {

            SettingsListFragment listFragment = (SettingsListFragment)frag;
            listFragment.setDataSource(mDataSource);
            listFragment.mRootItem = itemFromRep(rep);
        }
    }

    protected void onFragmentWithRepSelected(String rep) {
        // On pads the title is left unchanged.
        if (App.getIsPad())
            return;

        SettingsItem item = itemFromRep(rep);
        // Tree pages take their item's name. Two known class pages get fixed titles, and anything
        // else falls back to "Settings".
        String title = (item != null) ? item.name : null;

        if (title == null) {
            if (rep.startsWith(PREF_CLASS)) {
                try {
                    Class clazz = Class.forName(rep.substring(PREF_CLASS.length()));
                    if (clazz == DataManagingFragment.class) {
                        title = Global.getLocalizedString("Data Managing");
                    } else if (clazz == SyncOptionsFragment.class) {
                        title = Global.getLocalizedString("Sync");
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        }

        if (title == null)
            title = Global.getLocalizedString("Settings");

        getSupportActionBar().setTitle(title);
    }

    /**
     * Returns the current page of the first SettingsPagerFragment in the manager's list. In
     * two-pane mode the left list is not a pager, so this is the right pane's page.
     */
    protected Fragment getActiveFragment() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof SettingsPagerFragment) {
                return ((SettingsPagerFragment)fragment).getCurrentFragment();
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // A successful account creation runs the post-creation step. A login result of 100 opens
        // the restore UI, and returning from restore always reopens the login UI.
        switch (requestCode) {
            case ACTIVITY_RESULT_CREATE_ACCOUNT: {
                if (resultCode == Activity.RESULT_OK)
                    SyncUIUtils.onAccountCreated(this);
            }
            break;

            case ACTIVITY_RESULT_LOGIN: {
                if (resultCode == 100)
                    SyncUIUtils.showRestoreUI(this);
            }
            break;

            case ACTIVITY_RESULT_RESTORE: {
                SyncUIUtils.showLoginUI(this);
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public PropertyEditBaseDialog.PropertyEditBaseCallback queryCallbackForProperty(int propertyId)
    {
        return PropertyEditBaseDialog.findCallbackForProperty(this, propertyId);
    }

    @Override
    public void onDurationPropertyChanged(int propertyId, int duration)
    {
        // Stores the value, then lets the visible page refresh its last changed row. The cast
        // expects that page to be a SettingsListFragment.
        mDataSource.setSettingIntValueForId(duration, propertyId);

        Fragment activeFragment = getActiveFragment();
        if (activeFragment != null)
            ((SettingsListFragment)activeFragment).notifyOnLastPropertyChange();
    }
}
