/*
 * Shows a modal picker of icons grouped into tabs and reports the chosen icon id to the caller's
 * listener. The icon data from Bridge.getAllIcons is an array of string arrays, one per group,
 * whose first entry is the tab title and whose other entries are icon ids. A TabLayout and a
 * ViewPager are linked both ways, so tapping a tab moves the pager and swiping the pager
 * highlights the tab. Each pager page is a RecyclerView grid of one group's icons. Tapping an icon
 * dismisses the dialog and then notifies the listener, while Cancel closes it with no callback.
 */
package com.pelvelio.istudiezpro.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.utils.ViewUtils;
import com.pelvelio.istudiezpro.widgets.AutoSpanGridLayoutManager;

public class IconPickerDialog {

    public interface OnIconSelectedListener {
        void OnIconSelected(String iconId);
    }

    /**
     * Kept so that onIconSelected, which runs from the grid click handlers, can dismiss the dialog
     * it belongs to.
     */
    Dialog                  mDialog;
    OnIconSelectedListener  mListener;
    ViewPager               mPager;


    /**
     * Each call builds a new instance, so the listener, dialog and pager never carry over between
     * pickers.
     */
    public static void showDialog(Activity activity, OnIconSelectedListener listener) {
        new IconPickerDialog().doShowDialog(activity, listener);
    }

    protected void doShowDialog(Activity activity, OnIconSelectedListener listener) {
        mListener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).
            setNegativeButton(Global.getLocalizedString("STCancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeButton();
                }
            });

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_icons_picker, null);
        Object[] titles = Bridge.getAllIcons();
        final int count = titles.length;

        final TabLayout tabs = (TabLayout) layout.findViewById(R.id.icons_tabs);
        // One tab per group, in the same order as the pager pages, so a tab position and a page
        // index are interchangeable.
        for (int i = 0; i < count; i++)
            tabs.addTab(tabs.newTab().setText(((String[])(titles[i]))[0]));
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The listener may fire before mPager is assigned below, and the null check skips
                // those early selections.
                if (mPager != null)
                    mPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        mPager = (ViewPager) layout.findViewById(R.id.icons_viewpager);
        // Keeps the tab strip in step when the user swipes between pages; together with the tab
        // listener above, this links tabs and pages both ways.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        mPager.setAdapter(new IconsPagerAdapter(titles, activity.getLayoutInflater()));

        builder.setView(layout);
        mDialog = builder.create();
        // Tapping outside closes the dialog like Cancel does, with no listener call.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    void onNegativeButton() {
    }

    /**
     * Dismisses first and then notifies; with a null listener the picker just closes.
     */
    void onIconSelected(String iconId) {
        mDialog.dismiss();
        if (mListener != null)
            mListener.OnIconSelected(iconId);
    }

    /**
     * Supplies one page per icon group, and each page's grid gets an IconsAdapter over that
     * group's string array.
     */
    class IconsPagerAdapter extends PagerAdapter {
        Object[]        mIconIds;
        LayoutInflater  mInflater;

        public IconsPagerAdapter(Object[] iconTitlesAndIds, LayoutInflater inflater) {
            super();
            mIconIds = iconTitlesAndIds;
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            // A null group array gives an empty pager rather than a crash.
            return mIconIds != null ? mIconIds.length : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mInflater.inflate(R.layout.gridview_icons, container, false);
            // The page view is attached here and also returned as the page key, which
            // isViewFromObject compares by identity and destroyItem removes.
            container.addView(view);

            RecyclerView iconGrid = (RecyclerView) view.findViewById(R.id.icons_grid);
            // The layout manager is given the column width in pixels from a dimension resource and
            // works out the number of columns from it.
            iconGrid.setLayoutManager(new AutoSpanGridLayoutManager(container.getContext(),
                    (int)container.getContext().getResources().getDimension(R.dimen.iconspicker_column_width)));
            String[] allIds = (String[]) mIconIds[position];
            IconsAdapter adapter = new IconsAdapter(allIds);
            iconGrid.setAdapter(adapter);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        class IconsAdapter extends RecyclerView.Adapter {
            String[]    mIds;

            public IconsAdapter(String[] iconIds) {
                super();
                mIds = iconIds;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View iconView = mInflater.inflate(R.layout.gridview_icon_element, parent, false);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon id is read from the tag set in onBindViewHolder, so a recycled
                        // cell reports the id it currently shows.
                        onIconSelected((String) v.getTag());
                    }
                });
                return new BaseViewHolder(iconView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ImageView image = ((BaseViewHolder)holder).mImage;
                // Grid positions are shifted by one to skip the tab title; for a group {title,
                // idA, idB}, positions 0 and 1 read idA and idB.
                String iconId = mIds[position + 1];
                holder.itemView.setTag(iconId);
                image.setImageResource(ModelUtils.getIconResourceForIdentifier(mInflater.getContext(), iconId));
            }

            @Override
            public int getItemCount() {
                return mIds != null && mIds.length >= 1 ? mIds.length - 1 : 0;   // the first string is the tab title, not an icon id
            }

            public class BaseViewHolder extends RecyclerView.ViewHolder {
                ImageView   mImage;

                public BaseViewHolder(View itemView) {
                    super(itemView);
                    // Finds the ImageView once, when the holder is created, so binding only has to
                    // set its image.
                    mImage = (ImageView) ViewUtils.findChildOfClass(itemView, ImageView.class, 3);
                }
            }
        }

    }

}
