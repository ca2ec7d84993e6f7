/*
 * Started from a notification, this activity finishes itself at once. It then passes the
 * notification type and object uid from the intent extras to MainActivity.processNtfItem, using
 * the parent activity as context when there is one and the application context otherwise.
 */
package com.pelvelio.istudiezpro.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.MainActivity;

public class NotificationActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // retrive extras...
        Bundle extras = getIntent().getExtras();

        // initialization....
        Context ctx = getParent();
        // getParent is null unless this activity is embedded in another one, so normally the
        // application context is used.
        if (ctx == null)
            ctx = App.getAppContext();

        // forward to super...
        super.onCreate(savedInstanceState);

        // remove this one...
        finish();

        // now process the notification
        if (extras != null)
        {
            // extract the data...
            int ntfType = extras.getInt("ntf_type");
            // A missing ntf_type extra reads as 0 through getInt's default.
            String uid = extras.getString("ntf_obj_uid");

            MainActivity.processNtfItem(ctx, ntfType, uid);
        }
    }
}
