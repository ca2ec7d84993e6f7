/*
 * Parses the bundled strings table into one static map that get and format read; until load has
 * run, every lookup falls back to the key itself. load clears the map first, so a null table
 * leaves it empty.
 */
package com.pelvelio.istudiezpro.core;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Localized strings: UTF-8 lines {@code "key" = "value";} from raw/localizable_strings. A missing
 * key answers the key itself.
 */
public class Strings {
	private static final HashMap<String, String> sTable = new HashMap<>();

	static void load(byte[] data) {
		sTable.clear();
		if (data == null) return;
		for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
			String key = null;
			StringBuilder sb = new StringBuilder();
			boolean in = false, esc = false;
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				if (!in) {
					if (ch == '"') { in = true; sb.setLength(0); }
					else if (ch == ';' || (ch == '/' && key == null)) break;
					continue;
				}
				if (esc) {
					// A backslash takes the next character as is, except that n becomes a newline;
					// an escaped quote therefore stays in the text.
					sb.append(ch == 'n' ? '\n' : ch);
					esc = false;
				} else if (ch == '\\') esc = true;
				else if (ch == '"') {
					in = false;
					if (key == null) key = sb.toString();
					else { sTable.put(key, sb.toString()); break; }
				} else sb.append(ch);
			}
		}
	}

	public static String get(String key) {
		if (key == null) return null;
		String v = sTable.get(key);
		return v != null ? v : key;
	}

	/** get() with %@, %d and %i filled left to right. */
	public static String format(String key, Object... args) {
		String s = get(key);
		for (Object a : args) {
			int c = -1;
			for (String p : new String[] { "%@", "%d", "%i" }) {
				int i = s.indexOf(p);
				// The earliest of the three markers is filled first; for example "%d of %@" with 3
				// and 5 gives "3 of 5". Arguments left over after the last marker are dropped.
				if (i >= 0 && (c < 0 || i < c)) c = i;
			}
			if (c < 0) break;
			s = s.substring(0, c) + a + s.substring(c + 2);
		}
		return s;
	}
}
