/*
 * Holds one value keyed by a name index and notifies listeners of changes in ascending priority
 * order. Listeners live in a set, so adding one twice registers it once; a sorted array is built
 * lazily on the next change and dropped whenever the set is modified. Subclasses get hooks when
 * the first listener attaches and when the set becomes empty, and an ObjectProxy value can be
 * saved to or restored from a Bundle as its serial string.
 */
package com.pelvelio.istudiezpro.binding;

import android.os.Bundle;

import com.pelvelio.istudiezpro.bridge.ObjectProxy;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class ObservableProperty {

	/**
	 * Listener priorities; listeners are notified in ascending priority order.
	 */
	public static final int PRIORITY_CONTAINER = 0;
	
	public static final int PRIORITY_BINDING = 10;
	
	public static final int PRIORITY_USER = 100;
	

	protected int mNameIndex;
	protected Object mValue;
	private HashSet<OnObservablePropertyChanged> mListeners;
	private OnObservablePropertyChanged [] mListenersSorted; //sorted according to priority
	
	ObservableProperty(int nameIndex){
		mNameIndex = nameIndex;
	}
	
	public void addOnChangedListener(OnObservablePropertyChanged listener){
		mListenersSorted = null;
		if (mListeners == null) {
			mListeners = new HashSet<OnObservablePropertyChanged>();
			mListeners.add(listener);
			onAttachedToClients();
		}else {
			// The attach hook fires only when the set goes from empty to holding a listener.
			boolean wasEmpty = mListeners.isEmpty();
			mListeners.add(listener);
			if (wasEmpty) onAttachedToClients();
		}
	}
	
	public void removeOnChangedListener(OnObservablePropertyChanged listener){
		mListenersSorted = null;
		if (mListeners != null){
			mListeners.remove(listener);
			if (mListeners.isEmpty()) onDettachedFromClients();
		}
	}
	
	protected void onAttachedToClients(){
		/** Optionally implemented by subclasses **/
	}
	protected void onDettachedFromClients(){
		/** Optionally implemented by subclasses **/
	}
	
	public int  getNameIndex(){
		return mNameIndex;
	}
	
	public Object getValue(){
		return mValue; 
	}
	public void setValue(Object value){
		setValue(value, null);
	}

	public void setValue(Object value, Object notifyData){
		// Notifies only on a real change: the same object or an equal one is ignored, while null
		// to non-null or back always counts.
		if (value != mValue && (value == null || mValue == null || !mValue.equals(value))){
			mValue = value;
			signalChanged(notifyData);
		}
	}
	
	/** Sets the value without notifying listeners **/
	protected void putValue(Object value){
		mValue = value;
	}
	
	protected void signalChanged(Object notifyData){
		if (mListeners!=null) {
			if (mListenersSorted == null) {
				mListenersSorted = new OnObservablePropertyChanged[0];
				mListenersSorted = mListeners.toArray(mListenersSorted);
				Arrays.sort(mListenersSorted, new Comparator<OnObservablePropertyChanged>() {
					@Override
					public int compare(OnObservablePropertyChanged lhs,
							OnObservablePropertyChanged rhs) {
						// With the shown priorities, containers (0) hear a change before bindings
						// (10), and bindings before user listeners (100).
						return lhs.propertyChangedListenerPriority() - rhs.propertyChangedListenerPriority();
					}
				});
				
			}
			// The loop keeps the array it started with, so listeners added or removed during
			// notification take effect from the next change.
			for (OnObservablePropertyChanged listener : mListenersSorted)
				listener.onObservablePropertyChanged(this, notifyData);
		}
	}

	public void saveState(Bundle bundle, String key) {
		if (bundle != null && key != null && mValue instanceof ObjectProxy) {
			bundle.putString(key, ((ObjectProxy)mValue).serialRepresentation());
		}
	}
	

	public void loadState(Bundle bundle, String key) {

		String cached = bundle != null && key != null ? bundle.getString(key) : null;
		if (cached != null) {
			// Restored without notifying listeners; a missing key leaves the value as it was.
			mValue = ObjectProxy.fromSerialRepresentation(cached, null);
		}
	}

	
	public interface OnObservablePropertyChanged {
		int propertyChangedListenerPriority();
		void onObservablePropertyChanged(ObservableProperty property, Object notifyData);
	}
	
	/**
	 * DateFieldBinding shows this text for a null value; the default is null.
	 */
	public String getStringForNullValue(){
		return null;
	}
}
