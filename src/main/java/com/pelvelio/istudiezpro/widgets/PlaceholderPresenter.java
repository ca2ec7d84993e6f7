/*
 * Shows a placeholder view with a title, a description and an image in place of a target view. The
 * strings and an image resource name are held as fields and survive recreation through
 * onSaveInstanceState and presenterFromState. presentPlaceholder lazily inflates the placeholder
 * into the target's FrameLayout parent, or attachToView supplies one, and refreshUI copies the
 * fields into it whenever the fields or the view change. onDestroyView detaches the view, so a
 * later call inflates a fresh one.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class PlaceholderPresenter {
    static final String STATE_IMAGE_NAME = "image_name";
    static final String STATE_TITLE = "title";
    static final String STATE_DESCRIPTION = "description";
    static final String STATE_PLACEHOLDER_PARAMS = "placeholder_params";

    public static interface PlaceholderOwner {
        PlaceholderPresenter getPlaceholder();
        void setPlaceholder(PlaceholderPresenter p);
    }

    String mImageResName, mTitle, mDescription;
    View mView;

    public static PlaceholderPresenter presenterFromState(Bundle savedState) {
        // Returns null when the state holds no saved placeholder bundle; keys left out at save
        // time come back as null strings.
        Bundle d = savedState.getBundle(STATE_PLACEHOLDER_PARAMS);
        if(d == null)
            return null;

        return new PlaceholderPresenter(d.getString(STATE_IMAGE_NAME), d.getString(STATE_TITLE), d.getString(STATE_DESCRIPTION));
    }

    public void onSaveInstanceState(Bundle state) {
        // The parameters go into their own nested bundle under one key, apart from the caller's
        // other saved entries.
        Bundle d = new Bundle();
        if(mImageResName != null)
            d.putString(STATE_IMAGE_NAME, mImageResName);
        if(mTitle != null)
            d.putString(STATE_TITLE, mTitle);
        if(mDescription != null)
            d.putString(STATE_DESCRIPTION, mDescription);

        state.putBundle(STATE_PLACEHOLDER_PARAMS, d);
    }

    public PlaceholderPresenter(Context context, int imageResId, String title, String description) {
        mTitle = title;
        mDescription = description;
        if (imageResId != 0) {
            // Only the bare entry name is stored. getResourceName returns package:type/entry, so
            // pkg:drawable/empty_tasks becomes empty_tasks. A zero id leaves the name null, which
            // hides the image.
            String resName = context.getResources().getResourceName(imageResId);
            int pos = resName.lastIndexOf("/");
            if (pos > 0)
                resName = resName.substring(pos + 1);
            mImageResName = resName;
        }
    }

    public PlaceholderPresenter(String drawableName, String title, String description) {
        mImageResName = drawableName;
        mTitle = title;
        mDescription = description;
    }

    protected View getPlaceholderView(ViewGroup parentView) {
        // The view is cached, and a missing parent returns the current view, possibly null,
        // without inflating.
        if(mView != null || parentView == null)
            return mView;

        LayoutInflater inflater = LayoutInflater.from(parentView.getContext());
        // The view is inflated with attachToRoot false and then added by hand, which makes it the
        // last child of the FrameLayout, drawn above the target.
        mView = inflater.inflate(R.layout.list_placeholder, parentView, false);
        parentView.addView(mView);
        refreshUI();
        return mView;
    }

    public void onDestroyView() {
        if(mView != null) {
            if(mView.getParent() != null) {
                final ViewGroup parent = (ViewGroup)mView.getParent();
                parent.removeView(mView);
            }
            // The image view goes to AndroidUtils before the reference is dropped; clearing mView
            // makes the next getPlaceholderView inflate anew.
            ImageView iv = (ImageView)mView.findViewById(R.id.placeholder_image);
            AndroidUtils.finalizeImageView(iv);
            mView = null;
        }
    }

    public void attachToView(View view) {
        if(mView != null) {
            // An earlier view is removed from its parent before the new one replaces it.
            ViewGroup pr = (ViewGroup)mView.getParent();
            pr.removeView(mView);
        }
        mView = view;
        refreshUI();
    }


    public void presentPlaceholder(View targetView, boolean presentEmptyList) {
        // When the parent is a FrameLayout, the target and the placeholder get opposite
        // visibility; otherwise only the target is toggled and a log line is written.
        targetView.setVisibility(presentEmptyList ? View.GONE : View.VISIBLE);
        ViewParent viewParent = targetView.getParent();
        FrameLayout parent = (viewParent instanceof FrameLayout) ? (FrameLayout)viewParent : null;

        if(parent == null) {
            Log.v("Placeholders", "Parent must be FrameLayout or it's subclass");
        } else {
            View phView = getPlaceholderView(parent);
            if (phView != null) {
                phView.setVisibility(presentEmptyList ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setStrings(String title, String description, String imageName) {
        mTitle = title;
        mDescription = description;
        mImageResName = imageName;
        refreshUI();
    }

    protected void refreshUI() {
        if(mView == null)
            return;

        TextView tv = (TextView)mView.findViewById(R.id.placeholder_title);
        if(tv != null) {
            tv.setText(mTitle);
        }

        tv = (TextView)mView.findViewById(R.id.placeholder_description);
        if(tv != null) {
            tv.setText(mDescription);
        }

        ImageView img;
        Resources r = mView.getResources();
        int resId = 0;
        if(mImageResName != null) {
            String pkgName = mView.getContext().getPackageName();
            // In a dark theme a drawable with a _dark suffix is used if it exists, so
            // no_items_dark is chosen over no_items. A resId of 0 means no drawable was found.
            if(App.isDarkTheme()) {
                resId = r.getIdentifier(mImageResName + "_dark", "drawable", pkgName);
            }
            if(resId == 0)
                resId = r.getIdentifier(mImageResName, "drawable", pkgName);
        }
        img = (ImageView)mView.findViewById(R.id.placeholder_image);
        if(img != null) {
            // The image is shown only when AndroidUtils reports that a resource was set; otherwise
            // it is GONE.
            final boolean imageSet = AndroidUtils.setImageViewResource(img, resId);
            img.setVisibility(imageSet ? View.VISIBLE : View.GONE);
        }
    }
}
