/*
 * Binds an AutoCompleteTextView to a string property by reusing the text binding. When the
 * property is an AutocompleteStringProperty, it also becomes the view's suggestion adapter until
 * teardown.
 */
package com.pelvelio.istudiezpro.binding;

import android.widget.AutoCompleteTextView;
import android.widget.TextView;

public class AutocompleteTextViewBinding extends TextViewBinding {

    AutoCompleteTextView mAutocompleteView = null;

    protected AutocompleteTextViewBinding(TextView textView, StringObservableProperty strProperty, Object bindingContext) {
        super(textView, strProperty, bindingContext);

        mAutocompleteView = (AutoCompleteTextView)textView;
        // The property doubles as the adapter only for the autocomplete subtype; plain string
        // properties leave the view's adapter untouched.
        if (strProperty instanceof AutocompleteStringProperty && mAutocompleteView != null) {
            mAutocompleteView.setAdapter((AutocompleteStringProperty)strProperty);
        }
    }

    @Override
    protected void destroyBinding() {
        // Clearing the adapter before the base teardown unhooks the property from the view.
        if (mAutocompleteView != null) {
            mAutocompleteView.setAdapter(null);
        }
        mAutocompleteView = null;

        super.destroyBinding();
    }
}
