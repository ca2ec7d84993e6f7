/*
 * FrameLayout that lets a chosen descendant implementing TouchProxyClicker report hit areas, and
 * moves a selection view over the area under each touch-down. Both views are named by XML ids and
 * looked up in onLayout. A click on the selection view hands the last hit result back to the
 * source view. preFinalize drops every reference and the click listener.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.utils.ViewUtils;

//This class is needed to distribute touch events to underlying views (with a visual hint).
public class TouchProxyContainer extends FrameLayout {
    /**
     * Result of the latest touch-down hit test; the selection view's click uses it and then clears
     * it.
     */
    ITouchResult mLastTouchResult;

    public TouchProxyContainer(Context context) {
        super(context);
        init(context, null);
    }

    public TouchProxyContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TouchProxyContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    int mDataSourceViewID;
    int mSelectionViewID;

    TouchProxyClicker mTouchProxy;
    View mContainerView, mSelectionView;

    void init(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchProxyContainer);
            // Both ids default to 0, which makes onLayout skip that lookup.
            mDataSourceViewID = a.getResourceId(0, 0);
            mSelectionViewID = a.getResourceId(1, 0);
            a.recycle();
        }
    }

    public interface ITouchResult {
        Rect getViewAreaRect();
    }

    public interface TouchProxyClicker {
        ITouchResult hitTest(Point ptTouch);
        void onClickFromProxy(ITouchResult tResult);
    }

    public void preFinalize() {
        if(mSelectionView != null) {
            mSelectionView.setOnClickListener(null);
            mSelectionView = null;
        }

        mContainerView = null;
        mTouchProxy = null;
        mLastTouchResult = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The lookups repeat on each layout until they succeed, and a view that does not implement
        // TouchProxyClicker is ignored. After preFinalize the kept ids let the next layout bind
        // again.
        if(mDataSourceViewID != 0 && mTouchProxy == null) {
            View v = findViewById(mDataSourceViewID);
            if(v instanceof TouchProxyClicker) {
                mTouchProxy = (TouchProxyClicker)v;
                mContainerView = v;
            }
        }

        if(mTouchProxy != null && mSelectionViewID != 0 && mSelectionView == null) {
            mSelectionView = findViewById(mSelectionViewID);
            if(mSelectionView != null) {
                mSelectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click that follows a touch-down which hit nothing passes null.
                        mTouchProxy.onClickFromProxy(mLastTouchResult);
                        mLastTouchResult = null;
                    }
                });
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is examined, and the event is then dispatched normally whether or not
        // anything was hit.
        if(mTouchProxy != null && mSelectionView != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The touch point is converted into the source view's coordinates before the hit test.
            final Point pt = ViewUtils.getEventPointInView(ev, mContainerView);
            mLastTouchResult = mTouchProxy.hitTest(pt);

            if(mLastTouchResult != null) {
                // The selection view's params must be MarginLayoutParams, and the rect is used as
                // a position within the selection view's parent.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mSelectionView.getLayoutParams();
                Rect r = mLastTouchResult.getViewAreaRect();
                lp.leftMargin = r.left;
                lp.topMargin = r.top;
                lp.width = r.width();
                lp.height = r.height();
                // Calling layout() directly moves the highlight at once; the params are also
                // updated so that a later layout pass keeps it there.
                mSelectionView.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
