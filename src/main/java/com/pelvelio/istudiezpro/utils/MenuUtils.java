package com.pelvelio.istudiezpro.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.activities.BaseAppCompatActivity;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.MenuItemValidator;

import java.util.HashSet;

/**
 * Menu helpers: titles in menu XML are localization keys; validators chained from a root decide
 * which items are shown and who handles a selected one.
 */
public class MenuUtils {
	// Roots whose selection is running; a validator that forwards to selectMenuItem(item, itself)
	// gets false instead of recursing.
	private static final HashSet<MenuItemValidator> sSelecting = new HashSet<MenuItemValidator>();

	public static void showContextMenu(View anchor, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
		PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
		popup.getMenuInflater().inflate(menuRes, popup.getMenu());
		localizeMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(listener);
		showPopup(anchor.getContext(), popup);
	}

	/**
	 * Popup anchored on the toolbar view of the item; not shown yet. Null when there is no anchor.
	 */
	public static PopupMenu createMenuForActionbarItem(MenuItem item, int menuRes) {
		Activity activity = App.getTopActivity(false);
		View anchor = activity != null ? activity.findViewById(item.getItemId()) : null;
		if (anchor == null)
			return null;
		PopupMenu popup = new PopupMenu(activity, anchor);
		popup.getMenuInflater().inflate(menuRes, popup.getMenu());
		localizeMenu(popup.getMenu());
		return popup;
	}

	public static void inflateMenuLocalized(MenuInflater inflater, Menu menu, int menuRes) {
		inflater.inflate(menuRes, menu);
		localizeMenu(menu);
	}

	/**
	 * tint is a colour resource or a theme attribute.
	 */
	public static void inflateMenuLocalizedAndTint(Context context, Menu menu, int menuRes, int tint) {
		new MenuInflater(context).inflate(menuRes, menu);
		localizedAndTintMenu(context, menu, tint);
	}

	public static void localizedAndTintMenu(Context context, Menu menu, int tint) {
		localizeMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// getThemeColor falls back to a colour resource of that id.
			AndroidUtils.tintDrawableIfPossible(menu.getItem(i).getIcon(), tint, context);
		}
	}

	private static void localizeMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			CharSequence title = item.getTitle();
			if (title != null && title.length() > 0)
				item.setTitle(Global.getLocalizedString(title.toString()));
		}
	}

	private static void showPopup(Context context, PopupMenu popup) {
		BaseAppCompatActivity activity = BaseAppCompatActivity.activityFromContext(context);
		if (activity != null)
			activity.showPopup(popup);
		else
			popup.show();
	}

	/**
	 * True at the first validator of root's chain that handles the item; root itself comes last
	 * when its chain does not hold it.
	 */
	public static boolean selectMenuItem(MenuItem item, MenuItemValidator root) {
		if (root == null || !sSelecting.add(root))
			return false;
		try {
			boolean rootVisited = false;
			for (MenuItemValidator v = root.getFirstMenuValidator(); v != null; v = root.getNextValidator(v)) {
				rootVisited |= v == root;
				if (v.onOptionsItemSelected(item))
					return true;
			}
			return !rootVisited && root.onOptionsItemSelected(item);
		}
		finally {
			sSelecting.remove(root);
		}
	}

	/**
	 * Every item is hidden unless a validator of root's chain (root last, as above) accepts it
	 * and shows it.
	 */
	public static void validateMenu(Menu menu, MenuItemValidator root) {
		if (menu == null || root == null)
			return;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setVisible(false);
			boolean rootVisited = false;
			boolean accepted = false;
			for (MenuItemValidator v = root.getFirstMenuValidator(); v != null && !accepted; v = root.getNextValidator(v)) {
				rootVisited |= v == root;
				accepted = v.onValidateMenuItem(item);
			}
			if (!accepted && !rootVisited)
				root.onValidateMenuItem(item);
		}
	}
}
