package com.pelvelio.istudiezpro.settings;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of the settings tree read from an XML resource (R.xml.settings_tree). A node is a row
 * of its parent's list; a node with children is also a page, its children split into groups.
 * Types: 1 info text, 2 single choice, 3 multiple choice, 4 text, 5 switch, 6 page led by its
 * own switch, 7 duration; other values are plain rows.
 */
public class SettingsItem
{
    /**
     * A group of rows under one header. itemId is the switch that heads the group (0 if none):
     * while it is off, only the switch row of the group is shown. length is the number of rows
     * the group shows with that switch on.
     */
    static class GroupInfo {
        int itemId;
        int length;

        String header;
        int first;
        int count;
    }

    int itemId;
    int itemType;
    int layoutId;
    int icon;
    String name;
    String description;
    String saveButtonText;

    List<SettingsItem> mChildren;
    List<GroupInfo> mGroups;

    SettingsItem mParent;
    int mIndex;

    // The row with this page's own switch (types 5 and 6 with an id).
    SettingsItem mMasterItem;

    // Rows shown now, counted per group; recomputed by reloadCaches.
    ArrayList<SettingsItem> mVisibleItems = new ArrayList<>();
    int[] mVisibleGroupCounts = new int[0];
    int mTotalItemsCount;

    public SettingsItem(Context context, int xmlResId)
    {
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int event = parser.next();
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT)
                event = parser.next();

            if (event == XmlPullParser.START_TAG)
                parseItem(parser);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    SettingsItem(SettingsItem parent, int index)
    {
        mParent = parent;
        mIndex = index;
    }

    void parseItem(XmlResourceParser parser) throws XmlPullParserException, IOException
    {
        itemId = parser.getAttributeResourceValue(null, SettingsListFragment.ATTR_ID, 0);
        icon = parser.getAttributeResourceValue(null, SettingsListFragment.ATTR_ICON, 0);
        name = localized(parser.getAttributeValue(null, SettingsListFragment.ATTR_NAME));
        description = localized(parser.getAttributeValue(null, SettingsListFragment.ATTR_DESCR));
        // Localized by the popup itself.
        saveButtonText = parser.getAttributeValue(null, SettingsListFragment.ATTR_SAVE_TEXT);

        String type = parser.getAttributeValue(null, SettingsListFragment.ATTR_TYPE);
        if (type == null)
            itemType = 0;
        else if (type.equals(SettingsListFragment.TYPE_TEXT))
            itemType = 4;
        else
            itemType = Integer.parseInt(type);

        layoutId = (itemType == 5) ? R.layout.settings_row_switch :
                (itemType == 1) ? R.layout.settings_row_info : R.layout.settings_row_value;

        int depth = parser.getDepth();
        GroupInfo group = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG) {
                if (parser.getDepth() == depth)
                    break;
                if ("group".equals(parser.getName()))
                    group = null;
                continue;
            }
            if (event != XmlPullParser.START_TAG)
                continue;

            if (mChildren == null) {
                mChildren = new ArrayList<>();
                mGroups = new ArrayList<>();
            }

            if ("group".equals(parser.getName())) {
                group = newGroup(parser.getAttributeValue(null, SettingsListFragment.ATTR_NAME));
                group.itemId = parser.getAttributeResourceValue(null, SettingsListFragment.ATTR_ID, 0);
            } else if ("item".equals(parser.getName())) {
                if (group == null)
                    group = newGroup(null);

                SettingsItem child = new SettingsItem(this, mChildren.size());
                child.parseItem(parser);
                mChildren.add(child);
                group.count++;
            }
        }

        if ((itemType == 5 || itemType == 6) && itemId != 0 && mChildren != null) {
            mMasterItem = new SettingsItem(this, -1);
            mMasterItem.itemId = itemId;
            mMasterItem.itemType = 5;
            mMasterItem.layoutId = R.layout.settings_row_switch;
            mMasterItem.name = name;
        }
    }

    GroupInfo newGroup(String header)
    {
        GroupInfo group = new GroupInfo();
        group.header = localized(header);
        group.first = mChildren.size();
        mGroups.add(group);
        return group;
    }

    static String localized(String key)
    {
        return (key != null) ? Global.getLocalizedString(key) : null;
    }

    /**
     * Recomputes the shown rows: drops the fragment's invisible ids and the rows hidden by an off
     * switch (this page's own one, or the one heading a group).
     */
    void reloadCaches(SettingsListFragment f)
    {
        mVisibleItems.clear();
        mTotalItemsCount = 0;
        if (mChildren == null || f.mDataSource == null) {
            mVisibleGroupCounts = new int[0];
            return;
        }

        boolean on = (mMasterItem == null) || f.mDataSource.getSettingBooleanValueForId(itemId);
        mVisibleGroupCounts = new int[mGroups.size()];

        for (int g = 0; g < mGroups.size(); g++) {
            GroupInfo group = mGroups.get(g);
            boolean groupOn = (group.itemId == 0) || f.mDataSource.getSettingBooleanValueForId(group.itemId);
            group.length = 0;

            if (g == 0 && mMasterItem != null) {
                mVisibleItems.add(mMasterItem);
                mVisibleGroupCounts[g]++;
                mTotalItemsCount++;
            }

            for (int i = group.first; i < group.first + group.count; i++) {
                SettingsItem child = mChildren.get(i);
                if (f.mInvisibleItems.contains(child.itemId))
                    continue;

                group.length++;
                if (!groupOn && child.itemId != group.itemId)
                    continue;

                mTotalItemsCount++;
                if (on) {
                    mVisibleItems.add(child);
                    mVisibleGroupCounts[g]++;
                }
            }
        }
    }

    int getItemsCount()
    {
        return mVisibleItems.size();
    }

    SettingsItem getItemAtIndex(int index)
    {
        return mVisibleItems.get(index);
    }

    int getTotalItemsCount()
    {
        return mTotalItemsCount;
    }

    int getGroupsCount()
    {
        return mVisibleGroupCounts.length;
    }

    int getGroupItemsCount(int group)
    {
        return mVisibleGroupCounts[group];
    }

    String getGroupHeader(int group)
    {
        return mGroups.get(group).header;
    }

    boolean containsProperty(int id)
    {
        if (mMasterItem != null && mMasterItem.itemId == id)
            return true;
        if (mChildren != null)
            for (SettingsItem child : mChildren)
                if (child.itemId == id)
                    return true;
        return false;
    }

    /**
     * Levels from this node down to its deepest leaf, this node included.
     */
    int getDepth()
    {
        int depth = 0;
        if (mChildren != null)
            for (SettingsItem child : mChildren)
                depth = Math.max(depth, child.getDepth());
        return depth + 1;
    }

    /**
     * The ":"-joined child indices from the root, e.g. "2:0"; null for the root.
     */
    String getStringRep()
    {
        if (mParent == null)
            return null;
        String parentRep = mParent.getStringRep();
        return (parentRep != null) ? parentRep + ":" + mIndex : Integer.toString(mIndex);
    }
}
