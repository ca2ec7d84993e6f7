/*
 * Static helpers that search a view tree by class or by id, and that convert touch or point
 * coordinates between views. The two parent searches climb through getParent links, while the
 * child search recurses depth first. The coordinate helpers work through screen positions from
 * getLocationOnScreen, so the views need to be attached and laid out for the results to mean
 * anything.
 */
package com.pelvelio.istudiezpro.utils;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Helpers for views
 */
public class ViewUtils {

    /**
     * Depth-first search that returns the first view whose class is cl or a subclass of it,
     * testing parent itself first; a null cl returns parent unchanged. maxDepth counts levels
     * below parent: at 0 only parent is tested, and at 1 its direct children are tested too.
     */
    public static View findChildOfClass(View parent, Class cl, int maxDepth)
    {
        if (cl == null)
            return parent;

        if (parent == null)
            return parent;

        if (cl.isAssignableFrom(parent.getClass()))
            return parent;

        if (parent instanceof ViewGroup && maxDepth > 0) {
            ViewGroup pviewg = (ViewGroup) parent;
            int childCount = pviewg != null ? pviewg.getChildCount() : 0;
            for (int i = 0; i < childCount; ++i) {
                View v = pviewg.getChildAt(i);
                if (cl.isAssignableFrom(v.getClass()))
                    return v;
                v = findChildOfClass(v, cl, maxDepth-1);
                if (v != null)
                    return v;
            }
            return null;
        } else
            return null;
    }

    /**
     * Walks upward and tests child first. The climb ends with null at a parent that is not a View,
     * such as the view root. maxDepth counts steps up: at 0 only child is tested, and a negative
     * value never reaches 0 by decrement, so the walk goes all the way to the top.
     */
    public static View findParentOfClass(View child,Class cl,int maxDepth)
    {
        if (cl == null)
            return child;

        if (child == null)
            return child;

        if (cl.isAssignableFrom(child.getClass()))
            return child;

        ViewParent parent = child.getParent();
        child = (parent instanceof View) ? (View)parent : null;
        return maxDepth != 0 ? findParentOfClass(child,cl,maxDepth-1) : null;
    }

    /**
     * Same climb as findParentOfClass, but it matches on getId instead; an id of 0 returns child
     * unchanged.
     */
    public static View findParentById(View child,int id,int maxDepth)
    {
        if (id == 0)
            return child;

        if (child == null)
            return child;

        if (child.getId() == id)
            return child;

        ViewParent parent = child.getParent();
        child = (parent instanceof View) ? (View)parent : null;
        return maxDepth != 0 ? findParentById(child,id,maxDepth-1) : null;
    }

    public static Point getEventPointInView(MotionEvent event,View view)
    {
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        // Subtracts the view's screen origin from the raw screen coordinates, truncating
        // fractions. For example, raw (300,500) over a view at screen (100,200) gives (200,300).
        int x = ((int)event.getRawX() - loc[0]);
        int y = ((int)event.getRawY() - loc[1]);
        return new Point(x,y);
    }

    public static Point translatePoint(Point p,View fromy,View to)
    {
        int locx[] = new int[2];
        fromy.getLocationOnScreen(locx);

        int locy[] = new int[2];
        to.getLocationOnScreen(locy);

        // Adds the source view's screen origin and subtracts the target's. For example, point
        // (10,10) in a view at screen (50,0), mapped into a view at (0,30), gives (60,-20).
        return new Point((p.x+locx[0])-locy[0],(p.y+locx[1])-locy[1]);
    }
}
