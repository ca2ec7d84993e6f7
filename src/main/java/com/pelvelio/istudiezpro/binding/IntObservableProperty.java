/*
 * Observable property seeded with an Integer; getInt unboxes it, failing on null.
 */
package com.pelvelio.istudiezpro.binding;

public class IntObservableProperty extends ObservableProperty{
	public IntObservableProperty(Integer initVal, int nameIndex) {
		super(nameIndex);
		mValue = initVal;
	}
	public int getInt(){
		return (Integer) mValue;
	}
  
}
