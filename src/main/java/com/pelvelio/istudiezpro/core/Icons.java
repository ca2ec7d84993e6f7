package com.pelvelio.istudiezpro.core;

/**
 * Icon groups for getAllIcons: each String[] is {localized title, icon ids...}. Id x is drawn from
 * raw/icon_xw (placeholders shipped in res/raw).
 */
public class Icons {
	public static final String DEFAULT_CLASS = "001";
	public static final String DEFAULT_EXAM = "005";

	public static Object[] all() {
		return new Object[] {
				new String[] { Strings.get("STIconsClasses"), "001", "002", "003", "004" },
				new String[] { Strings.get("STIconsExams"), "005", "006", "007", "008" } };
	}
}
