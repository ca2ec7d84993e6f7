/*
 * Binds a TextView to a string property, sending typed text to the property through a deferred
 * signal helper rather than on every keystroke. Programmatic text updates are silenced in the
 * helper so they do not echo back, and pending edits can be forced through with flushChanges,
 * which the container calls before saving and before switching objects.
 */
package com.pelvelio.istudiezpro.binding;

import android.view.KeyEvent;
import android.widget.TextView;

import com.pelvelio.istudiezpro.utils.TextViewDefferredSignalHelper;

/**
 * TextView binder
 */
public class TextViewBinding extends BaseBinding
		implements TextViewDefferredSignalHelper.HelperTextChangedListener
{
	protected TextViewBinding(TextView textView, StringObservableProperty property, Object bindingContext) {
		super(textView, property, bindingContext);
		mTextView = textView;
		mSignalHelper = new TextViewDefferredSignalHelper(mTextView, this, null);
		mTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the view's default editor action handling proceed.
				return false;
			}
		});
		refreshUI();
	}

	@Override
	protected void onWillAttachToObject(KVCObject newObject) {
		if (mSignalHelper != null) {
			// The container calls this before it replaces its object, so pending typed text is
			// committed to the object still attached.
			mSignalHelper.flushChanges();
		}
	}

	@Override
	protected void destroyBinding() {
		if ( mTextView != null )
			mTextView.setOnEditorActionListener(null);
		if ( mSignalHelper != null ) {
			mSignalHelper.invalidate();
		}
		mSignalHelper = null;
		mTextView = null;
		super.destroyBinding();
	}

	@Override
	protected void passValueToUI(Object value) {
		if ( mTextView == null )
			return;
		// Setting the text from the property would otherwise be reported by the helper as a user
		// edit and written straight back.
		mSignalHelper.setIgnoreTextChanges(true);
		try {
			mTextView.setText( (CharSequence) value );
		} finally {
			mSignalHelper.setIgnoreTextChanges(false);
		}
	}

	@Override
	protected Object getValueFromUI() {
		return mTextView.getText().toString();
	}

	TextViewDefferredSignalHelper mSignalHelper;

	TextView mTextView;

	@Override
	public void onTextChanged(TextView textView, Object token) {

	}

	@Override
	public void afterTextChanged(TextView textView, Object token) {
		// Only the settled text is forwarded; the per-change onTextChanged callback does nothing.
		onObjectValueChanged(textView.getText().toString());
	}

	@Override
	public void flushChanges() {
		if ( mSignalHelper != null )
			mSignalHelper.flushChanges();
	}
}
