/*
 * Shows one week of events, either the timed grid or the all-day strip, and hands all drawing to a
 * WeekViewRenderer. In all-day mode the renderer also runs without a canvas during measuring to
 * get the strip's height. That height is cached in mPrevHeight until invalidateAllDayLayout clears
 * it. Touches are moved into the coordinate space of a day-backgrounds view found under an
 * ancestor. hitTest and onClickFromProxy let a TouchProxyContainer turn a point into an event and
 * pass it to the hosting activity, and setRenderer must be called before any of these produce
 * results.
 */
package com.pelvelio.istudiezpro.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.SingleEventInfo;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.ISingleEventClickHandler;
import com.pelvelio.istudiezpro.utils.ViewUtils;

public class WeekView extends View implements TouchProxyContainer.TouchProxyClicker {

	WeekViewRenderer mRenderer;
	/**
	 * Boxed flag set from the layout attribute or by setRenderer; true selects all-day mode.
	 */
	Boolean mIsAllDay;
	/**
	 * Cached all-day height in pixels; a negative value means the next measure recomputes it.
	 */
	int mPrevHeight = -1;
	/**
	 * Looked up on the first touch and reused afterwards; it stays null if the root is not found.
	 */
	View mDayBackgrounds;

	public WeekView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public WeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public WeekView(Context context) {
		super(context);
		init(context, null);
	}

	protected void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WeekView);
			// Attribute index 0 of the WeekView styleable; it defaults to timed mode when absent.
			mIsAllDay = a.getBoolean(0, false);
			a.recycle();
		}
	}

	public void preFinalize() {
		mRenderer = null;
	}

	public void setRenderer(WeekViewRenderer renderer, boolean isAllDay) {
		mRenderer = renderer;
		mIsAllDay = isAllDay;
	}
	
	public void invalidateAllDayLayout() {
		mPrevHeight = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRenderer != null)
			mRenderer.drawEvents(canvas, this, mIsAllDay);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRenderer != null && mIsAllDay) {
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			// drawEvents with a null canvas only lays out and returns rows times (row height +
			// gap), so 3 rows of 20px with a 4px gap give 72px.
			if (mPrevHeight < 0) {
				// calc height needed by the allday events
				int numAlldayEvents = mRenderer.drawEvents(null, null, mIsAllDay);
				if (numAlldayEvents < 0)
					numAlldayEvents = 0;
				mPrevHeight = numAlldayEvents;
			}

			// Keeps the parent's mode but replaces the offered size with the cached height.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mPrevHeight, heightMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDayBackgrounds == null) {
			// If the root is not among the ancestors, the touch falls back to the default handling
			// below.
			FrameLayout root = (FrameLayout)ViewUtils.findParentById(this, R.id.weekview_root, 4);
			if (root != null)
				mDayBackgrounds = root.findViewById(R.id.weekview_day_backgrounds);
		}

		if (mDayBackgrounds != null) {
			// fire the event but re-aligned to the weekview background
			float x = event.getX();
			float y = event.getY();
			Point pos = ViewUtils.getEventPointInView(event, mDayBackgrounds);
			// The backgrounds view expects coordinates in its own space; the original values are
			// put back afterwards because the caller still owns the event.
			event.setLocation(pos.x, pos.y);
			boolean result = mDayBackgrounds.dispatchTouchEvent(event);
			event.setLocation(x, y); // restore these values
			return result;
		}
		else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public TouchProxyContainer.ITouchResult hitTest(Point pos) {
		return mRenderer.getEventAtPosition(pos, mIsAllDay);
	}

	@Override
	public void onClickFromProxy(TouchProxyContainer.ITouchResult result) {

		if (result == null)
			return;

		// Clicks reach only an activity implementing ISingleEventClickHandler and are dropped
		// otherwise; the cast assumes results came from hitTest.
		Activity activity = AndroidUtils.getActivityFromContext(getContext());
		if (activity instanceof ISingleEventClickHandler) {
			ISingleEventClickHandler handler = (ISingleEventClickHandler)activity;
			handler.onSingleEventClicked(((SingleEventInfo)result).getSingleEventObject());
		}
	}
}
