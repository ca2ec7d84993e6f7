package com.pelvelio.istudiezpro.core;

import java.util.HashMap;

/**
 * Alerts shown through SysCallbacks.displayAlert. The answer comes back through
 * onAlertButtonClicked(index, callback, context) with the callback id given here.
 */
public class Alerts {
	public interface Answer {
		/** index 0..2 = button, -1 = dismissed without one. */
		void onAnswer(int index);
	}

	private static final HashMap<Long, Answer> sPending = new HashMap<>();
	private static long sNextId = 1;

	public static void show(String title, String message, String[] buttons, Answer answer) {
		show(title, message, buttons, answer, 0, 0);
	}

	public static void show(String title, String message, String[] buttons, Answer answer, long context, int alertType) {
		long id;
		synchronized (sPending) {
			id = sNextId++;
			sPending.put(id, answer);
		}
		Core.host().displayAlert(title, message, buttons, id, context, alertType);
	}

	/** onAlertButtonClicked; each alert answers once. */
	public static void answer(int index, long callback, long context) {
		Answer a;
		synchronized (sPending) {
			a = sPending.remove(callback);
		}
		if (a != null) a.onAnswer(index);
	}

	static void clear() {
		synchronized (sPending) {
			sPending.clear();
		}
	}
}
