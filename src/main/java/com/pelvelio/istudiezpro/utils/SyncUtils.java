package com.pelvelio.istudiezpro.utils;

import android.support.v7.app.AppCompatActivity;

import com.pelvelio.istudiezpro.activities.SingleFragmentActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.SyncCallback;
import com.pelvelio.istudiezpro.bridge.SyncResult;
import com.pelvelio.istudiezpro.bridge.UrlConnectionBridge;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sync state for the UI: the status the screens show, the listeners, and the account operations,
 * which the model core performs (Global.sync*). Main thread only.
 */
public class SyncUtils
{
	public interface SyncStatChangedCallback
	{
		void onSyncStarted();
		void onSyncFinished();
		void onSyncStatusChanged(int status);
	}

	public interface SyncOperationCallback
	{
		void onSyncOperationComplete(boolean success, SyncResult result);
	}

	/**
	 * Statuses the screens tell apart; anything else (0) means no active sync.
	 */
	public static final int STATUS_OFF = 0;
	public static final int STATUS_OK = 2;
	public static final int STATUS_PROBLEM = 3;
	public static final int STATUS_CONNECTING = 4;

	/**
	 * SettingsStorage's SYNC_ENABLED; the sync server's base URL is the core's string setting 401.
	 */
	static final int SETTING_SYNC_ENABLED = 400;
	static final int SETTING_SYNC_SERVER = 401;

	static final List<SyncStatChangedCallback> sListeners = new ArrayList<>();
	static int sStatus = STATUS_OFF;
	static boolean sSyncing;

	public static void addListener(SyncStatChangedCallback cb)
	{
		if (!sListeners.contains(cb))
			sListeners.add(cb);
	}

	public static void removeListener(SyncStatChangedCallback cb)
	{
		sListeners.remove(cb);
	}

	public static int getStatus()
	{
		return sStatus;
	}

	static void setStatus(int status)
	{
		sStatus = status;
		for (SyncStatChangedCallback cb : new ArrayList<>(sListeners))
			cb.onSyncStatusChanged(status);
	}

	static boolean isActive()
	{
		return Global.getSettingBool(SETTING_SYNC_ENABLED) && Global.syncIsLoggedIn();
	}

	/**
	 * Once after the bridge started: the core resumes its account, the status follows it.
	 */
	public static void onStarted()
	{
		Global.syncInitializeAndResume();
		setStatus(isActive() ? STATUS_OK : STATUS_OFF);
	}

	public static boolean trySync(boolean forced)
	{
		return performSync(forced, null) != 1;
	}

	/**
	 * Returns 1 when no sync can start now (none active, or one running); otherwise cb (may be
	 * null) hears the outcome later.
	 */
	public static int performSync(boolean forced, final SyncCallback cb)
	{
		if (sSyncing || (sStatus != STATUS_OK && sStatus != STATUS_PROBLEM))
			return 1;

		sSyncing = true;
		for (SyncStatChangedCallback l : new ArrayList<>(sListeners))
			l.onSyncStarted();

		Global.syncDoSync(forced, new SyncCallback()
		{
			@Override
			public void onSyncCompleted(boolean ok, Object result)
			{
				sSyncing = false;
				for (SyncStatChangedCallback l : new ArrayList<>(sListeners))
					l.onSyncFinished();
				setStatus(!isActive() ? STATUS_OFF : ok ? STATUS_OK : STATUS_PROBLEM);
				if (cb != null)
					cb.onSyncCompleted(ok, result);
			}
		});
		return 0;
	}

	/**
	 * True while an editor is on top: a single-fragment screen (unless it says sync is possible)
	 * or an open dialog.
	 */
	public static boolean syncIsBlockedByUI(AppCompatActivity activity)
	{
		if (activity instanceof SyncIsPossibleProvider)
			return !((SyncIsPossibleProvider) activity).isSyncPossible() || AndroidUtils.hasOpenedDialogs(activity);
		return activity instanceof SingleFragmentActivity || AndroidUtils.hasOpenedDialogs(activity);
	}

	public static void disableSync()
	{
		Global.syncLogout();
		Global.setSettingBool(false, SETTING_SYNC_ENABLED);
		setStatus(STATUS_OFF);
	}

	public static void loginUser(String email, String password, SyncOperationCallback cb)
	{
		setStatus(STATUS_CONNECTING);
		Global.syncLoginUser(email, password, accountCallback(cb, true));
	}

	public static void createAccount(String email, String password, SyncOperationCallback cb)
	{
		setStatus(STATUS_CONNECTING);
		Global.syncCreateAccount(email, password, accountCallback(cb, false));
	}

	public static void restorePassword(String email, SyncOperationCallback cb)
	{
		Global.syncRestorePassword(email, operationCallback(cb));
	}

	/**
	 * A logged-in account turns sync on; after login the first sync starts at once (after account
	 * creation SyncUIUtils.onAccountCreated starts it).
	 */
	static SyncCallback accountCallback(final SyncOperationCallback cb, final boolean syncNow)
	{
		final SyncCallback done = operationCallback(cb);
		return new SyncCallback()
		{
			@Override
			public void onSyncCompleted(boolean ok, Object result)
			{
				if (ok)
					Global.setSettingBool(true, SETTING_SYNC_ENABLED);
				setStatus(isActive() ? STATUS_OK : STATUS_OFF);
				done.onSyncCompleted(ok, result);
				if (ok && syncNow)
					trySync(false);
			}
		};
	}

	static SyncCallback operationCallback(final SyncOperationCallback cb)
	{
		return new SyncCallback()
		{
			@Override
			public void onSyncCompleted(boolean ok, Object result)
			{
				cb.onSyncOperationComplete(ok, result instanceof SyncResult ? (SyncResult) result : null);
			}
		};
	}

	/**
	 * Asks the licence server to unlock the full version bought under this email (it mails a
	 * confirmation). Nothing is unlocked here: the full version still needs a purchase token.
	 */
	public static void unlockFullVersion(String email, final SyncOperationCallback cb)
	{
		UrlConnectionBridge conn = new UrlConnectionBridge(Global.getSettingString(SETTING_SYNC_SERVER) + "licence/unlock", "POST", new UrlConnectionBridge.IConnectionDelegate()
		{
			final StringBuilder mData = new StringBuilder();

			@Override
			public void onConnectionGotData(UrlConnectionBridge connection, String data)
			{
				synchronized (mData)
				{
					mData.append(data);
				}
			}

			@Override
			public void onConnectionGotHeader(UrlConnectionBridge connection, int statusCode, Map<String, List<String>> fields)
			{
			}

			@Override
			public void onConnectionClosed(UrlConnectionBridge connection)
			{
				SyncResult result = null;
				try
				{
					JSONObject answer;
					synchronized (mData)
					{
						answer = new JSONObject(mData.toString());
					}
					result = new SyncResult(200, answer.getInt("code"), true, false, answer.optString("title"), answer.optString("descr"));
				}
				catch (Exception e)
				{
					// no or broken answer: no result
				}
				cb.onSyncOperationComplete(result != null && result.bodyCode == 0, result);
			}
		});
		conn.appendParameter("email", email);
		conn.fetch();
	}
}
