/*
 * Drives periodic and on-demand refresh of all registered widget providers. initializeProviders
 * records the provider classes; for each class with placed widgets it creates a provider instance,
 * adds a timer client, prepares the data and draws every widget. A count of timer clients controls
 * one repeating alarm, aligned to the next whole minute, that broadcasts ACTION_AUTO_UPDATE back
 * here. onReceive sends that to updateAllWidgets in timer mode, a refresh click to a sync shown
 * through the sUpdating flag, and an app-area click to bringing the app forward. updateAllWidgets
 * does nothing until initializeProviders has run.
 */
package com.pelvelio.istudiezpro.user_widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.bridge.SyncCallback;
import com.pelvelio.istudiezpro.utils.JavaHelper;
import com.pelvelio.istudiezpro.utils.SyncUtils;

import java.util.Calendar;

public class WidgetTimerReceiver extends BroadcastReceiver {
    
    static final String ACTION_AUTO_UPDATE    = "com.pelvelio.istudiezpro.user_widget.timer_update";
    static final String ACTION_ON_REFRESH_CLICK = "com.pelvelio.istudiezpro.user_widget.on_refresh_click";
    static final String ACTION_ON_BRING_APP   = "com.pelvelio.istudiezpro.user_widget.bring_app_to_front";

    /**
     * Setting and cancelling use the same request code, action and class, so they refer to the
     * same PendingIntent.
     */
    static final int ALARM_ID = 0;
    
    /**
     * Number of timer clients; the alarm runs while it is above zero.
     */
    static int sClientsCnt;
    static Class[] sProviderClasses;
    static boolean sAlarmsEnabled;
    /**
     * True while a refresh is shown as running; exposed through isUpdating.
     */
    static boolean sUpdating;
    
    protected static void initializeProviders(Class[] prclasses, Context ctx) {
        sProviderClasses = prclasses;
        AppWidgetManager amgr = AppWidgetManager.getInstance(ctx);
        for (Class c : sProviderClasses) {
            //- check for instances
            ComponentName wcom = new ComponentName(ctx.getPackageName(), c.getName());
            int[] wids = amgr.getAppWidgetIds(wcom);
            if (wids != null && wids.length > 0) {
                // Anything that is not a BaseWidgetProvider, including null, is skipped by the
                // instanceof check.
                Object wo = JavaHelper.invokeCtor(c);
                if (wo instanceof BaseWidgetProvider) {
                    BaseWidgetProvider wprvd = (BaseWidgetProvider)wo;
                    // One timer client per provider class that has widgets, not one per widget.
                    onAddTimerClient();
                    wprvd.createWidgetDataIfNeeded();
                    for (int wid : wids) {
                        wprvd.updateSingleWidget(ctx, amgr, wid);
                    }
                }
            }
        }
    }
    
