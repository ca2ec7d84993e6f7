/*
 * Drawable that paints a tinted icon stretched to its bounds and then, once text has been set, one
 * line of text over it. The constructor fixes the icon tint and the text colour, size and offsets.
 * setText replaces the text and invalidates the drawable so that draw runs again.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;

//Allows you to put a text into an icon that is passed as argument in the class's constructor.
//Only one text (so far) is supported. Text size and offsets are taken from the dimension resources.
public class IconWithTextDrawable extends Drawable {
    private String mText;
    private final Paint mPaint;
    private final Drawable mIconDrawable;
    private final int mTextXOff, mTextYOff;

    public IconWithTextDrawable(Drawable iconDrawable, Drawable targetDrawable, int color, Context context) {
        mIconDrawable = iconDrawable;
        // SRC_IN keeps the icon's shape but replaces its pixels with the given colour;
        // iconDrawable must be non-null here.
        mIconDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        mTextXOff = (int)context.getResources().getDimension(R.dimen.navigation_drawer_icon_text_xOff);
        mTextYOff = (int)context.getResources().getDimension(R.dimen.navigation_drawer_icon_text_yOff);

        mPaint = new Paint();

        // The text takes the colour of the target drawable only when that drawable is a plain
        // ColorDrawable; any other kind falls back to a fixed grey.
        if(targetDrawable instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable)targetDrawable;
            mPaint.setColor(cd.getColor());
        } else { //default color
            mPaint.setColor(0xff888888);
        }

        mPaint.setTextSize(App.getAppResources().getDimension(R.dimen.navigation_drawer_icon_text_size));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // With CENTER alignment the x offset marks the text's horizontal centre, and drawText
        // treats the y offset as the baseline.
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if(mIconDrawable != null) {
            mIconDrawable.setBounds(getBounds());
            mIconDrawable.draw(canvas);
        }

        if(mText != null) {
            // The offsets are measured from the canvas origin, not from getBounds(), so moving the
            // bounds does not move the text.
            canvas.drawText(mText, mTextXOff, mTextYOff, mPaint);
        }
    }

    public void setText(CharSequence text) {
        mText = (text != null) ? text.toString() : null;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the text paint takes the alpha; the icon is drawn at its own alpha.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        //No color filters (so far)
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIconDrawable != null ? mIconDrawable.getIntrinsicWidth() : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mIconDrawable != null ? mIconDrawable.getIntrinsicHeight() : super.getIntrinsicHeight();
    }
}
