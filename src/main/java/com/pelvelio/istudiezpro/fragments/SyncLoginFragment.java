/*
 * Sync login form, shown either as a dialog or as activity content. It prefills the last email
 * and, on the first resume after the view is built, focuses the password field if an email is
 * present, otherwise the email field. onLogin checks the email format and a password length of 4
 * to 32, then calls SyncUtils.loginUser behind a progress dialog. Success closes the UI, and
 * failure only notifies the SyncOptionsNotifier. Forgot-password, reached from the neutral button
 * in dialog mode or from the restore label in activity mode, goes to onRestorePassword.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.SyncResult;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FormatUtils;
import com.pelvelio.istudiezpro.utils.SyncUIUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

public class SyncLoginFragment extends ActivityDialogFragment {
    /**
     * Activity result code set when the user asks to restore the password in activity mode.
     */
    public static final int LOGIN_RESULT_RESTORE = 100;
    /**
     * Set in onRootViewCreated and cleared on the next resume, so the focus choice happens once
     * per view creation rather than on every resume.
     */
    boolean mCheckFocus;

    public SyncLoginFragment() {
        mShowKeyboardOnStart = true;
        mDialogPositiveButtonText = Global.getLocalizedString("STLoginButton");
        mDialogNeutralButtonText = Global.getLocalizedString("STForgotPassword");
    }

    @Override
    protected void onRootViewCreated(View view, Bundle savedInstanceState) {
        super.onRootViewCreated(view, savedInstanceState);
        AndroidUtils.localizeWidget(view, R.id.label_email);
        AndroidUtils.localizeWidget(view, R.id.label_password);
        final EditText emailWidget = (EditText)view.findViewById(R.id.email);
        emailWidget.setHint(Global.getLocalizedString("STLoginPlaceholder"));
        emailWidget.setText(Global.syncLastEmail(Global.SYNC_EMAIL_AUTO));

        ((EditText)view.findViewById(R.id.password)).setHint(Global.getLocalizedString("STPasswordPlaceholder"));

        Button button = (Button)view.findViewById(R.id.button_login);
        TextView restore = (TextView)view.findViewById(R.id.label_restore);

        // In dialog mode the inline button and restore label are hidden, because the dialog's
        // positive and neutral buttons call the same actions.
        if (isDialog()) {
            button.setVisibility(View.GONE);
            restore.setVisibility(View.GONE);
        }
        else {
            AndroidUtils.localizeWidget(restore);
            AndroidUtils.localizeWidget(button);

            restore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRestorePassword();
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLogin();
                }
            });
        }

        mCheckFocus = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCheckFocus) {
            mCheckFocus = false;
            EditText email = (EditText)getRootView().findViewById(R.id.email);
            // A prefilled email means the password field gets the focus; an empty email field
            // keeps it.
            if (email.getText().toString().length() > 0) {
                // Set focus to password
                getRootView().findViewById(R.id.password).requestFocus();
            }
            else {
                email.requestFocus();
            }
        }
    }

    @Override
    protected boolean onPositiveButton(AlertDialog dialog) {
        hideKeyboard();
        onLogin();
        // Returns true whether or not validation passes, because onLogin reports problems through
        // toasts and the callback.
        return true;
    }

    @Override
    protected void onNegativeButton() {
        hideKeyboard();
        SyncOptionsFragment.SyncOptionsNotifier.getNotifier().onLoginUIDismissed();
    }

    @Override
    protected void onNeutralButton() {
        hideKeyboard();
        // Dismissal is reported before onRestorePassword closes this UI and hands over to the
        // restore flow.
        SyncOptionsFragment.SyncOptionsNotifier.getNotifier().onLoginUIDismissed();
        onRestorePassword();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Same rule as on the registration form: only activity mode reports dismissal on destroy.
        if (!isDialog()) {
            SyncOptionsFragment.SyncOptionsNotifier.getNotifier().onLoginUIDismissed();
        }
    }

    private void onLogin() {
        View root = getRootView();
        final String ema = ((EditText)root.findViewById(R.id.email)).getText().toString();
        String pw = ((EditText)root.findViewById(R.id.password)).getText().toString();
        if (!FormatUtils.isValidEmailAddress(ema)) {
            Toast.makeText(getContext(), Global.getLocalizedString("STBadLogin"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Inclusive bounds: 3 characters fail, while 4 and 32 pass.
        if (pw.length() < 4 || pw.length() > 32) {
            Toast.makeText(getContext(), Global.getLocalizedString("STLengthPasswordError"), Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog dlg = SyncUIUtils.showProgressDialog(getContext());
        SyncUtils.loginUser(ema, pw, new SyncUtils.SyncOperationCallback() {
            @Override
            public void onSyncOperationComplete(boolean success, SyncResult result) {
                dlg.dismiss();
                if (success) {
                    dismissUI();
                }
                else {
                    // A failed login shows no alert here; it only notifies the options notifier
                    // and leaves the form open.
                    SyncOptionsFragment.SyncOptionsNotifier.getNotifier().onLoginUIDismissed();
                }
            }
        });
    }

    void onRestorePassword() {
        // The activity is read before dismissUI so that it can still be passed to showRestoreUI.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (isDialog()) {
            dismissUI();
            SyncUIUtils.showRestoreUI(activity);
        }
        else {
            // Activity mode sets the result code 100 before closing instead of opening the restore
            // UI itself.
            activity.setResult(LOGIN_RESULT_RESTORE);
            dismissUI();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sync_login;
    }

    @Override
    public int getActivityMenuId() {
        return 0;
    }
}
