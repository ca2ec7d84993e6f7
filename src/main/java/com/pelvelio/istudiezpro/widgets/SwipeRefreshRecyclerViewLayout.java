package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pelvelio.istudiezpro.utils.AndroidUtils;

/**
 * Pull-down container of a RecyclerView: while the action is enabled, pulling the list down past
 * its top shows a label and, released far enough, calls the action listener once per pull.
 * Disabled, it is a plain container.
 */
public class SwipeRefreshRecyclerViewLayout extends SwipeRefreshLayout {

    public interface OnActionListener {
        void onAction(SwipeRefreshRecyclerViewLayout layout);
    }

    OnActionListener mListener;
    String mLabel;
    TextPaint mLabelPaint;

    public SwipeRefreshRecyclerViewLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
        mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        mLabelPaint.setColor(AndroidUtils.getThemeColor(android.R.attr.textColorSecondary, context));
    }

    public void setActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public void setActionEnabled(boolean enabled) {
        setEnabled(enabled);
        if (!enabled)
            setRefreshing(false);
    }

    public void setPulldownLabelText(String text) {
        mLabel = text;
        invalidate();
    }

    /**
     * A release past the threshold puts the base class into its refreshing state: there is none
     * here, the action runs at once and the spinner goes away.
     */
    private void onReleased() {
        if (!isRefreshing())
            return;
        setRefreshing(false);
        if (mListener != null)
            mListener.onAction(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
            onReleased();
        return handled;
    }

    @Override
    public void onStopNestedScroll(View target) {
        super.onStopNestedScroll(target);
        onReleased();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!isEnabled() || mLabel == null || getChildCount() == 0)
            return;
        // Child 0 is the pull indicator that the base class adds; the label goes under it.
        View indicator = getChildAt(0);
        if (indicator.getVisibility() == View.VISIBLE && indicator.getBottom() > 0)
            canvas.drawText(mLabel, getWidth() * 0.5f, indicator.getBottom() + mLabelPaint.getTextSize() * 1.5f, mLabelPaint);
    }
}
