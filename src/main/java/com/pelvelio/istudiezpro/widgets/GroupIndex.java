/*
 * Immutable holder pairing a group number and an index with a flag marking header entries.
 */
package com.pelvelio.istudiezpro.widgets;

public class GroupIndex {
    public final int group, index;
    public final boolean isHeader;
    public GroupIndex(int group, int index, boolean isHeader) {
        this.group = group;
        this.index = index;
        this.isHeader = isHeader;
    }
}
