/*
 * ScrollView that also watches for pinch gestures and reports them to a single listener without
 * scaling anything itself. dispatchTouchEvent passes every event to a ScaleGestureDetector after
 * normal dispatch, and onTouchEvent stops scrolling while a pinch is in progress. The listener is
 * told when a pinch starts, receives a running total scale as it changes, and is told when it
 * ends.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

public class ScrollViewWithZoom extends ScrollView {
    ScaleGestureDetector mScaleDetector;
    OnScaleChangedListener mScaleListener;

    public interface OnScaleChangedListener {
        void onScaleStarted(ScrollViewWithZoom control, ScaleGestureDetector detector);
        void onScaleChanged(ScrollViewWithZoom control, float totalScaleFactor, ScaleGestureDetector detector);
        void onScaleEnded(ScrollViewWithZoom control);
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        mScaleListener = listener;
    }

    public ScrollViewWithZoom(Context context) {
        super(context);
        init(context);
    }

    public ScrollViewWithZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollViewWithZoom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            // Total scale since the current pinch began, reset to 1 in each onScaleBegin.
            float mScale = 1.0f;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Per-event factors multiply, so steps of 1.1 and then 1.2 report 1.32.
                mScale *= detector.getScaleFactor();

                if(mScaleListener != null)
                    mScaleListener.onScaleChanged(ScrollViewWithZoom.this, mScale, detector);

                // Returning true tells the detector the factor was consumed, so the next factor is
                // relative to this event.
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScale = 1.0f;
                if(mScaleListener != null)
                    mScaleListener.onScaleStarted(ScrollViewWithZoom.this, detector);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if(mScaleListener != null)
                    mScaleListener.onScaleEnded(ScrollViewWithZoom.this);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Move events during a pinch are refused, so the scroll view does not scroll under the
        // fingers.
        if(ev.getAction() == MotionEvent.ACTION_MOVE && mScaleDetector.isInProgress()) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchResult =  super.dispatchTouchEvent(ev);
        // The detector sees each event after the normal dispatch, whatever that dispatch returned.
        mScaleDetector.onTouchEvent(ev);

        return dispatchResult;
    }
}
