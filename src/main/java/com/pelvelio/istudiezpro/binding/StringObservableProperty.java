/*
 * Holds a text value in a property: any CharSequence is stored as a String, so getString can cast
 * it back.
 */
package com.pelvelio.istudiezpro.binding;

/**
 * Implements string-typed observable property
 */
public class StringObservableProperty extends ObservableProperty {

	public StringObservableProperty(CharSequence string, int nameIndex) {
		super(nameIndex);
		mValue = string != null ? string.toString() : null;
	}

	public CharSequence getString() {
		return (String)mValue;
	}
}
