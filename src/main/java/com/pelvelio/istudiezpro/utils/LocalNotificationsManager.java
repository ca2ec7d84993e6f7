/*
 * Keeps a single alarm armed for the next notification time reported by Global. The lazily created
 * singleton computes that time in its constructor and registers itself as a notifications-changed
 * listener, so each event fired there re-arms or cancels the alarm. The alarm broadcasts to
 * LocalNotificationsReceiver, which calls refreshNextNotification again after posting. A fixed
 * request code and intents copied from one shared prototype make every PendingIntent here refer to
 * the same alarm.
 */
package com.pelvelio.istudiezpro.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;

import java.util.Calendar;
import java.util.UUID;

public class LocalNotificationsManager implements NativeEventCallback
{
    public static final String NTF_TAG = "iStudiezNotificationTask";
    
    public final static String ARG_NTF_TYPE_KEY = "ntf_type";
    public final static String ARG_NTF_OBJECT_UID_KEY = "ntf_obj_uid";
    
    /**
     * Volatile flag for double-checked locking; sManager is written before the flag, so any thread
     * that sees true also sees the manager.
     */
    static volatile Boolean sInitialized = false;
    static LocalNotificationsManager sManager;
    public static LocalNotificationsManager getManager()
    {
        if (!sInitialized)
        {
            synchronized (LocalNotificationsManager.class)
            {
                if (!sInitialized)
                {
                    sManager = new LocalNotificationsManager();
                    sInitialized = true;
                }
            }
        }
    
        return sManager;
    }
    
    static final int NTF_BROADCAST_CODE = 53704;
    
    static Intent sNtfIntentPrototype = null;
    public static Intent createNotificationIntent(Context context)
    {
        // The prototype is built once, and each call returns a fresh copy with the receiver class
        // set. Action, category and component therefore stay identical across calls, which
        // PendingIntent matching relies on.
        if (null == sNtfIntentPrototype)
        {
            sNtfIntentPrototype = new Intent("android.media.action.DISPLAY_NOTIFICATION");
            sNtfIntentPrototype.addCategory("android.intent.category.istudiezpro.broadcast");
        }
        
        Intent out = new Intent(sNtfIntentPrototype);
        out.setClass(context, LocalNotificationsReceiver.class);
        return out;
    }
    
    String mUUID;
    
    public void refreshNextNotification()
    {
        final Context context = App.getAppContext();
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        final int intervalInSeconds = Global.getNextNotificationTime();
    
        // A negative interval means there is no upcoming notification.
        if (intervalInSeconds < 0)
        {
            // NO NEXT NOTIFICATION
            PendingIntent intent = PendingIntent.getBroadcast(
                    context,
                    NTF_BROADCAST_CODE,
                    createNotificationIntent(context),
                    PendingIntent.FLAG_NO_CREATE);
        
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancel runs
            // only on an alarm that was actually scheduled.
            if (null != intent)
            {
                alarmManager.cancel(intent);
            }
        }
        else
        {
            PendingIntent intent = PendingIntent.getBroadcast(
                    context,
                    NTF_BROADCAST_CODE,
                    createNotificationIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        
            // one task
            Calendar intendedTime = Calendar.getInstance();
            // For example, an interval of 90 schedules a wall-clock alarm 90 seconds from now;
            // set() with the same PendingIntent replaces any earlier alarm, and RTC_WAKEUP wakes
            // the device for it.
            intendedTime.add(Calendar.SECOND, intervalInSeconds);
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    intendedTime.getTimeInMillis(),
                    intent);
        }
    }
    
    LocalNotificationsManager()
    {
        // Refreshes before registering, so the alarm is correct even if no event ever fires.
        refreshNextNotification();
        Global.addNotificationsChangedListener(this, 0);
    }
    
    @Override
    public String getListenerUUID()
    {
        // Generated lazily and then kept for the object's lifetime, so this listener reports the
        // same id on every call.
        if (null == mUUID)
        {
            mUUID = UUID.randomUUID().toString();
        }
        
        return mUUID;
    }
    
    @Override
    public void onNativeEventFired(int eventID)
    {
        // The event id is ignored; every event triggers a full recompute.
        refreshNextNotification();
    }
}
