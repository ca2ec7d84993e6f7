/*
 * Keeps a lazily created set of DataSetObservers that subclasses notify through signalDataChanged,
 * and releases the set once its last observer leaves.
 */
package com.pelvelio.istudiezpro.adapters;

import android.database.DataSetObserver;

import java.util.HashSet;

public class GenericBaseAdapter {
	private HashSet<DataSetObserver> mObservers;
	
	public void registerDataSetObserver(DataSetObserver observer) {
		if (mObservers == null) {
			mObservers = new HashSet<DataSetObserver>();
		}
		// Because this is a HashSet, registering the same observer twice still gives it only one
		// onChanged call per signal.
		mObservers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (mObservers != null) {
			mObservers.remove(observer);
			if (mObservers.isEmpty()) {
				mObservers = null;
			}
		}
	}
	
	protected void signalDataChanged() {
		if (mObservers != null) {
			for (DataSetObserver observer : mObservers) {
				observer.onChanged();
			}
		}
	}
}
