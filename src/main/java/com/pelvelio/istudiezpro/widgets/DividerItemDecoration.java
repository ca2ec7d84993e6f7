/*
 * RecyclerView decoration that reserves a gap under each row that should have a separator and
 * paints the divider into that gap. getItemOffsets and onDraw both ask hasSeparator, so the space
 * and the drawing agree. Rows tagged as header or placeholder get none, top-cell holders decide
 * for themselves, and all other rows get one. setVisible(false) removes both the space and the
 * drawing.
 */
package com.pelvelio.istudiezpro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;

/**
 * Thin separator (the theme's listDivider) under list rows, inset from the left and right edges.
 * Headers, placeholders and top cells that ask for none get no separator.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    Drawable mDivider;
    int mLeftInset;
    int mRightInset;
    boolean mVisible = true;

    public DividerItemDecoration(Context context) {
        this(context, 0, 0);
    }

    public DividerItemDecoration(Context context, int leftInset, int rightInset) {
        // The theme may have no listDivider drawable; then dividerHeight is 0 and onDraw returns
        // early.
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        mDivider = a.getDrawable(0);
        a.recycle();
        mLeftInset = leftInset;
        mRightInset = rightInset;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    private boolean hasSeparator(View view, RecyclerView parent) {
        final Object tag = view.getTag();
        // Comparing through Integer.valueOf(...).equals means a null or non-Integer tag simply
        // does not match.
        if (Integer.valueOf(RecyclerViewAdapter.HEADER_TAG).equals(tag) || Integer.valueOf(RecyclerViewAdapter.PLACEHOLDER_TAG).equals(tag))
            return false;
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof RecyclerViewAdapter.BaseTopCellHolder)
            return ((RecyclerViewAdapter.BaseTopCellHolder) holder).displaySeparator();
        return true;
    }

    private int dividerHeight() {
        // A drawable with no intrinsic height (-1) still gets a 1-pixel line.
        return mDivider != null ? Math.max(1, mDivider.getIntrinsicHeight()) : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom edge gets space, and it matches the height onDraw paints.
        outRect.set(0, 0, 0, (mVisible && hasSeparator(view, parent)) ? dividerHeight() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!mVisible || mDivider == null)
            return;
        final int left = parent.getPaddingLeft() + mLeftInset;
        // Insets count from the list's padded edges: width 400, no padding and insets 16/0 give a
        // divider from 16 to 400.
        final int right = parent.getWidth() - parent.getPaddingRight() - mRightInset;
        final int height = dividerHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (!hasSeparator(child, parent))
                continue;
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adds the bottom margin and translationY so the divider follows rows that are
            // animating.
            final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + height);
            // The divider fades with its row: row alpha 0.5 gives drawable alpha 128.
            mDivider.setAlpha(Math.round(child.getAlpha() * 255));
            mDivider.draw(c);
        }
    }
}
