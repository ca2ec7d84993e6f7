/*
 * Builds the app's info screen: a version line, entries that compose bug-report, mistranslation
 * and recommend-to-a-friend emails, and entries that open the product web, Facebook and Twitter
 * pages. showInfo picks how the screen is presented: on tablets it shows this fragment as a
 * dialog, and on other devices it starts InfoActivity. Once the root view exists,
 * onRootViewCreated localizes the labels, fills in the version text and attaches one click
 * listener per entry. Each listener assembles its localized subject, body or URL only when it is
 * clicked and hands the result to ExtActivities.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.settings.InfoActivity;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.ExtActivities;

public class InfoFragment extends ActivityDialogFragment {

    /**
     * On the tablet path the parent is cast to AppCompatActivity, so it must be one, or the cast
     * throws. The dialog is registered under the tag "info_dlg" and gets the argument "is_dialog"
     * set to true.
     */
    public static void showInfo(Activity parent) {
        if (App.getIsPad()) {
            InfoFragment fragment = new InfoFragment();
            fragment.setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light);
            Bundle arguments = new Bundle();
            arguments.putBoolean("is_dialog", true);
            fragment.setArguments(arguments);
            fragment.show(((AppCompatActivity) parent).getSupportFragmentManager(), "info_dlg");

        } else {
            parent.startActivity(new Intent(parent, InfoActivity.class));
        }
    }

    /**
     * Only a localized "Close" label is given for the positive button; the negative label is set
     * to null, so no text is supplied for it.
     */
    public InfoFragment() {
        super();
        mDialogPositiveButtonText = Global.getLocalizedString("Close");
        mDialogNegativeButtonText = null;

    }

    @Override
    protected void onRootViewCreated(View rootView, Bundle savedInstanceState) {
        super.onRootViewCreated(rootView, savedInstanceState);

        AndroidUtils.localizeWidget(rootView, R.id.info_label_bug);
        AndroidUtils.localizeWidget(rootView, R.id.info_label_translate);
        AndroidUtils.localizeWidget(rootView, R.id.info_label_friend);
        AndroidUtils.localizeWidget(rootView, R.id.info_label_website);


        // The build number is boxed to Integer so that it can be passed as a string; it fills the
        // format together with the version string.
        String versionString = Global.getLocalizedString("STVersionFormat", App.getVersionString(), ((Integer)App.getBuildNumber()).toString());
        ((TextView)rootView.findViewById(R.id.label_version)).setText(versionString);

        // bug report
        rootView.findViewById(R.id.container_bug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subject carries the app name and version, and the body carries the device
                // name and system version, all read at click time.
                String subject = Global.getLocalizedString("STBugReportMessageSubject", App.getAppName(), App.getVersionString());
                String body    = Global.getLocalizedString("STBugReportAndroidMessageBody", App.getDeviceName(), App.getSystemVersion());
                ExtActivities.sendEmail(App.getSupportEmail(), subject, body, getActivity());
            }
        });

        // mistranslation report
        rootView.findViewById(R.id.container_translate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = Global.getLocalizedString("STMistranslationMessageSubject", App.getAppName(), App.getVersionString());
                String body    = Global.getLocalizedString("STMistranslationAndroidMessageBody", App.getLanguageName(), App.getAppName(), App.getDeviceName(), App.getSystemVersion());
                ExtActivities.sendEmail(App.getSupportEmail(), subject, body, getActivity());
            }
        });

        // email friend
        rootView.findViewById(R.id.container_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = Global.getLocalizedString("STFriendMessageSubject");
                String body    = Global.getLocalizedString("STFriendMessageBodyAndroid");
                // A friend recommendation has no preset recipient, so null is passed where the
                // support address goes in the other emails.
                ExtActivities.sendEmail(null, subject, body, getActivity());
            }
        });

        // product web site
        rootView.findViewById(R.id.container_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtActivities.openURL(App.getProductPage(), getActivity());
            }
        });

        // facebook
        rootView.findViewById(R.id.container_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the website entry, which uses App.getProductPage, the Facebook and
                // Twitter links are read from string resources.
                ExtActivities.openURL(App.getAppResources().getString(R.string.product_fb_page), getActivity());
            }
        });

        // twitter
        rootView.findViewById(R.id.container_tw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtActivities.openURL(App.getAppResources().getString(R.string.product_tw_page), getActivity());
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_info;
    }
}
