/*
 * Handles the alarm broadcast by posting a status-bar notification for each current notification
 * that Global enumerates, then re-arms the next alarm through LocalNotificationsManager. Each
 * notification opens NotificationActivity with the notification type and object UID as extras, and
 * plays the sound chosen in settings for its kind. On Android O and later it first registers the
 * channel that the shared builder posts to. The callback returns false once ten notifications have
 * been posted.
 */
package com.pelvelio.istudiezpro.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.activities.NotificationActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NotificationEnumCallback;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.settings.SoundsDataSource;

public class LocalNotificationsReceiver extends BroadcastReceiver {
    
    /**
     * Reset at the start of each onReceive and read by the enumeration callback to count the
     * notifications posted.
     */
    int mNtfCount;
    
    /**
     * The switch clears the lowest bit before matching: 3 maps to class, 5 to exam, 7 to
     * assignment, and 1 becomes 0 and falls through to the default case.
     */
    static final int NTF_TYPE_ALLDAY = 1;
    static final int NTF_TYPE_CLASS = 2;
    static final int NTF_TYPE_EXAM = 4;
    static final int NTF_TYPE_ASS = 6;
    
    static final String NTF_CHANNEL_ID = "ISTD_CHANNEL";
    
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        final Context ctx = App.getAppContext();
        
        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Runs on every broadcast; creating a channel whose id already exists does not reset
            // the settings it was first created with.
            NotificationChannel channel = new NotificationChannel(NTF_CHANNEL_ID, App.getAppName() + " Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        
        // One builder is shared by every notification posted in this broadcast, and each callback
        // overwrites the fields it sets.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NTF_CHANNEL_ID);
        
        final SettingsStorage settings = App.getSettings();
        
        mNtfCount = 0;
        Global.enumerateCurrentNotifications(new NotificationEnumCallback()
        {
            @Override
            public boolean enumerateNotification(String alarmName, String title, String description, int type, String objectUID)
            {
                Intent intent = new Intent(ctx, NotificationActivity.class);
    
                Bundle extras = new Bundle();
                extras.putInt(LocalNotificationsManager.ARG_NTF_TYPE_KEY, type);
                extras.putString(LocalNotificationsManager.ARG_NTF_OBJECT_UID_KEY, objectUID);
    
                intent.putExtras(extras);
                
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);
                
                int objectID;
                try
                {
                    // A UID that is not a decimal integer falls back to 0.
                    objectID = Integer.parseInt(objectUID);
                }
                catch (NumberFormatException e)
                {
                    objectID = 0;
                }
                
                // For example, object 42 of type 4 gets id 4000042; the same object and type
                // always map to the same id, so a repost replaces the earlier notification. Every
                // non-numeric UID of one type shares the id type × 1000000.
                final int ntfID = objectID + 1000000*type;
                
                // The id doubles as the request code, so notifications with different ids keep
                // separate PendingIntents and extras, while FLAG_UPDATE_CURRENT refreshes the
                // extras for a repeated id.
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, ntfID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                final String appName = App.getAppName();
                
                Uri ntfSoundUri = null;
                switch (type & 0xFE)
                {
                    case NTF_TYPE_CLASS:
                    {
                        ntfSoundUri = SoundsDataSource.getUriForSoundId(settings.classesSoundId(), ctx);
                        break;
                    }
                    case NTF_TYPE_EXAM:
                    {
                        ntfSoundUri = SoundsDataSource.getUriForSoundId(settings.examsSoundId(), ctx);
                        break;
                    }
                    case NTF_TYPE_ASS:
                    {
                        ntfSoundUri = SoundsDataSource.getUriForSoundId(settings.assignmentsSoundId(), ctx);
                        break;
                    }
                    default:
                    {
                        // Any other type, including all-day, uses sound id 0.
                        ntfSoundUri = SoundsDataSource.getUriForSoundId(0, ctx);
                        break;
                    }
                }
                
                builder.setContentTitle(title)
                       .setContentText(description)
                       .setTicker(appName)
                       .setSmallIcon(R.drawable.icon_app_simple)
                       .setAutoCancel(true)
                       .setVibrate(new long[]{100,300,200})
                       .setContentIntent(pendingIntent);
                
                if (null != ntfSoundUri)
                {
                    builder.setSound(ntfSoundUri);
                }
    
                final Notification notification = builder.build();
    
                try
                {
                    // If posting throws SecurityException, it is retried once with vibration and
                    // sound cleared; a failed retry is only logged, and the item still counts
                    // toward the total.
                    notificationManager.notify(ntfID, notification);
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
        
                    try
                    {
                        builder.setVibrate(null);
                        builder.setSound(null);
                        Notification newNotification = builder.build();
                        notificationManager.notify(ntfID, newNotification);
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                    }
                }
                
                ++mNtfCount;
                // True for the first nine calls and false from the tenth on.
                return mNtfCount < 10;
            }
        }, true);
    
        // The alarm set through AlarmManager.set fires once, so the next one is scheduled after
        // posting.
        LocalNotificationsManager.getManager().refreshNextNotification();
    }
}
