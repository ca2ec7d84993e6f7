/*
 * Edits one text property in a dialog with Save and Cancel buttons. setUIParams stores the
 * starting text, hint and callback. setupRootView fills the edit field and attaches a helper that
 * copies the typed text into mText. onDismiss flushes pending changes and, only after Save,
 * reports text that differs from the original.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.TextViewDefferredSignalHelper;

public class PropertyEditText extends PropertyEditBaseDialog
                              implements TextViewDefferredSignalHelper.HelperTextChangedListener {

    /**
     * The original is kept apart from mText so onDismiss can tell whether anything changed.
     */
    String mOriginalText;
    String mText;
    String mHint;

    /**
     * 0 keeps the input type defined by the layout.
     */
    protected int mTextType;

    /**
     * Set only by onPositiveButton; a dismissal without it drops the edit.
     */
    boolean mApplyChanges;

    TextViewDefferredSignalHelper mSignalHelper;

    PropertyEditTextCallback mCallback;

    public PropertyEditText() {
        super();
        mDialogPositiveButtonText = Global.getLocalizedString("Save");
        mDialogNegativeButtonText = Global.getLocalizedString("Cancel");
    }

    public void setFieldType(int type) {
        mTextType = type;
    }

    public void setUIParams(int propertyId, String text, String hint, PropertyEditTextCallback callback) {
        mPropertyId = propertyId;
        mOriginalText = text;
        mText = text;
        mHint = hint;
        mCallback = callback;
    }

    @Override
    protected void setupRootView(View rootView, Bundle savedInstanceState) {
        super.setupRootView(rootView, savedInstanceState);

        EditText edtView = (EditText) rootView.findViewById(R.id.edittext_field);
        if (edtView != null) {
            edtView.setHint(mHint);
            edtView.setText(mText);
            if (mTextType != 0)
                edtView.setInputType(mTextType);
            // Long text wraps onto up to four lines instead of scrolling sideways.
            edtView.setHorizontallyScrolling(false);
            edtView.setMaxLines(4);

            mSignalHelper = new TextViewDefferredSignalHelper(edtView, this, null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Flushing first makes sure the last keystrokes reach mText before the comparison.
        mSignalHelper.flushChanges();

        if (mApplyChanges) {
            if (mCallback != null)  {
                // A null original counts as changed for any non-null text; otherwise text equal to
                // the original, e.g. "a" to "a", reports nothing, while "a" to "b" reports.
                if (mOriginalText == null && mText != null) {
                    mCallback.onTextPropertyChanged(mPropertyId, mText);
                }
                else if (mOriginalText != null && !mOriginalText.equals(mText)) {
                    mCallback.onTextPropertyChanged(mPropertyId, mText);
                }
            }
        }

        super.onDismiss(dialog);
    }

    @Override
    protected void onPositiveButton() {
        mApplyChanges = true;
    }

    @Override
    public void onTextChanged(final TextView view, Object tag) {
    }

    @Override
    public void afterTextChanged(final TextView view, Object tag) {
        // mText follows the field through this hook only; onTextChanged does nothing.
        mText = view.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_properties_text;
    }

    public interface PropertyEditTextCallback {
        void onTextPropertyChanged(int propertyId, final String newText);
    }

}
