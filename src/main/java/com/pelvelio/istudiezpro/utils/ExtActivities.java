/*
 * Opens a web URL, the phone dialer or an email chooser from an activity. Each returns true once
 * the intent has started; when no activity can handle it, each shows a long toast and returns
 * false.
 */
package com.pelvelio.istudiezpro.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.pelvelio.istudiezpro.bridge.Global;

public class ExtActivities
    {

    public static boolean openURL(String url, Activity act)
        {
        try
            {
            if (!url.startsWith("http://" ) && !url.startsWith("https://"))
                url = "http://" + url;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            act.startActivity(intent);
            return true;
            }
        catch (ActivityNotFoundException ae)
            {
            Toast toast = Toast.makeText(act, "Please install a webbrowser", Toast.LENGTH_LONG);
            toast.show();
            return false;
            }
        }


    public static boolean callPhone(String phone, Activity act)
    {
        try
            {
            // tel: is prepended when absent; ACTION_DIAL opens the dialer with the number filled
            // in rather than placing the call.
            if (!phone.startsWith("tel:"))
                phone = "tel:" + phone;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
            act.startActivity(intent);
            return true;
            }
        catch (ActivityNotFoundException ae)
            {
            Toast toast = Toast.makeText(act, "Please install a dialer", Toast.LENGTH_LONG);
            toast.show();
            return false;
            }
    }


    public static boolean sendEmail(String txtTo, String txtSubject, String txtBody, Activity act)
        {
        boolean hadSuccess = false;
        try
            {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            // Null arguments leave out the matching extra, and the recipient is wrapped in a
            // one-element array as EXTRA_EMAIL expects.
            if (txtTo != null)
                email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { txtTo });
            if (txtSubject != null)
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, txtSubject);
            if (txtBody != null)
                email.putExtra(android.content.Intent.EXTRA_TEXT, txtBody);
            act.startActivity(Intent.createChooser(email, Global.getLocalizedString("STSendEmail")));
            hadSuccess = true;
            }
        catch (ActivityNotFoundException ex)
            {
            Toast toast = Toast.makeText(act, Global.getLocalizedString("STNoMailAccountsAlertMessage"), Toast.LENGTH_LONG);
            toast.show();
            }
        return hadSuccess;
        }
    }
