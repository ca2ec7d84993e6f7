/*
 * Tracks at most one dialog and one popup menu for the activity, so that showing a new dialog
 * first dismisses the previous one, and onPause dismisses whatever is still tracked so neither
 * outlives the visible window. activityFromContext unwraps ContextWrapper layers until it reaches
 * this activity type, and returns null if none is found.
 */
package com.pelvelio.istudiezpro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.AppCompatActivity;
import android.widget.PopupMenu;

public class BaseAppCompatActivity extends AppCompatActivity {
    Dialog mCurrentDialog;
    PopupMenu mCurrentPopup;

    /**
     * Walks the getBaseContext() chain; a wrapper around the activity resolves after one step, and
     * the loop stops with null once the context is no longer a ContextWrapper.
     */
    public static BaseAppCompatActivity activityFromContext(Context context) {
        BaseAppCompatActivity activity = null;

        if (context instanceof BaseAppCompatActivity)
            activity = (BaseAppCompatActivity) context;

        while (activity == null && context instanceof ContextWrapper) {
            context = ((ContextWrapper)context).getBaseContext();

            if (context instanceof BaseAppCompatActivity)
                activity = (BaseAppCompatActivity) context;
        }

        return activity;
    }

    public AlertDialog showAlert(AlertDialog.Builder builder) {
        if (mCurrentDialog != null)
            mCurrentDialog.dismiss();

        // builder.show() builds and displays the dialog in one call; it is stored so the next show
        // call or onPause can dismiss it.
        mCurrentDialog = builder.show();

        return (AlertDialog)mCurrentDialog;
    }

    public void showDialogSafe(Dialog dialog) {
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        dialog.show();
        mCurrentDialog = dialog;
    }

    public void showPopup(PopupMenu popup) {
        mCurrentPopup = popup;

        // Passing null clears the tracked popup and shows nothing.
        if (mCurrentPopup == null) return;

        mCurrentPopup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Clearing the field when the user dismisses the menu keeps onPause from
                // dismissing a popup that is already gone.
                menu.setOnDismissListener(null);
                mCurrentPopup = null;
            }
        });

        mCurrentPopup.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        if (mCurrentPopup != null) {
            // The listener is removed first so that dismissing here does not run the callback
            // above.
            mCurrentPopup.setOnDismissListener(null);
            mCurrentPopup.dismiss();
            mCurrentPopup = null;
        }

        super.onPause();
    }
}
