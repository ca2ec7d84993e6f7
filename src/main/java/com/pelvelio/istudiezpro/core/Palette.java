/*
 * Maps a course colour index to an ARGB colour: indexes wrap around the 16-entry table (17 gives
 * COLORS[1]), and any negative index gives the grey NO_COLOR.
 */
package com.pelvelio.istudiezpro.core;

/** The course colour palette (getIntColorForColorIndex). */
public class Palette {
	static final int[] COLORS = {
			0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1,
			0xFFFDD835, 0xFF6D4C41, 0xFFD81B60, 0xFF3949AB, 0xFF7CB342, 0xFF546E7A,
			0xFFF4511E, 0xFF00897B, 0xFFC0CA33, 0xFF5E35B1 };
	/** Index -1 (no colour). */
	static final int NO_COLOR = 0xFF9E9E9E;

	public static int size() {
		return COLORS.length;
	}

	public static int color(int index) {
		return index >= 0 ? COLORS[index % COLORS.length] : NO_COLOR;
	}
}
