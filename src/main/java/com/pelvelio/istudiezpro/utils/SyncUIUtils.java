package com.pelvelio.istudiezpro.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.ActivityDialogFragment;
import com.pelvelio.istudiezpro.fragments.SyncCreateAccFragment;
import com.pelvelio.istudiezpro.fragments.SyncLoginFragment;
import com.pelvelio.istudiezpro.fragments.SyncOptionsFragment;
import com.pelvelio.istudiezpro.fragments.SyncRestoreFragment;
import com.pelvelio.istudiezpro.settings.SettingsActivity;

/**
 * Opens the sync screens (login, create account, restore password) and the progress dialog they
 * share.
 */
public class SyncUIUtils
{
	public static ProgressDialog showProgressDialog(Context context)
	{
		return showProgressDialog(context, Global.getLocalizedString("STConnectionProgressLabel"));
	}

	/**
	 * Shown at once and not cancelable: the caller dismisses it.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message)
	{
		ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(message);
		progress.setCancelable(false);
		AlertUtils.showDialogSafe(progress);
		return progress;
	}

	public static void showLoginUI(AppCompatActivity activity)
	{
		ActivityDialogFragment.presentFragment(activity, SyncLoginFragment.class, null, SettingsActivity.ACTIVITY_RESULT_LOGIN);
	}

	public static void showCreateAccountUI(AppCompatActivity activity)
	{
		ActivityDialogFragment.presentFragment(activity, SyncCreateAccFragment.class, null, SettingsActivity.ACTIVITY_RESULT_CREATE_ACCOUNT);
	}

	public static void showRestoreUI(AppCompatActivity activity)
	{
		ActivityDialogFragment.presentFragment(activity, SyncRestoreFragment.class, null, SettingsActivity.ACTIVITY_RESULT_RESTORE);
	}

	/**
	 * After registration: the new account's first sync starts, and the sync options switch
	 * refreshes.
	 */
	public static void onAccountCreated(AppCompatActivity activity)
	{
		SyncUtils.trySync(false);
		SyncOptionsFragment.SyncOptionsNotifier.getNotifier().onLoginUIDismissed();
	}
}
