/*
 * Asks for an email address and requests a password-restore message for it. The field is prefilled
 * and focused on the first resume after the view is built. Sending goes through onRestorePassword,
 * from the dialog's positive button or, outside dialog mode, from a button in the layout. A
 * non-cancelable progress dialog covers the asynchronous request. Success shows a confirmation
 * whose dismissal opens the login UI (dialog mode) or sets RESULT_RESTORED on the activity;
 * failure shows an error alert.
 */
package com.pelvelio.istudiezpro.fragments;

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

public class SyncRestoreFragment extends ActivityDialogFragment
{
	public SyncRestoreFragment()
	{
		mShowKeyboardOnStart = true;
		mDialogPositiveButtonText = Global.getLocalizedString("STSendEmail");
	}

	@Override
	public int getActivityMenuId()
	{
		return 0;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_sync_restore;
	}

	/**
	 * Result code set on the hosting activity after a successful restore outside dialog mode.
	 */
	public static final int RESULT_RESTORED = 100;

	@Override
	public CharSequence getTitle()
	{
		return Global.getLocalizedString("STRestorePassword");
	}

	@Override
	protected void onRootViewCreated(final View layout, final Bundle savedInstanceState)
	{
		super.onRootViewCreated(layout, savedInstanceState);

		//text labels
		AndroidUtils.localizeWidget(layout, R.id.label_email);

		EditText emailText = (EditText)layout.findViewById(R.id.email);
		emailText.setHint(Global.getLocalizedString("STLoginPlaceholder"));
		emailText.setText(Global.syncLastEmail(Global.SYNC_EMAIL_AUTO));

		Button restoreButton = (Button)layout.findViewById(R.id.button_login);
		// In dialog mode the positive button labelled STSendEmail does the sending, so the
		// layout's own button is hidden to avoid offering the action twice.
		if (isDialog())
			restoreButton.setVisibility(View.GONE);
		else
		{
			AndroidUtils.localizeWidget(restoreButton);
			restoreButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onRestorePassword();
				}
			});
		}

		// Armed once per view creation and cleared on the next onResume, so focus is requested
		// only the first time, not on every resume.
		mCheckFocus = true;
	}

	boolean mCheckFocus;
	@Override
	public void onResume()
	{
		super.onResume();

		if (mCheckFocus)
		{
			mCheckFocus = false;

			//set focus to the email text edit
			View v = getRootView();
			EditText emailText = (EditText)v.findViewById(R.id.email);
			emailText.requestFocus();
		}
	}

	@Override
	protected boolean onPositiveButton(AlertDialog dialog)
	{
		// onRestorePassword always returns false, so this never reports completion itself; the UI
		// is closed only through dismissUI on the success path.
		return onRestorePassword();
	}

	private boolean onRestorePassword()
	{
		View v = getRootView();
		EditText emailText = (EditText)v.findViewById(R.id.email);
		final String email = emailText.getText().toString();

		// An invalid address stops here with a toast, and no request is sent.
		if (!FormatUtils.isValidEmailAddress(email))
		{
			Toast.makeText(getContext(), Global.getLocalizedString("STBadLogin"), Toast.LENGTH_SHORT).show();
			return false;
		}

		// The activity is captured up front so the later dismiss handler uses it even after
		// dismissUI has run.
		final AppCompatActivity act = (AppCompatActivity)getActivity();
		final ProgressDialog pd = new ProgressDialog(getContext());
		pd.setMessage(Global.getLocalizedString("STConnectionProgressLabel"));
		// Not cancelable, so the user cannot act again until the callback dismisses it.
		pd.setCancelable(false);
		AlertUtils.showDialogSafe(pd);

		SyncUtils.restorePassword(email, new SyncUtils.SyncOperationCallback()
		{
			@Override
			public void onSyncOperationComplete(boolean success, SyncResult result)
			{
				pd.dismiss();
				if (success)
				{
					AlertDialog.Builder alert = createAlertBuilder();
					alert.setMessage(Global.getLocalizedString("STCompletedRestorePassword", email));
					alert.setPositiveButton(Global.getLocalizedString("OK"), null);
					AlertDialog dlg = AlertUtils.showAlertSafe(alert);
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// In dialog mode the dialog closes and login opens; otherwise the
							// result code is set before dismissUI, so it is in place when the
							// screen goes away.
							if (isDialog())
							{
								dismissUI();
								SyncUIUtils.showLoginUI(act);
							}
							else
							{
								act.setResult(RESULT_RESTORED);
								dismissUI();
							}
						}
					});

					return;
				}

				AlertDialog.Builder alert = createAlertBuilder();
				// Without a SyncResult the alert falls back to a generic error title and shows no
				// message.
				alert.setTitle(result != null ? result.title : Global.getLocalizedString("STSyncError"));
				if (result != null)
					alert.setMessage(result.descr);
				alert.setPositiveButton(Global.getLocalizedString("OK"), null);
				AlertUtils.showAlertSafe(alert);
			}
		});

		return false;
	}
}
