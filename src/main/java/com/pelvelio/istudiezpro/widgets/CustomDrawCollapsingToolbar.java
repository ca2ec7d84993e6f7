/*
 * A CollapsingToolbarLayout that paints its own title and subtitle on top of whatever the base
 * layout draws, centered horizontally and stacked upward from the bottom edge. Each constructor
 * calls setupDrawables, which builds the two text paints and, when XML attributes are present,
 * reads the font, colors, sizes and margins from the CustomDrawCollapsingToolbar styleable. The
 * setters only store strings, and draw reads them whenever it next runs. bindToEnvironment makes
 * the action bar show a custom view and no title of its own.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.pelvelio.istudiezpro.R;

public class CustomDrawCollapsingToolbar extends CollapsingToolbarLayout {
    TextPaint mTitlePaint;
    TextPaint mSubtitlePaint;

    String mSubtitle;
    String mExtraText;
    String mTitle;

    /**
     * Horizontal inset on each side and offset from the bottom, in pixels. Both stay 0 when the
     * view is built without attributes.
     */
    int mLeftMarin;
    int mBottomMarin;


    public CustomDrawCollapsingToolbar(Context context) {
        super(context);

        setupDrawables(context, null);
    }

    public CustomDrawCollapsingToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupDrawables(context, attrs);
    }

    public CustomDrawCollapsingToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupDrawables(context, attrs);
    }

    /**
     * Without attributes only the title paint gets a color and size, and the subtitle paint keeps
     * TextPaint defaults.
     */
    void setupDrawables(Context c, AttributeSet attrs) {
        mTitle = "Title TitleTi tleTitle TitleTit leTitleTitleTi tleTitle TitleTitleTitle";
        mSubtitle = "Subitle";

        mTitlePaint = new TextPaint();
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setStyle(Paint.Style.FILL);
        // With CENTER alignment the x given to drawText is the midpoint of the text, which draw
        // sets to half the width.
        mTitlePaint.setTextAlign(Paint.Align.CENTER);

        mSubtitlePaint = new TextPaint();
        mSubtitlePaint.setAntiAlias(true);
        mSubtitlePaint.setStyle(Paint.Style.FILL);
        mSubtitlePaint.setTextAlign(Paint.Align.CENTER);

        if (attrs != null) {
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.CustomDrawCollapsingToolbar);

            Typeface fontFace;
            // Styleable indices as used here: 0 font family, 1 subtitle color, 2 subtitle size, 3
            // bottom margin, 4 left margin, 5 title color, 6 title size.
            fontFace = Typeface.create(a.getString(0), Typeface.NORMAL);

            mTitlePaint.setTypeface(fontFace);
            mSubtitlePaint.setTypeface(fontFace);

            // These defaults are raw pixels: 100 left, 20 bottom, 60 title size and 50 subtitle
            // size.
            mLeftMarin = (int) a.getDimension(4, 100);
            mBottomMarin = (int) a.getDimension(3, 20);

            mTitlePaint.setColor(a.getColor(5, 0xFFFFFFFF));
            mTitlePaint.setTextSize(a.getDimension(6, 60));

            mSubtitlePaint.setColor(a.getColor(1, 0xFFFFFFFF));
            mSubtitlePaint.setTextSize(a.getDimension(2, 50));

            // The TypedArray must be recycled after its values are read.
            a.recycle();
        } else {
            mTitlePaint.setColor(0xFF0055FF);
            mTitlePaint.setTextSize(50);
        }
    }

    // Set up bindings
    public void bindToEnvironment
            (AppBarLayout appBar, ActionBar actionBar) {
        appBar.addOnOffsetChangedListener(
                new AppBarLayout.OnOffsetChangedListener() {
                    @Override public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
                    {
                        appBarLayout.getTotalScrollRange();
                    }
                });

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public void setMainText(String mainText) {
        mTitle = mainText;
    }

    public void setDescriptionText(String description) {
        mSubtitle = description;
    }

    public void setExtraText(String extra) {
        mExtraText = extra;
    }

    @Override
    public void draw(Canvas canvas) {
        // The base view is drawn first, so the text is painted over it.
        super.draw(canvas);

        int w = getMeasuredWidth();
        // Shifting left by one doubles the inset. For example, a width of 1080 with mLeftMarin 100
        // gives lineWidth 880.
        int lineWidth = w - (mLeftMarin << 1);
        int h = getMeasuredHeight();

        // Baselines move upward: the subtitle comes first, then the title 1.5 subtitle sizes
        // higher. For example, h 600, bottom 20 and subtitle size 50 give baselines at 580 and
        // 505.
        int curH = h - mBottomMarin;

        if (mSubtitle != null && mSubtitle.length() > 0) {
            // breakText counts how many leading characters fit in lineWidth. Only that prefix is
            // drawn, so longer text is cut off on a single line.
            int wrap = mSubtitlePaint.breakText(mSubtitle, true, lineWidth, null);
            canvas.drawText(mSubtitle, 0, wrap, w >> 1, curH, mSubtitlePaint);

            curH = (int) (curH - mSubtitlePaint.getTextSize() * 1.5f);
        }

        if (mTitle != null && mTitle.length() > 0) {
            int wrap = mTitlePaint.breakText(mTitle, true, lineWidth, null);
            canvas.drawText(mTitle, 0, wrap, w >> 1, curH, mTitlePaint);

            curH = (int) (curH - mTitlePaint.getTextSize());
        }
    }
}
