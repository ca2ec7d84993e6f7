/*
 * Radio button that paints itself as a filled rounded rectangle in a palette color, plus a static
 * helper that wires a layout of such buttons into an exclusive color picker. Each child's tag is a
 * numeric string, and values of 100 and above encode the color index plus 100.
 * setupColorPickerView checks the initial button and gives each color button its color and insets.
 * It then installs one shared listener that unchecks the previous button and reports the new
 * index.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;

/**
 * onDraw replaces the standard radio drawing entirely and draws nothing until setDrawParams has
 * been called.
 */
public class ColorRadioButton extends RadioButton {
    Paint mPaint;
    int mInsetH;
    int mInsetV;

    public static void setupColorPickerView(@NonNull ViewGroup layout,int initialColorIdx,final @Nullable OnColorIndexSelectedListener listener) {
        final int count = layout.getChildCount();
        CompoundButton checkedBtn = null;
        for (int i = 0; i < count; ++i) {
            View child = layout.getChildAt(i);
            // Every child needs a numeric string tag, or parseInt throws. Tag "103" maps to index
            // 3, and the matching child must be a CompoundButton.
            int p = Integer.parseInt((String)child.getTag()) - 100;
            if (p == initialColorIdx) {
                checkedBtn = (CompoundButton)child;
                checkedBtn.setChecked(true);
            }
        }

        final CompoundButton finalCheckedBtn = checkedBtn;
        final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            // Keeps exclusivity by remembering the checked button itself, starting from the
            // initially checked one.
            CompoundButton checkedButton = finalCheckedBtn;
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the last one clicked will remain ON
                if (checkedButton == buttonView)
                    return;

                // Stop 'uncheck' events
                if (!isChecked)
                    return;

                // Unchecking the previous button fires this listener again with isChecked false,
                // and the guard above ignores that call.
                if (checkedButton != null)
                    checkedButton.setChecked(false);

                checkedButton = buttonView;
                // The reported index is the new button's tag minus 100; for example, tag "105"
                // reports 5.
                if (listener != null)
                    listener.onColorIndexSelected(Integer.parseInt((String)checkedButton.getTag()) - 100);
            }
        };

        Resources resources = layout.getContext().getResources();
        final int ih = (int)resources.getDimension(R.dimen.colorbutton_inner_inset_h);
        final int iv = (int)resources.getDimension(R.dimen.colorbutton_inner_inset_v);

        for (int i = 0; i < count; ++i) {
            View child = layout.getChildAt(i);
            int p = Integer.parseInt((String)child.getTag());
            // Children tagged below 100 get no color and no listener, although the first loop
            // still parses their tags.
            if (p >= 100) {
                p -= 100;
                ColorRadioButton colorButton = (ColorRadioButton)child;
                colorButton.setDrawParams( Global.getIntColorForColorIndex(p),ih,iv );
                colorButton.setOnCheckedChangeListener(checkListener);
            }
        }
    }

    public ColorRadioButton(Context context) {
        super(context);
    }

    public ColorRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawParams (int iconColor,int insetX,int insetY) {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
        }

        mPaint.setColor(iconColor);
        mInsetH = insetX;
        mInsetV = insetY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaint == null)
            return;

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // A checked button shrinks its insets by 3 px horizontally and 2 px vertically, so its
        // swatch draws slightly larger.
        int ih = isChecked() ? mInsetH-3 : mInsetH;
        int iv = isChecked() ? mInsetV-2 : mInsetV;

        // The corner radius is 2 px.
        canvas.drawRoundRect(new RectF(ih,iv,w-ih,h-iv),2,2,mPaint);
    }

    public interface OnColorIndexSelectedListener {
        void onColorIndexSelected(int colorId);
    }
}
