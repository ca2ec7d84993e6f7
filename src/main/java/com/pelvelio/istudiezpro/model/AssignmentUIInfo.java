/*
 * Immutable holder for an assignment's display strings in a full and a short form, plus a color
 * int, all set once in the constructor.
 */
package com.pelvelio.istudiezpro.model;

public class AssignmentUIInfo {
    public final String fullString;
    public final String shortString;
    public final int color;

    public AssignmentUIInfo(String fullString, String shortString, int color) {
        this.fullString = fullString;
        this.shortString = shortString;
        this.color = color;
    }
}
