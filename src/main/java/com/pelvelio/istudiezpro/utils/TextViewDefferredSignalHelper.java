/*
 * Attaches itself as a TextWatcher to one TextView and passes each change to the listener's
 * onTextChanged at once. Every afterTextChanged re-posts a single main-thread callback, so the
 * listener's afterTextChanged fires once, 500 ms after the last edit. mPending marks a signal that
 * is waiting. flushChanges delivers it early and cancels the timer, while invalidate detaches the
 * helper without delivering anything. A static weak map from view to helper lets
 * flushFieldIfNeeded reach the helper of a focused view.
 */
package com.pelvelio.istudiezpro.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Reports every edit of a TextView at once (onTextChanged) and the end of an edit run later
 * (afterTextChanged), after a short pause in typing or when flushed.
 */
public class TextViewDefferredSignalHelper implements TextWatcher, Runnable
    {

    public interface HelperTextChangedListener
        {
        void onTextChanged(TextView tv, Object data);
        void afterTextChanged(TextView tv, Object data);
        }

    /**
     * Quiet period before the deferred signal: three edits 200 ms apart give one afterTextChanged
     * call, 500 ms after the third edit.
     */
    static final long DEFER_DELAY_MS = 500;

    // Lets flushFieldIfNeeded find the helper of the focused view.
    static WeakHashMap<TextView, WeakReference<TextViewDefferredSignalHelper>> sHelpers = new WeakHashMap<TextView, WeakReference<TextViewDefferredSignalHelper>>();

    TextView mTextView;
    HelperTextChangedListener mListener;
    Object mData;
    /**
     * While true, both text callbacks return early, so text that changes during that time neither
     * reports nor schedules a signal.
     */
    boolean mIgnoreTextChanges;
    /**
     * True from an edit until its deferred signal is delivered or cancelled; it keeps a flush and
     * the timer from both delivering the same edit run.
     */
    boolean mPending;
    Handler mHandler = new Handler(Looper.getMainLooper());

    public TextViewDefferredSignalHelper(TextView tv, HelperTextChangedListener listener, Object data)
        {
        mTextView = tv;
        mListener = listener;
        mData = data;
        mTextView.addTextChangedListener(this);
        sHelpers.put(tv, new WeakReference<TextViewDefferredSignalHelper>(this));
        }

    public static void flushFieldIfNeeded(View focused)
        {
        // Either lookup can come back empty: the view has no helper, or the helper was already
        // collected; then nothing is flushed.
        WeakReference<TextViewDefferredSignalHelper> ref = focused instanceof TextView ? sHelpers.get(focused) : null;
        TextViewDefferredSignalHelper helper = ref != null ? ref.get() : null;
        if (helper != null)
            helper.flushChanges();
        }

    public void setIgnoreTextChanges(boolean ignore)
        {
        mIgnoreTextChanges = ignore;
        }

    public void flushChanges()
        {
        if (!mPending)
            return;
        // Cleared before the listener runs, so a flush triggered from inside the listener returns
        // at once instead of delivering twice.
        mPending = false;
        mHandler.removeCallbacks(this);
        if (mListener != null && mTextView != null)
            mListener.afterTextChanged(mTextView, mData);
        }

    public void invalidate()
        {
        mHandler.removeCallbacks(this);
        mPending = false;
        if (mTextView != null)
            {
            mTextView.removeTextChangedListener(this);
            // Removes the map entry only if it still points to this helper; a newer helper made
            // for the same view keeps its entry.
            if (sHelpers.get(mTextView) != null && sHelpers.get(mTextView).get() == this)
                sHelpers.remove(mTextView);
            }
        // With the listener gone, both text callbacks and flushChanges do nothing, even if this
        // helper is still referenced somewhere.
        mTextView = null;
        mListener = null;
        }

    @Override
    public void run()
        {
        flushChanges();
        }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        if (mIgnoreTextChanges || mListener == null)
            return;
        mListener.onTextChanged(mTextView, mData);
        }

    @Override
    public void afterTextChanged(Editable s)
        {
        if (mIgnoreTextChanges || mListener == null)
            return;
        mPending = true;
        // Removing the earlier post restarts the 500 ms countdown on every edit.
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, DEFER_DELAY_MS);
        }

    }
