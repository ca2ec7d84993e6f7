/*
 * Sync account registration form, shown either as a dialog or as activity content. onCreateAccount
 * checks the email format, a password length of 4 to 32 and the confirmation match, showing a
 * toast and stopping at the first failure. It then shows a non-cancelable progress dialog and
 * calls SyncUtils.createAccount. On success the UI closes: dialog mode then calls
 * SyncUIUtils.onAccountCreated, and activity mode sets RESULT_OK. On failure an alert shows the
 * server's title and description. The SyncOptionsNotifier hears of the dismissal from the negative
 * button, from view destruction in activity mode, and from closing the error alert in dialog mode.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.SyncResult;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;
import com.pelvelio.istudiezpro.utils.SyncUIUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

public class SyncCreateAccFragment extends ActivityDialogFragment {
    /**
     * Opens with the keyboard shown and labels the dialog's positive button as register.
     */
    public SyncCreateAccFragment() {
        mShowKeyboardOnStart = true;
        mDialogPositiveButtonText = Global.getLocalizedString("STRegisterButton");
    }

    @Override
    protected void onRootViewCreated(View view, Bundle savedInstanceState) {
        super.onRootViewCreated(view, savedInstanceState);
        AndroidUtils.localizeWidget(view, R.id.label_email);
        AndroidUtils.localizeWidget(view, R.id.label_password);
        AndroidUtils.localizeWidget(view, R.id.label_password2);
        ((EditText)view.findViewById(R.id.email)).setHint(
                Global.getLocalizedString("STLoginPlaceholder"));
        ((EditText)view.findViewById(R.id.password)).setHint(
                Global.getLocalizedString("STPasswordPlaceholder"));
        ((EditText)view.findViewById(R.id.password2)).setHint(
                Global.getLocalizedString("STConfirmPasswordPlaceholder"));

        Button button = (Button)view.findViewById(R.id.button_create);
        // In dialog mode the inline button is hidden because the dialog's positive button calls
        // the same onCreateAccount.
        if (isDialog()) {
            button.setVisibility(View.GONE);
        }
        else {
            AndroidUtils.localizeWidget(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCreateAccount();
                }
            });
        }
    }

    @Override
    protected boolean onPositiveButton(AlertDialog dialog) {
        // onCreateAccount returns false on every path, so false is passed on here in every case;
        // on success the UI is closed by dismissUI in the callback instead.
        return onCreateAccount();
    }

    @Override
    protected void onNegativeButton() {
        SyncOptionsFragment.SyncOptionsNotifier.getNotifier().onLoginUIDismissed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Activity mode reports dismissal here. Dialog mode reports it from the negative button or
        // from the error alert's dismiss listener.
        if (!isDialog()) {
            SyncOptionsFragment.SyncOptionsNotifier.getNotifier().onLoginUIDismissed();
        }
    }

    boolean onCreateAccount() {
        View root = getRootView();
        final String ema = ((EditText)root.findViewById(R.id.email)).getText().toString();
        String pw = ((EditText)root.findViewById(R.id.password)).getText().toString();
        String pw2 = ((EditText)root.findViewById(R.id.password2)).getText().toString();
        if (!FormatUtils.isValidEmailAddress(ema)) {
            Toast.makeText(getContext(), Global.getLocalizedString("STBadLogin"), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Length bounds are inclusive: a password of 3 characters is rejected, 4 through 32 pass,
        // and 33 is rejected.
        if (pw.length() < 4 || pw.length() > 32) {
            Toast.makeText(getContext(), Global.getLocalizedString("STLengthPasswordError"), Toast.LENGTH_SHORT).show();
            return false;
        }

        // An exact comparison, so passwords differing only in letter case count as a mismatch.
        if (pw.compareTo(pw2) != 0) {
            Toast.makeText(getContext(), Global.getLocalizedString("STPasswordsDoesntMatch"), Toast.LENGTH_SHORT).show();
            return false;
        }

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(Global.getLocalizedString("STConnectionProgressLabel"));
        // Not cancelable, so the progress dialog stays up until the callback dismisses it.
        progress.setCancelable(false);
        AlertUtils.showDialogSafe(progress);
        SyncUtils.createAccount(ema, pw, new SyncUtils.SyncOperationCallback() {
            @Override
            public void onSyncOperationComplete(boolean success, SyncResult result) {
                progress.dismiss();
                if (success) {
                    AppCompatActivity activity = null;
                    // The activity is read before dismissUI so that onAccountCreated can still
                    // receive it after the dialog has closed.
                    if (isDialog()) {
                        activity = (AppCompatActivity) getActivity();
                    }
                    else {
                        // In activity mode the result is set before closing, so the caller
                        // receives RESULT_OK.
                        getActivity().setResult(Activity.RESULT_OK, null);
                    }
                    dismissUI();
                    if (activity != null) {
                        SyncUIUtils.onAccountCreated(activity);
                    }
                }
                else {
                    AlertDialog.Builder builder = createAlertBuilder();
                    // Without a result the alert falls back to the generic STSyncError title and
                    // shows no message.
                    builder.setTitle(result != null ? result.title : Global.getLocalizedString("STSyncError"));
                    if (result != null)
                        builder.setMessage(result.descr);
                    builder.setPositiveButton(Global.getLocalizedString("OK"), null);
                    AlertDialog dialog = AlertUtils.showAlertSafe(builder);
                    // Only dialog mode notifies when the alert closes; in activity mode the form
                    // stays open for another try.
                    if (isDialog()) {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                SyncOptionsFragment.SyncOptionsNotifier.getNotifier().onLoginUIDismissed();
                            }
                        });
                    }
                }
            }
        });
        // The outcome arrives later through the callback, so the return value never signals
        // success.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sync_create;
    }

    @Override
    public int getActivityMenuId() {
        return 0;
    }
}
