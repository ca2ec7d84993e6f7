/*
 * Holds where an event's view sits in its container and which event it shows, supplying layout
 * margins and the hit rectangle for touch handling.
 */
package com.pelvelio.istudiezpro.bridge;

import android.graphics.Rect;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.widgets.TouchProxyContainer;

public class SingleEventInfo implements TouchProxyContainer.ITouchResult {
    int mX, mY, mW, mH;
    boolean mAllDay;
    SingleEventProxyObject mObject;
    
    /**
     * The object must be a SingleEventProxyObject or null, or the cast throws ClassCastException.
     */
    public SingleEventInfo(int x, int y, int width, int height, boolean allDay, Object object) {
        mX = x; mY = y; mW = width; mH = height;
        mAllDay = allDay;
        mObject = (SingleEventProxyObject)object;
    }
    
    public void adjustLayoutParams(ViewGroup.MarginLayoutParams params) {
        params.leftMargin = mX;
        params.topMargin = mY;
        params.width = mW;
        params.height = mH;
    }

    /**
     * Right and bottom are origin plus size: x=10, y=20, w=100, h=50 gives Rect(10, 20, 110, 70).
     */
    @Override
    public Rect getViewAreaRect() {
        return new Rect(
                mX,
                mY,
                mX + mW,
                mY + mH);
    }

    public SingleEventProxyObject getSingleEventObject() { 
        return mObject;	
    }
}
