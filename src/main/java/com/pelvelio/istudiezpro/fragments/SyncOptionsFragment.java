/*
 * Shows a dialog-style screen with a sync on/off switch and, while sync is enabled, the signed-in
 * account email. Turning the switch off disables sync at once. Turning it on opens an alert
 * offering login or account creation; if that alert is dismissed any other way, the switch flips
 * back off. adjustUI rereads the sync setting and runs again whenever the login UI reports through
 * the shared SyncOptionsNotifier or the sync status changes. Both listeners are registered in
 * onRootViewCreated and removed in onDestroyView.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.SyncUIUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

import java.util.HashSet;

public class SyncOptionsFragment extends ActivityDialogFragment
{
	public SyncOptionsFragment()
	{
		mDialogPositiveButtonText = Global.getLocalizedString("Close");
		mDialogNegativeButtonText = null;
	}

	public interface OnLoginUIDismissedListener
	{
		void onLoginUIDismissed();
	}

	/**
	 * Process-wide relay through which the login and create-account screens tell any open options
	 * screen that they closed; the single instance is created on the first getNotifier call.
	 */
	public static class SyncOptionsNotifier
	{
		static SyncOptionsNotifier sNotifier;
		/**
		 * Being a set, registering the same listener twice keeps one entry, and one remove call
		 * unregisters it.
		 */
		HashSet<OnLoginUIDismissedListener> mLoginListeners = new HashSet<OnLoginUIDismissedListener>();

		public static SyncOptionsNotifier getNotifier()
		{
			if (sNotifier == null)
				sNotifier = new SyncOptionsNotifier();
			return sNotifier;
		}

		public void onLoginUIDismissed()
		{
			if (mLoginListeners != null)
				for (OnLoginUIDismissedListener listener : mLoginListeners)
					listener.onLoginUIDismissed();
		}

		public void addOnLoginUIDismissedListener(OnLoginUIDismissedListener listener)
		{
			mLoginListeners.add(listener);
		}

		public void removeOnLoginUIDismissedListener(OnLoginUIDismissedListener listener)
		{
			mLoginListeners.remove(listener);
		}
	}

	/**
	 * Set when the user picks Login or Create Account, so the alert's dismiss handler knows the
	 * dismissal came from a button and must leave the switch on.
	 */
	private boolean mIgnoreAlertDismiss;

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_sync_options;
	}

	/**
	 * True only while adjustUI moves the switch itself, so the change listener does not treat that
	 * as a user toggle and call disableSync or open the alert.
	 */
	boolean mIgnoreSwitch;
	Switch mSwitch;
	View mInfoContainer;
	TextView mAccNameLabel;

	@Override
	protected void onRootViewCreated(final View layout, final Bundle savedInstanceState)
	{
		super.onRootViewCreated(layout, savedInstanceState);

		//text labels
		AndroidUtils.localizeWidget(layout, R.id.label_acc_ttl);
		mSwitch = (Switch) layout.findViewById(R.id.sync_enabled);
		AndroidUtils.localizeWidget(mSwitch);
		mInfoContainer = layout.findViewById(R.id.acc_info);
		mAccNameLabel = (TextView)layout.findViewById(R.id.label_acc_name);

		// Runs before the change listener is attached, so the initial checked state is applied
		// without reaching the listener.
		adjustUI();

		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean state)
			{
				if (mIgnoreSwitch)
					return;

				// Switching off needs no confirmation: sync is disabled immediately.
				if (!state)
				{
					SyncUtils.disableSync();
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(Global.getLocalizedString("STSyncKeyViewTitle"));
				builder.setMessage(Global.getLocalizedString("STSyncWelcomeAlert", App.getAppName()));
				builder.setPositiveButton(Global.getLocalizedString("STLoginButton"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						mIgnoreAlertDismiss = true;
						SyncUIUtils.showLoginUI((AppCompatActivity)getActivity());
					}
				});

				builder.setNeutralButton(Global.getLocalizedString("STSyncCreateAccount"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						mIgnoreAlertDismiss = true;
						SyncUIUtils.showCreateAccountUI((AppCompatActivity)getActivity());
					}
				});

				// Cleared before each alert so a flag left by an earlier alert cannot stop this
				// one from resetting the switch.
				mIgnoreAlertDismiss = false;
				AlertDialog dlg = AlertUtils.showAlertSafe(builder);
				dlg.setCanceledOnTouchOutside(true);

				// Dismissal also follows a button press, which sets the flag first. Back or an
				// outside tap leaves it false, so the switch is reset. That reset passes through
				// the change listener with state false and so also calls SyncUtils.disableSync.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						if (mIgnoreAlertDismiss)
							return;

						//cancelled, reset the switch
						mSwitch.setChecked(false);
					}
				});
			}
		});

		//be notified when the user finishes log-in or creates account
		SyncOptionsNotifier.getNotifier().addOnLoginUIDismissedListener(mLoginListener = new OnLoginUIDismissedListener()
		{
			@Override
			public void onLoginUIDismissed()
			{
				adjustUI();
			}
		});

		//be notified when the sync status changes
		SyncUtils.addListener(mSyncListener = new SyncUtils.SyncStatChangedCallback()
		{
			@Override
			public void onSyncStatusChanged(int status)
			{
				adjustUI();
			}

			@Override
			public void onSyncStarted()
			{
			}
			@Override
			public void onSyncFinished()
			{
			}
		});
	}

	OnLoginUIDismissedListener mLoginListener;
	SyncUtils.SyncStatChangedCallback mSyncListener;

	@Override
	public void onDestroyView()
	{
		// Unregistering stops the notifier and SyncUtils from calling adjustUI for this fragment.
		// Nulling the views makes any later adjustUI a no-op through its mSwitch check.
		SyncOptionsNotifier.getNotifier().removeOnLoginUIDismissedListener(mLoginListener);
		mLoginListener = null;

		SyncUtils.removeListener(mSyncListener);
		mSyncListener = null;

		mSwitch = null;
		mInfoContainer = null;
		mAccNameLabel = null;

		super.onDestroyView();
	}

	/**
	 * Syncs the switch, the info block and the email label with the stored sync setting; it does
	 * nothing once the views have been released.
	 */
	void adjustUI()
	{
		boolean isActiveAccount = App.getSettings().syncEnabled();

		if (mSwitch != null)
		{
			mIgnoreSwitch = true;
			mSwitch.setChecked(isActiveAccount);
			mIgnoreSwitch = false;
			if (isActiveAccount)
			{
				// The account block is shown only while sync is enabled, filled with the
				// SYNC_EMAIL_USER address.
				mInfoContainer.setVisibility(View.VISIBLE);
				mAccNameLabel.setText(Global.syncLastEmail(Global.SYNC_EMAIL_USER));
			}
			else
				mInfoContainer.setVisibility(View.GONE);
		}
	}
}
