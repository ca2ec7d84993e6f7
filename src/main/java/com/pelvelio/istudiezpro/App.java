/*
 * Keeps app-wide state in static fields so any code can reach it through static getters: onCreate
 * fills in the application context, the tablet flag and the settings storage, so every getter that
 * reads these needs onCreate to have run first. Only when Bridge.initBridge succeeds does the app
 * register for activity lifecycle callbacks. Those callbacks track the live activities, the
 * started activities and the last resumed one, and pick show or hide transitions. The current
 * theme style is chosen from settings at startup. setUseDarkTheme saves the choice, updates the
 * style and recreates every tracked activity.
 */
package com.pelvelio.istudiezpro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvelio.istudiezpro.activities.AnimatedActivity;
import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.settings.SettingsActivity;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.user_widgets.AssWidgetProvider;
import com.pelvelio.istudiezpro.user_widgets.BaseWidgetProvider;
import com.pelvelio.istudiezpro.user_widgets.MainWidgetProvider;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.LocalNotificationsManager;
import com.pelvelio.istudiezpro.utils.SyncUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Every activity created and not yet destroyed. setUseDarkTheme recreates these, and
     * getMainActivity searches them.
     */
    private static HashSet<Activity> sAllActivities = new HashSet<>();
    /**
     * Activities started at least once and not yet destroyed; a stop does not remove them. It is
     * an unordered set, so it records membership, not stack order. onActivityStarted uses it to
     * tell a first show from a return.
     */
    private static HashSet<Activity> sActivitiesStack = new HashSet<>();

    private static Context sContext;
    private static Activity sTopActivity;
    /**
     * True from a resume until the stop or destroy of that same top activity. It stays true if an
     * older activity stops after a newer one resumed.
     */
    private static boolean sTopIsActive;
    private static boolean sIsPad;
    /**
     * A negative value means not yet computed; getFirstDayOfWeek fills it on first use.
     */
    private static int sFirstDay = -1;
    private static SettingsStorage sSettingsStorage;

    static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    public static void callInMainThread(Runnable runnable) {
        if (runnable == null)
            return;

        // On the main thread the runnable runs at once, before this method returns; from any other
        // thread it is queued and runs later.
        if (sMainThreadHandler.getLooper().getThread() == Thread.currentThread())
            runnable.run();
        else
            sMainThreadHandler.post(runnable);
    }

    /**
     * Application-wide context
     */
    public static Context getAppContext() {
        return sContext;
    }

    /**
     * Returns null if isAlive is set and the top activity is not active
     */
    public static Activity getTopActivity(boolean isAlive) {
        // With isAlive set, this returns null once the last resumed activity has been stopped,
        // even though sTopActivity may still hold it.
        if (isAlive && !sTopIsActive)
            return null;

        return sTopActivity;
    }

    /**
     * Use it instead of App.this.getResources()
     */
    public static Resources getAppResources() {
        return sContext.getResources();
    }

    public static SettingsStorage getSettings() {
        return sSettingsStorage;
    }

    public static boolean getIsPad() {
        return sIsPad;
    }

    public static boolean getIsPortrait() {
        return sContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getFirstDayOfWeek() {
        // Read once from the default Calendar and cached, so later locale changes are not seen
        // until the process restarts.
        if (sFirstDay < 0)
            sFirstDay = Calendar.getInstance().getFirstDayOfWeek();

        return sFirstDay;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguageName() {
        return Locale.getDefault().getDisplayName();
    }

    public static String getAppName() {
        return getAppResources().getString(R.string.app_name);
    }

    public static int getBuildNumber() {
        PackageInfo pInfo = null;

        try {
            pInfo = getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returns 0 when the package lookup fails, so callers cannot tell a failed lookup from a
        // real version code of 0.
        return pInfo != null ? pInfo.versionCode : 0;
    }
    public static String getVersionString() {
        PackageInfo pInfo = null;

        try {
            pInfo = getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returns "NA" when the package lookup fails.
        return pInfo != null ? pInfo.versionName : "NA";
    }
    public static String getSupportEmail() {
        return getAppResources().getString(R.string.email_support);
    }

    public static String getProductPage() {
        return getAppResources().getString(R.string.product_page);
    }

    public void onCreate() {
        // The static fields must be set before anything else, because the settings storage, the
        // bridge and the widget code may call the static getters.
        sContext = getApplicationContext();
        sIsPad = getResources().getBoolean(R.bool.isPad);
        sSettingsStorage = new SettingsStorage(sContext);

        // Lifecycle tracking, notifications, theme selection and sync all depend on this result.
        // If it fails, no activity is tracked, getTopActivity and getMainActivity stay null, and
        // the theme keeps its dark default.
        boolean bridgeStarted = Bridge.initBridge(this);

        if (bridgeStarted) {
            LocalNotificationsManager.getManager();
            registerActivityLifecycleCallbacks(this);

            sCurrentAppTheme = sSettingsStorage.isDarkTheme()?
                    R.style.AppThemeDark : R.style.AppThemeLight;
        }

        super.onCreate();

        if (bridgeStarted)
            SyncUtils.onStarted();

        // Widget startup runs whether or not the bridge started.
        BaseWidgetProvider.onStartup(getAppContext(), MainWidgetProvider.class,
                AssWidgetProvider.class);
    }

    public void onTerminate() {
        super.onTerminate();
        Bridge.finalizeBridge();
    }

    /**
     * Dark by default, until onCreate or setUseDarkTheme replaces it.
     */
    public static int sCurrentAppTheme = R.style.AppThemeDark;

    public static void applyThemeToActivity(android.app.Activity activity) {
        activity.setTheme(sCurrentAppTheme);
    }

    public static boolean isDarkTheme() {
        return sSettingsStorage.isDarkTheme();
    }

    public static void setUseDarkTheme(boolean bDarkTheme) {
        // The setting is stored first because the next lines read it back through isDarkTheme: 1
        // for dark, 0 for light.
        sSettingsStorage.setDarkTheme(bDarkTheme);

        AndroidUtils.dropThemeCaches();
        Global.setGlobalThemeIndex(App.isDarkTheme() ? 1 : 0);
        App.sCurrentAppTheme = bDarkTheme ?
                R.style.AppThemeDark : R.style.AppThemeLight;

        // Each tracked activity gets the new style and is recreated so that its views are rebuilt
        // with that style.
        for (Activity activity: sAllActivities) {
            activity.setTheme(App.sCurrentAppTheme);
            activity.recreate();
        }
    }

    public static MainActivity getMainActivity() {
        // With several MainActivity instances, the first one found wins, and HashSet iteration
        // order is not defined.
        if (sAllActivities != null)
            for (Activity activity : sAllActivities)
                if (activity instanceof MainActivity)
                    return (MainActivity) activity;

        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        sAllActivities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A transition is chosen only while another activity is still active, that is, resumed and
        // not yet stopped. A start with nothing active gets no override.
        if (activity instanceof AnimatedActivity) {
            AnimatedActivity animatedActivity = ((AnimatedActivity) activity);
            if (sTopIsActive) {
                // An activity already in the set is being returned to, so the hide transition is
                // used. A first start uses the show transition.
                if (sActivitiesStack.contains(activity)) {
                    boolean bAnimateOnHide = true;
                    // Two entries, MainActivity and SettingsActivity, means coming back from
                    // Settings; the hide transition is skipped then.
                    if (activity instanceof MainActivity &&
                            App.sActivitiesStack.size() == 2) {
                        // no hide animation when returning from Settings

                        for (Activity aActivity : App.sActivitiesStack) {
                            if (aActivity instanceof SettingsActivity) {
                                bAnimateOnHide = false;
                                break;
                            }
                        }
                    }

                    if (bAnimateOnHide)
                        animatedActivity.overrideTransitionOnHide();
                }
                else
                    animatedActivity.overrideTransitionOnShow();
            }
        }

        // The activity is added after the check, so its first start counts as a show and every
        // later start as a return.
        sActivitiesStack.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sTopActivity = activity;
        sTopIsActive = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Settings are synchronized each time any activity pauses.
        Global.settingsSynchronize();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the current top activity clears the flag. An older activity stopping after a newer
        // one resumed leaves it set.
        if (activity == sTopActivity)
            sTopIsActive = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == sTopActivity) {
            sTopActivity = null;
            sTopIsActive = false;
        }

        sAllActivities.remove(activity);
        // Removing the activity here lets it count as a first show if a new instance starts later.
        sActivitiesStack.remove(activity);
    }
}
