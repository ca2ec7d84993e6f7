package com.pelvelio.istudiezpro.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Keeps the observers of a data object (main thread only). onListeningStarted/onListeningStopped
 * bracket the time it has at least one observer.
 */
public class ObservableDataObjectBase implements ObservableDataObject {
	private LinkedHashSet<DataChangedObserver> mObservers;

	@Override
	public void registerDataSetObserver(DataChangedObserver observer) {
		if (mObservers == null) {
			mObservers = new LinkedHashSet<DataChangedObserver>();
		}
		if (mObservers.add(observer) && mObservers.size() == 1) {
			onListeningStarted();
		}
	}

	@Override
	public void unregisterDataSetObserver(DataChangedObserver observer) {
		if (mObservers != null && mObservers.remove(observer) && mObservers.isEmpty()) {
			mObservers = null;
			onListeningStopped();
		}
	}

	public void signalDataChanged() {
		signalDataChanged(this);
	}

	/** Observers get extra as the sender argument, unchanged. */
	public void signalDataChanged(Object extra) {
		if (mObservers == null)
			return;
		// A copy: observers may unregister from inside the callback.
		for (DataChangedObserver observer : new ArrayList<DataChangedObserver>(mObservers)) {
			observer.onDataChanged(extra);
		}
	}

	public void invalidate() {
	}

	protected void onListeningStarted() {
	}

	protected void onListeningStopped() {
	}
}