    //- has to be public to be accessed from the components
    public static void onAddTimerClient() {
        sClientsCnt += 1;
        // Only the client that turns the alarm on schedules it; later clients just raise the
        // count.
        if (!sAlarmsEnabled) {
            sAlarmsEnabled = true;
            if (sClientsCnt <= 0) {
                sClientsCnt = 1;
            }
            //- set up the alarms only when the user adds a widget
            Calendar cnow = Calendar.getInstance();
            //- set up the alarm to go off in (60 - sec) sec, then set repeating to 60 sec
            int old_sec = cnow.get(Calendar.SECOND);
            // Example: at second 45 this adds 15 seconds, so the first alarm fires on the next
            // whole minute (milliseconds are kept).
            cnow.add(Calendar.SECOND, (60-old_sec));
            
            Context ctx = App.getAppContext();
            Intent intent = new Intent(ACTION_AUTO_UPDATE);
            intent.setClass(ctx, WidgetTimerReceiver.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent; the cancel then clears an
            // older alarm before the 60-second repeat is set on wall-clock RTC, which does not
            // wake the device.
            PendingIntent paintent = PendingIntent.getBroadcast(ctx,
                                                                ALARM_ID,
                                                                intent,
                                                                PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager almg = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            almg.cancel(paintent);
            almg.setRepeating(AlarmManager.RTC,
                              cnow.getTimeInMillis(),
                              60*1000,
                              paintent);
        }
    }
    
    public static void onRemoveTimerClient() {
        // The count never drops below zero, and the alarm is cancelled only when the last client
        // leaves.
        if (sClientsCnt > 0) {
            sClientsCnt -= 1;
        }
        if (sClientsCnt <= 0 && sAlarmsEnabled) {
            sAlarmsEnabled = false;
            sClientsCnt = 0;
            Context ctx = App.getAppContext();
            Intent intent = new Intent(ACTION_AUTO_UPDATE);
            intent.setClass(ctx, WidgetTimerReceiver.class);
            // Built exactly like the scheduling intent so the cancel matches the scheduled alarm.
            PendingIntent paintent = PendingIntent.getBroadcast(ctx,
                                                                ALARM_ID,
                                                                intent,
                                                                PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager almg = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            almg.cancel(paintent);
        }
    }
    
    public static void configureActivateAppArea(Context ctx, int wid, RemoteViews view, int babout) {
        Intent ia = new Intent(ctx, WidgetTimerReceiver.class);
        ia.setAction(ACTION_ON_BRING_APP);
        ia.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        // Tapping the given view broadcasts ACTION_ON_BRING_APP back to this receiver.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, ia, 0);
        view.setOnClickPendingIntent(babout, pi);
    }
    
    public WidgetTimerReceiver() {
        super();
    }
    
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action, or with an unknown one, are ignored.
        if (action != null) {
            if (action.equals(ACTION_AUTO_UPDATE)) {
                
                WidgetTimerReceiver.updateAllWidgets(ctx, true, null);
                
            } else if (action.equals(ACTION_ON_REFRESH_CLICK)) {
                
                onRefreshAction(ctx);
                
            } else if (action.equals(ACTION_ON_BRING_APP)) {
                
                MainActivity.bringAppToFront(ctx);

            }
        }
    }

    protected void onRefreshAction(final Context ctx) {
        //- perform sync here, then update all widgets
        //- set the spinning indicator to "running" while syncing, or at least take 1 sec
        boolean perform_dummy = !App.getSettings().syncEnabled();
        
        if (!perform_dummy) {
            // Created on the receiver's thread, so the delayed fallback runs on that thread's
            // looper.
            final Handler handler = new Handler();
            //- in the meantime, if this runs, disable spinner, update the UI
            final Runnable run_disable = new Runnable() {
                @Override
                public void run() {
                    if (WidgetTimerReceiver.sUpdating) {
                        WidgetTimerReceiver.sUpdating = false;
                        WidgetTimerReceiver.updateAllWidgets(ctx, false, null);
                    }
                }
            };
            
            // On completion the fallback is removed, the spinner is cleared and widgets are
            // redrawn; on failure the app is brought forward when an activity is on top.
            int sres = SyncUtils.performSync(true, new SyncCallback() {
                @Override
                public void onSyncCompleted(boolean success, Object result) {
                    handler.removeCallbacks(run_disable);
                    if (WidgetTimerReceiver.sUpdating) {
                        WidgetTimerReceiver.sUpdating = false;
                        WidgetTimerReceiver.updateAllWidgets(ctx, false, null);
                        if (!success && App.getTopActivity(false) != null ) {
                            MainActivity.bringAppToFront(ctx);
                        }
                    }
                }
            });
            // For any result other than 1 the spinner is shown, with a 60-second fallback to clear
            // it if no completion arrives; a result of 1 redraws without the spinner, brings the
            // app forward and stops.
            if (sres != 1) {
                handler.postDelayed(run_disable, 60*1000);
            } else {
                updateAllWidgets(ctx, false, null);
                MainActivity.bringAppToFront(ctx);
                
                return;
            }
        }

        //- start the wheel spinning here
        sUpdating = true;
        // Redraws every widget so the running indicator appears.
        updateAllWidgets(ctx, false, null);
        
        //- set up the fast timer to remove the progress indicator
        if (perform_dummy) {
            // With sync disabled there is no completion to wait for, so the spinner is cleared
            // after one second.
            Handler uhandler = new Handler();
            uhandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sUpdating = false;
                    updateAllWidgets(ctx, false, null);
                }
            }, 1*1000);
        }
    }

    public static boolean isUpdating() {
        return sUpdating;
    }
    
    /**
     * A null cprvd refreshes every recorded class; timer mode lets each provider decide through
     * onTimerUpdate, while other calls redraw every widget of the class. A fresh provider instance
     * is made per call, so shared state must live in static fields.
     */
    protected static void updateAllWidgets(Context ctx, boolean timer, Class cprvd) {
        AppWidgetManager amgr = AppWidgetManager.getInstance(ctx);
        if (sProviderClasses == null) {
            return;
        }

        for (Class c : sProviderClasses) {
            if (cprvd == null || cprvd == c) {
                
                ComponentName wcom = new ComponentName(ctx.getPackageName(), c.getName());
                int[] wids = amgr.getAppWidgetIds(wcom);
                if (wids != null && wids.length > 0) {
                    Object wo = JavaHelper.invokeCtor(c);
                    if (wo instanceof BaseWidgetProvider) {
                        BaseWidgetProvider wpr = (BaseWidgetProvider)wo;
                        if (timer) {
                            wpr.onTimerUpdate(ctx, amgr, wids);

                        } else {
                            for (int wid : wids) {
                                wpr.updateSingleWidget(ctx, amgr, wid);
                            }
                        }//-if-else
                    }
                }//-if.reg.# of instances
                
            }
        }//-for.providers
    }
    
}
