/*
 * Shows an alert dialog that asks for an email address and, on confirm, passes it to
 * SyncUtils.unlockFullVersion while a spinner replaces the input field. The field is prefilled
 * from Global.syncLastEmail(0). The positive button's real click handler is attached only once the
 * dialog is shown, so a click does not dismiss the dialog on its own. The mFetching flag is shared
 * by that handler and the request's completion callback, and it blocks repeat requests until the
 * callback clears it. The dialog closes only when the request reports success.
 */
package com.pelvelio.istudiezpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.SyncResult;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

public class UnlockSyncDialog {

    /**
     * Dialog built by the latest show call; the click handler reaches its window through this
     * field to hide the keyboard.
     */
    Dialog mDialog;
    /**
     * True from the moment a request is sent until its completion callback runs.
     */
    boolean mFetching;
    boolean mApplyChanges;

    public void show(Context ctx)
    {
        mFetching = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // A null listener here is a placeholder; onShow swaps in a View listener, which replaces
        // the default behaviour of dismissing on every click.
        builder.setPositiveButton(Global.getLocalizedString("STRestorePurchaseButton"), null);
        builder.setTitle(Global.getLocalizedString("STRestorePurchaseQuestionLabelTitle"));
        builder.setMessage(Global.getLocalizedString("STRestorePurchaseQuestionLabelDescription"));

        // ctx must lead to an Activity, because the layout is inflated with that Activity's
        // inflater.
        Activity act = AndroidUtils.getActivityFromContext(ctx);

        LayoutInflater inflater = act.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_sync_unlock, null);
        final ProgressBar bar = (ProgressBar)v.findViewById(R.id.progress_circle);
        // The spinner stays hidden until a request starts.
        bar.setVisibility(View.GONE);

        final EditText mailField = (EditText)v.findViewById(R.id.field_email);
        mailField.setText(Global.syncLastEmail(0));

        builder.setView(v);

        mDialog = builder.create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // Selecting the prefilled address lets the user overwrite it by typing.
                mailField.selectAll();
                final Button btn = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Extra guard next to the disabled button, so a second tap during a
                        // request sends nothing.
                        if (mFetching){return;}

                        final String email = mailField.getText().toString();
                        if (FormatUtils.isValidEmailAddress(email)) {
                            mApplyChanges = true;
                            // Hide the keyboard, swap the field for the spinner and disable the
                            // button before the asynchronous call starts.
                            AndroidUtils.hideKeyboard(mDialog.getWindow().getDecorView());
                            mFetching = true;
                            bar.setVisibility(View.VISIBLE);
                            mailField.setVisibility(View.GONE);
                            final Button button = btn;
                            button.setEnabled(false);

                            SyncUtils.unlockFullVersion(email, new SyncUtils.SyncOperationCallback() {
                                @Override
                                public void onSyncOperationComplete(boolean success, SyncResult result) {

                                    // The UI is restored whatever the outcome, so after a failure
                                    // the user can edit the address and retry in the same dialog.
                                    mFetching = false;
                                    bar.setVisibility(View.GONE);
                                    mailField.setVisibility(View.VISIBLE);
                                    button.setEnabled(true);

                                    if (success)
                                    {
                                        Toast.makeText(ctx, Global.getLocalizedString("UpgradeConfirmEmailWasSent"), Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                    else
                                    {
                                        Toast.makeText(ctx, Global.getLocalizedString("UpgradeConfirmEmailSendingFailed"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        else {
                            // A malformed address only shows a toast; the dialog stays open and no
                            // request is sent.
                            Toast.makeText(ctx, Global.getLocalizedString("STBadLogin"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }});

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        AlertUtils.showDialogSafe(mDialog);
    }
}
