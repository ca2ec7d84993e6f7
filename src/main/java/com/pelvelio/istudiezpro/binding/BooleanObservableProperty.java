/*
 * Holds a boolean as an observable property value, set at construction and read back unboxed by
 * getBoolean.
 */
package com.pelvelio.istudiezpro.binding;

public class BooleanObservableProperty extends ObservableProperty {

    public BooleanObservableProperty(final boolean value, int nameIndex) {
        super(nameIndex);

        mValue = value;
    }

    public boolean getBoolean() {
        return (Boolean)mValue;
    }
}
