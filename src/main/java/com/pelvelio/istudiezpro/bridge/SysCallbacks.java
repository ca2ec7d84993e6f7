/*
 * Provides platform services to the bridge: opening URLs with an intent chosen by scheme, showing
 * alert dialogs, reporting device identity, starting sync and showing sync screens. Most UI
 * actions use the top activity from App. Alert results go back through Global.onAlertButtonClicked
 * with the callback and context handles the alert was opened with, and -1 means that no button was
 * chosen.
 */
package com.pelvelio.istudiezpro.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.dialogs.SyncSourceDialog;
import com.pelvelio.istudiezpro.dialogs.UnlockSyncDialog;
import com.pelvelio.istudiezpro.utils.AlertUtils;
import com.pelvelio.istudiezpro.utils.InAppPurchaseUtils;
import com.pelvelio.istudiezpro.utils.SyncUIUtils;
import com.pelvelio.istudiezpro.utils.SyncUtils;

import java.util.HashSet;

public class SysCallbacks {

	/**
	 * Values of alertType. Only the sync source choice gets its own dialog.
	 */
	static final int ALERT_ID_DEFAULT = 0; 
	static final int ALERT_ID_CHOOSE_SYNC_SOURCE = 1;
	
	/**
	 * Action codes accepted by showSyncUI. Other values do nothing.
	 */
	static final int kSyncUILogin = 1;
	static final int kSyncUICreate = 2;
	static final int kSyncUIBuy = 10;
	static final int kSyncUIUnlock = 11;

	
	
	/**
	 * Dialogs whose button was clicked, so their dismiss listener knows a result was already
	 * reported.
	 */
	HashSet<DialogInterface> sClickedDialogs = new HashSet<DialogInterface>();
	
	public void openURL(String url) {
		if (url == null) return;
		
		Uri uri = Uri.parse(url);
		String action = Intent.ACTION_VIEW;
		
		if (uri.getScheme() == null) {
			uri = Uri.parse("http://" + url);
		}
		
		final String scheme = uri.getScheme();
		
		if (scheme.equals("http") || scheme.equals("https")) {
			action = Intent.ACTION_VIEW;	
		} else if (scheme.equals("tel")) {
			action = Intent.ACTION_DIAL;
		} else if (scheme.equals("mailto")) {
			action = Intent.ACTION_SENDTO;
		}
		
		try {
			Intent intent = new Intent(action, uri);
			Activity a = App.getTopActivity(false);
			if (a != null) a.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	/**
	 * With buttons, each alert reports exactly one result: a click reports its button index, and a
	 * dismissal without a click reports -1. With no top activity, -1 is reported at once. When
	 * message is null, the title is shown as the message.
	 */
	public void displayAlert(String title, String message, String[] buttonTitles, final long callback, final long context, int alertType) {
		if (alertType == ALERT_ID_CHOOSE_SYNC_SOURCE) {
			SyncSourceDialog.show(App.getTopActivity(false), callback, context);
			return;
		}

		Activity a = App.getTopActivity(false);
		if (a == null) {
			Global.onAlertButtonClicked(-1, callback, context);
			return;
		}
		
		boolean canCancelOnTouchOut = true;
		
		AlertDialog.Builder bld = new AlertDialog.Builder(a);
		if (message != null) {
			if (title != null) {
				bld.setTitle(title);
			}
			bld.setMessage(message);
		} else {
			bld.setMessage(title);
		}

		if (buttonTitles != null) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sClickedDialogs.add(dialog);
					// Dialog button constants are negative: positive -1, negative -2, neutral -3.
					// So -which-1 maps them to 0, 1 and 2, the index in buttonTitles.
					Global.onAlertButtonClicked(-which - 1, callback, context);
				}
			};
			int count = buttonTitles.length;
			if (count >= 1) bld.setPositiveButton(buttonTitles[0], listener);
			if (count >= 2) bld.setNegativeButton(buttonTitles[1], listener);
			if (count >= 3) bld.setNeutralButton(buttonTitles[2], listener);

			// With two or more buttons, an outside touch no longer cancels, so the user must pick
			// one.
			if (count > 1) canCancelOnTouchOut=false;
		}

		AlertDialog dlg = AlertUtils.showAlertSafe(bld);

		if (buttonTitles != null) {
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The click listener runs before the dismiss that follows it, so a clicked
					// dialog is found here. Removing it keeps the set from growing.
					if (sClickedDialogs.contains(dialog)) {
						sClickedDialogs.remove(dialog);
					} else {
						Global.onAlertButtonClicked(-1, callback, context);
					}
				}
			});
		}
		
		dlg.setCanceledOnTouchOutside(canCancelOnTouchOut);
	}

	public String getDeviceUID() {
		return Settings.Secure.getString(App.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID); 
	}
	
	public String getDeviceName() {
		return App.getDeviceName();
	}

	public boolean trySync() {
		return SyncUtils.trySync(false);
	}

	/**
	 * Only acts when the top activity is an AppCompatActivity.
	 */
	public void showSyncUI(int action) {
		Activity a = App.getTopActivity(false);
		
		if (!(a instanceof AppCompatActivity))
			return;

		switch(action) {
			case kSyncUILogin:
				SyncUIUtils.showLoginUI((AppCompatActivity) a);
				break;
			case kSyncUICreate:
				SyncUIUtils.showCreateAccountUI((AppCompatActivity) a);
				break;
			case kSyncUIBuy:
				InAppPurchaseUtils.presentBuyDialog(a);
				break;
			case kSyncUIUnlock:
				new UnlockSyncDialog().show(a);
				break;
		}
	}
}
