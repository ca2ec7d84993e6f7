/*
 * Turns a FloatingActionButton into an expanding menu. Items from a menu resource chosen by the
 * delegate become child button-and-label rows in a container and fan out from the host button. A
 * single level from 0 to 10000, animated by an ObjectAnimator through setLevel, rotates the host
 * icon, fades the container and places every child through a FABChildAnimator. mIsOpen, mIsOpening
 * and mIsClosing carry the menu state between clicks and the end of the animation. When the menu
 * id is 0 or the menu has no items, a host click goes straight to the delegate.
 */
package com.pelvelio.istudiezpro.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.ViewUtils;

public class FABHelper implements View.OnClickListener {

    ObjectAnimator mAnimator;
    /**
     * 0 means fully closed and 10000 fully open.
     */
    private int mLevel;

    FloatingActionButton mFAB;
    FrameLayout mMenuContainer;
    Menu mPrevMenu;
    /**
     * Starts at 0, so while the delegate returns 0 no menu is ever inflated.
     */
    int mPrevMenuId;
    FABHolder[] mButtons;
    LayoutInflater mInflater;
    RotateDrawable mRotateDrawable;

    boolean mIsOpen;
    boolean mIsOpening;
    boolean mIsClosing;

    FABHelperDelegate mListener;
    FABChildAnimator mChildrenAnimator;

    public interface FABHelperDelegate {
        int getFABHelperMenuId();
        void onFABHelperChildButtonClicked(FloatingActionButton button, MenuItem item);
        void onFABHelperHostButtonClicked(FloatingActionButton button);
    }

    public FABHelper(FloatingActionButton fab, FrameLayout menuContainer, FABHelperDelegate listener) {
        mInflater = AndroidUtils.getActivityFromContext(fab.getContext()).getLayoutInflater();
        mChildrenAnimator = new DefaultVerticalAnimator();
        mListener = listener;
        mFAB = fab;

        mMenuContainer = menuContainer;
        // The container starts transparent and not clickable, which matches level 0.
        mMenuContainer.setAlpha(0);

        // The resource must be a RotateDrawable or the cast fails; setLevel turns it through its
        // level.
        mRotateDrawable = (RotateDrawable)fab.getResources().getDrawable(R.drawable.fab_plus_image);
        mFAB.setImageDrawable(mRotateDrawable);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChildrenAnimator != null) {
                    // The host's current measured size is read again on each click before children
                    // are placed.
                    mChildrenAnimator.adjustToHostFAB(mFAB);
                }

