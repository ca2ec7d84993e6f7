/*
 * Static helpers for Android views, themes and resources: walking context wrappers to an Activity,
 * detecting shown dialog fragments, hiding the keyboard, localizing widget text, resolving and
 * caching theme colors, tinting drawables, styling home-screen widget backgrounds and loading
 * image resources with a lower-memory retry. getThemeColor keeps a static cache keyed by attribute
 * id, which tintDrawableIfPossible reads through it and dropThemeCaches resets, so after a theme
 * change the cache must be dropped before colors are read again. setImageViewResource uses
 * finalizeImageView to clear the view when it has nothing to show.
 */
package com.pelvelio.istudiezpro.utils;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelvelio.istudiezpro.bridge.Global;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

public class AndroidUtils
    {
    public static Activity getActivityFromContext(Context context)
        {
        // Unwraps ContextWrapper layers one at a time until an Activity is reached; a
        // ContextThemeWrapper around an Activity yields that Activity after one step, while a
        // chain that ends in a non-wrapper context returns null.
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper)context).getBaseContext();
        if (context instanceof Activity)
            return (Activity)context;
        return null;
        }

    public static boolean hasOpenedDialogs(AppCompatActivity activity)
        {
        if (activity == null)
            return false;

        // A DialogFragment counts as open only while getDialog() is non-null; a null fragment list
        // means no dialogs.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null)
            for (Fragment f : fragments)
                {
                if (f instanceof DialogFragment && ((DialogFragment)f).getDialog() != null)
                    return true;
                }

        return false;
        }

    public static void hideKeyboard(View v)
        {
        if (v == null)
            return;
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }


    public static int getApiLevel()
        {
        return Build.VERSION.SDK_INT;
        }


    public static void localizeWidget(View v, int widgetId)
        {
        if (v == null)
            return;
        // findViewById may return null, which the one-argument overload ignores because null
        // matches neither instanceof test.
        View widget = v.findViewById(widgetId);
        localizeWidget(widget);
        }


    public static void localizeWidget(View widget)
        {
        // EditText is tested first because it extends TextView; for it the hint, not the text, is
        // used as the localization key and replaced in place.
        if (widget instanceof EditText)
            {
            EditText edit = (EditText)widget;
            edit.setHint(Global.getLocalizedString(edit.getHint().toString()));
            }
        else if (widget instanceof TextView)
            {
            TextView edit = (TextView)widget;
            edit.setText(Global.getLocalizedString(edit.getText().toString()));
            }
        }


    /**
     * Colors keyed by attribute id, shared by every caller whatever context it passes; replaced
     * wholesale by dropThemeCaches.
     */
    static SparseArray<Integer> sCachedColors = new SparseArray<Integer>();
    public static int getThemeColor(int attr, Context context)
        {
        // A cached hit ignores the given context, so a context with another theme still gets the
        // first color resolved until the cache is dropped.
        if (sCachedColors.indexOfKey(attr) >= 0)
            return sCachedColors.get(attr);

        int res = 0;
        Resources.Theme theme = context.getTheme();
        TypedValue typedvalueattr = new TypedValue();
        theme.resolveAttribute(attr, typedvalueattr, true);
        // The resolved value's data is passed as the style resource to read the attribute from; a
        // null array returns 0 and leaves the cache untouched.
        TypedArray arr = theme.obtainStyledAttributes(typedvalueattr.data, new int[] { attr });
        if (arr == null)
            return 0;
        res = arr.getColor(0, 0);
        arr.recycle();
        // When the theme gives 0, the attribute id itself is tried as a color resource id; if that
        // is missing the result stays 0, and 0 is cached like any other color.
        if (res == 0)
            try
                {
                res = context.getResources().getColor(attr);
                }
            catch (Resources.NotFoundException ignored)
                {
                }
        sCachedColors.put(attr, res);
        return res;
        }


    public static void dropThemeCaches()
        {
        sCachedColors = new SparseArray<Integer>();
        }


    public static void tintDrawableIfPossible(Drawable drawable, int attr, Context context)
        {
        if (drawable == null)
            return;
        // Bitmap drawables are tinted directly with SRC_IN, so the theme color replaces the pixels
        // while their alpha is kept.
        if (drawable instanceof BitmapDrawable)
            {
            int color = getThemeColor(attr, context);
            ((BitmapDrawable)drawable).setColorFilter(new PorterDuffColorFilter( color, PorterDuff.Mode.SRC_IN) );
            }
        else
            {
            Drawable internalDrawable = null;
            try
                {
                // Other drawables are unwrapped through a getDrawable method found by JavaHelper,
                // and the inner drawable is tinted recursively; any reflection failure leaves the
                // drawable untinted.
                Method getDrawable = JavaHelper.findMethod(drawable, "getDrawable");
                if (getDrawable != null)
                    {
                    getDrawable.setAccessible(true);
                    internalDrawable = (Drawable)getDrawable.invoke(drawable);
                    }
                }
            catch (Exception ignored)
                {
                }
            if (internalDrawable != null)
                tintDrawableIfPossible(internalDrawable, attr, context);
            }
        }


    public static void setWidgetViewBackground(RemoteViews view, int viewId, int color)
        {
        try
            {
            // Calls RemoteViews.setDrawableParameters by reflection to color the view's background
            // with SRC_OVER, alpha argument -1 and level 10; if the lookup or call throws, the
            // background color is set through setInt instead.
            Method setDrawableParameters = view.getClass().getMethod("setDrawableParameters", int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class, int.class);
            setDrawableParameters.invoke(view, viewId, true, -1, color, PorterDuff.Mode.SRC_OVER, 10);
            }
        catch (Exception ex)
            {
            view.setInt(viewId, "setBackgroundColor", color);
            }
        }


    public static void setViewContainerAnimated(final ViewGroup container)
        {
        // new Handler() binds to the calling thread's Looper, so this must be called on such a
        // thread; the transition is installed 100 ms later.
        new Handler().postDelayed(new Runnable()
        {

            @Override
            public void run()
                {
                LayoutTransition transition= new LayoutTransition();
                // Keeps the transition's animation on the container rather than also animating its
                // parents' layout.
                transition.setAnimateParentHierarchy(false);
                container.setLayoutTransition(transition);
                }
        }, 100L);
        }


    public static void finalizeDrawable(Drawable drawable)
        {
        }


    public static void finalizeImageView(ImageView v)
        {
        if (v == null)
            return;
        finalizeDrawable(v.getDrawable());
        v.setImageDrawable(null);
        }


    public static void finalizeViewBackground(View v)
        {
        if (v == null)
            return;
        finalizeDrawable(v.getBackground());
        v.setBackground(null);
        }


    public static void finalizeMenu(Menu menu)
        {
        int count = 0;
        if (menu == null)
            return;
        else
            count = menu.size();
        for (int i = 0; i < count; i++)
            {
            MenuItem item = menu.getItem(i);
            finalizeDrawable(item.getIcon());
            item.setIcon(null);
            }
        }


    public static boolean setImageViewResource(ImageView imgView, int resId)
        {
        if (imgView == null)
            return false;
        // A zero resource id clears the view's image and reports false without loading anything.
        if (resId == 0)
            {
            finalizeImageView(imgView);
            return false;
            }

        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try
            {
            is = imgView.getResources().openRawResource(resId);
            // The first attempt decodes at full size; an OutOfMemoryError is swallowed, the stream
            // closed in finally, and control falls through to the retry.
            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            imgView.setImageBitmap(bm);
            return true;
            }
        catch (OutOfMemoryError e)
            {
            }
        finally
            {
            if (is != null)
                try
                    {
                    is.close();
                    }
                catch (IOException ioe)
                    {
                    ioe.printStackTrace();
                    }
            }

        // retry with a smaller, lower quality bitmap
        try
            {
            // RGB_565 uses 2 bytes per pixel instead of 4 and inSampleSize 2 halves each side, so
            // a 1000x800 image decodes as 500x400 in about an eighth of the memory.
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 2;
            is = imgView.getResources().openRawResource(resId);
            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            imgView.setImageBitmap(bm);
            return true;
            }
        catch (OutOfMemoryError e)
            {
            // If the reduced bitmap also runs out of memory, the image is cleared, the view set to
            // GONE and false returned.
            finalizeImageView(imgView);
            imgView.setVisibility(View.GONE);
            return false;
            }
        finally
            {
            if (is != null)
                try
                    {
                    is.close();
                    }
                catch (IOException ioe)
                    {
                    ioe.printStackTrace();
                    }
            }
        }

    }
