/*
 * A view that paints itself as a rounded rectangle in a course color and opens the course color
 * picker dialog when clicked. The color is kept as an index and turned into an ARGB value through
 * Global.getIntColorForColorIndex. The nested ButtonBinding ties the button to an
 * ObservableProperty. Model values reach the button without being sent back, while Save in the
 * dialog goes through setColorIndex and the binding back to the model.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvelio.istudiezpro.binding.BaseBinding;
import com.pelvelio.istudiezpro.binding.ObservableProperty;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.dialogs.CourseColorPickerDialog;
import com.pelvelio.istudiezpro.utils.AndroidUtils;

public class CourseColorPickerButton extends View
{
    public static class ButtonBinding extends BaseBinding
    {
        CourseColorPickerButton mButton;

        public ButtonBinding(CourseColorPickerButton uiObject, ObservableProperty property, Object bindingContext)
        {
            super(uiObject, property, bindingContext);

            mButton = uiObject;
            // This back-reference lets setColorIndex forward user picks to the property.
            // destroyBinding clears it again.
            mButton.mBinding = this;
            Object val = property.getValue();

            // A null property value leaves the button at its default index 0.
            if (val != null)
            {
                passValueToUI(val);
            }
        }

        public void passValueToObject(int colorIndex)
        {
            onObjectValueChanged(colorIndex);
        }

        @Override
        protected void passValueToUI(Object value)
        {
            if (mButton != null)
            {
                // A null value maps to index -1.
                int i = value != null ? (int) value : -1;
                // Passing false keeps the value from being written back into the property it just
                // came from.
                mButton.setColorIndex(i, false);
            }
        }

        @Override
        protected Object getValueFromUI()
        {
            return mButton.getColorIndex();
        }

        @Override
        protected void destroyBinding()
        {
            if (mButton != null)
            {
                mButton.mBinding = null;
            }

            super.destroyBinding();
        }
    }

    ButtonBinding mBinding;
    private int mColorIndex, mColor;
    private Paint mPaint;

    public CourseColorPickerButton(Context context)
    {
        super(context);
    }

    public CourseColorPickerButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CourseColorPickerButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public int getColorIndex()
    {
        return mColorIndex;
    }

    /**
     * updateBinding is true for user picks from the dialog and false for values arriving from the
     * binding. The paint exists only after the first draw, so the color is also stored in mColor
     * and applied when the paint is created.
     */
    public void setColorIndex(int idx, boolean updateBinding)
    {
        mColorIndex = idx;
        mColor = Global.getIntColorForColorIndex(mColorIndex);
        if (mPaint != null)
        {
            mPaint.setColor(mColor);
        }

        if (updateBinding && mBinding != null)
        {
            mBinding.passValueToObject(idx);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // Created on first draw, with the color already chosen by any earlier setColorIndex call.
        if (mPaint == null)
        {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
        }

        RectF rectF = new RectF(0, 0, w, h);
        // The rectangle fills the measured size, with a 4-pixel corner radius.
        canvas.drawRoundRect(rectF, 4, 4, mPaint);
    }

    @Override
    public boolean performClick()
    {
        boolean res = super.performClick();
        // The base click handling, including any click listener, runs first; then the picker opens
        // over the activity behind this view's context.
        CourseColorPickerDialog.showPicker(this, AndroidUtils.getActivityFromContext(getContext()));
        return res;
    }
}