                int menuId = mListener.getFABHelperMenuId();
                // The menu is rebuilt only when the delegate returns a different id.
                if (mPrevMenuId != menuId) {
                    mPrevMenuId = menuId;
                    loadMenuItems(mPrevMenuId);
                }
                if (mButtons == null || mButtons.length == 0) {
                    if (mListener != null) {
                        mListener.onFABHelperHostButtonClicked(mFAB);
                    }
                } else {
                    startClickAnimation();
                }
            }
        });

        mMenuContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the backdrop closes an open menu with animation.
                tryHideIfOpened(true);
            }
        });
        mMenuContainer.setClickable(false);
    }

    /**
     * Old rows are removed before new ones are built, one FABHolder per item with its position as
     * index. A null or empty menu leaves mButtons null.
     */
    void loadMenuItems(Menu menu) {
        if (mButtons != null) {
            for (FABHolder fabHolder : mButtons) {
                fabHolder.destroyItem();
            }
        }

        mButtons = null;
        mPrevMenu = menu;
        if (mPrevMenu == null) {
            return;
        }

        int count = mPrevMenu.size();
        if (count == 0) {
            mButtons = null;
        } else {
            mButtons = new FABHolder[count];

            for (int i=0; i<count; i++) {
                MenuItem item = mPrevMenu.getItem(i);
                FABHolder newBtn = new FABHolder(item, i, mMenuContainer);
                mButtons[i] = newBtn;
            }
        }
    }

    void loadMenuItems(int menuId) {
        Menu menu = null;

        if (menuId != 0) {
            MenuInflater menuInflater = AndroidUtils.getActivityFromContext(mInflater.getContext()).getMenuInflater();
            // Inflating into a MenuBuilder gives a Menu whose items can be read without being
            // shown.
            menu = new MenuBuilder(mInflater.getContext());

            menuInflater.inflate(menuId, menu);
        }
        loadMenuItems(menu);
    }

    public int getLevel() {
        return mLevel;
    }

    /**
     * The animator calls this through the "level" property. For example, level 5000 sets container
     * alpha to 0.5. The container takes clicks only above level 10.
     */
    public void setLevel(int value) {
        mLevel = value;

        mRotateDrawable.setLevel(mLevel);
        mMenuContainer.setAlpha(mLevel / 10000.0f);

        boolean visible = mLevel > 10;
        if (visible != mMenuContainer.isClickable()) {
            mMenuContainer.setClickable(visible);
        }

        if (mButtons != null) {
            for (FABHolder b : mButtons) {
                b.setLevel(value);
            }
        }
    }

    protected void startClickAnimation() {
        // When my menu is closed (or closing), clicking the button will bring it open
        int from = 0;
        int to = 10000;

        if (mIsOpening || (mIsOpen && !mIsClosing)) {
            // Request by the user to close the menu after it's opened
            mIsOpening = false;
            mIsClosing = true;

            from = 10000;
            to = 0;
        } else {
            mIsOpening = true;
            mIsClosing = false;
        }

        // A reversal mid-animation starts from the current animated value: clicking at 4000 while
        // opening runs 4000 to 0. The field is cleared before cancel, so the end callback that
        // cancel fires fails the animation != mAnimator check and leaves the state flags alone.
        if (mAnimator != null) {
            from = (int)mAnimator.getAnimatedValue();
            ObjectAnimator a = mAnimator;

            mAnimator = null;
            a.cancel();
        }

        mAnimator = ObjectAnimator.ofInt(this, "level", from, to);
        // Every run uses the full default duration, even when it starts partway.
        mAnimator.setDuration(mFAB.getResources().getInteger(R.integer.default_animation_duration));

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != mAnimator)
                    return;

                mAnimator = null;
                // After a natural end, mIsOpen records the direction just finished: true after
                // opening, false after closing.
                mIsOpen = mIsOpening;
                mIsOpening = false;
                mIsClosing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mAnimator.start();
    }

    /**
     * Returns true if a close was started or done. With animation, it does nothing when already
     * closing or fully closed, and reverses an opening. Without animation, it cancels any run and
     * jumps straight to level 0.
     */
    public boolean tryHideIfOpened(boolean animated) {
        if (animated) {
            if (mIsClosing)
                return false;

            if (!mIsOpen && !mIsOpening)
                return false;

            startClickAnimation();
            return true;
        } else {
            if (mIsClosing || mIsOpening || mIsOpen) {
                if (mAnimator != null) {
                    ObjectAnimator a = mAnimator;

                    mAnimator = null;
                    a.cancel();
                }

                mIsClosing = false;
                mIsOpening = false;
                mIsOpen = false;
                setLevel(0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // After an option was chosen, close the menu
        tryHideIfOpened(true);

        // The child button and its label both carry their FABHolder as tag, so a tap on either
        // reports the same item.
        if (v.getTag() instanceof FABHolder) {
            FABHolder fabHolder = (FABHolder)v.getTag();

            if (mListener != null) {
                mListener.onFABHelperChildButtonClicked(fabHolder.fab, fabHolder.menuItem);
            }
        }
    }

    class FABHolder {
        public int index;
        public TextView text;
        public MenuItem menuItem;
        public View view;
        public FloatingActionButton fab;

        public FABHolder(MenuItem item, int index, FrameLayout container) {
            menuItem = item;
            this.index = index;

            // Inflated without attaching and then added explicitly, so the container's layout
            // params apply.
            view = mInflater.inflate(R.layout.fab_helper_button, container, false);
            fab = (FloatingActionButton)view.findViewById(R.id.child_fab);
            text = (TextView)view.findViewById(R.id.child_text);

            view.setVisibility(View.INVISIBLE);
            view.setAlpha(0);
            fab.setOnClickListener(FABHelper.this);
            fab.setTag(this);

            text.setOnClickListener(FABHelper.this);
            text.setTag(this);

            container.addView(view);

            // The menu item's title text is passed through Global.getLocalizedString before
            // display.
            text.setText(Global.getLocalizedString(item.getTitle().toString()));
            Drawable d = item.getIcon();

            // Tint the icon with the accent color
            AndroidUtils.tintDrawableIfPossible(d, R.attr.colorAccent, mFAB.getContext());
            fab.setImageDrawable(d);
        }

        public void destroyItem() {
            mMenuContainer.removeView(view);
        }

        public void setLevel(int level) {
            boolean visible = level > 10;

            // Visibility is changed only when it differs. Rows at level 10 or below become
            // INVISIBLE rather than GONE, so they keep the measured size that getFinalFABPosition
            // reads.
            if (visible != (view.getVisibility() == View.VISIBLE))
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            view.setAlpha(level / 10000.0f);

            mChildrenAnimator.animateChild(this, level, mButtons.length);
        }
    }


    abstract class FABChildAnimator {
        int mHostHeight;
        Point mHostCenter;

        /**
         * Computes the host center in container coordinates, moved right by
         * fab_menu_button_right_margin and up by fab_menu_host_vspace.
         */
        void adjustToHostFAB(FloatingActionButton host) {
            mHostHeight = host.getMeasuredHeight();
            Point fabCenter = new Point(host.getMeasuredWidth() / 2 + (int)host.getResources().
                    getDimension(R.dimen.fab_menu_button_right_margin),
                    mHostHeight / 2 - (int)host.getResources().getDimension(R.dimen.fab_menu_host_vspace));

            mHostCenter = ViewUtils.translatePoint(fabCenter, host, mMenuContainer);
        }

        abstract void animateChild(FABHolder holder, int level, int siblings);

        /**
         * @return Final FAB Button position with respect to the centered host FAB
         */
        Point getFinalFABPosition(FABHolder holder) {
            // For example, a row 300 wide with a 112-wide button gives x 244. With index 0, row
            // height 150 and host height 168, y is 234.
            int x = holder.view.getMeasuredWidth() - holder.fab.getMeasuredWidth() / 2;
            int y = (holder.index + 1) * holder.view.getMeasuredHeight() + mHostHeight / 2;

            return new Point(x, y);
        }
    }

    class DefaultVerticalAnimator extends FABChildAnimator {
        @Override
        public void animateChild(FABHolder holder, int level, int siblings) {
            Point to = getFinalFABPosition(holder);
            int x = to.x;
            // Only y scales with level, so level 5000 covers half the vertical distance. The
            // translation is the host center minus the target.
            int y = to.y * level / 10000;

            holder.view.setTranslationX(mHostCenter.x - x);
            holder.view.setTranslationY(mHostCenter.y - y);
        }
    }

    class VerticalDropAnimator extends FABChildAnimator {
        @Override
        public void animateChild(FABHolder holder, int level, int siblings) {
            Point to = getFinalFABPosition(holder);
            int x = to.x;
            // Rows start half the container height beyond their target and settle as level rises.
            // For example, a container 2000 high at level 0 adds 1000; at 10000 it adds nothing.
            int y = to.y + mMenuContainer.getMeasuredHeight() * (10000 - level) / 20000;

            holder.view.setTranslationX(mHostCenter.x - x);
            holder.view.setTranslationY(mHostCenter.y - y);
        }
    }
}
