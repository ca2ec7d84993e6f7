/*
 * Base for widget data. The constructor gets the subclass's container, observes it and joins the
 * global UID listeners; onFinalize undoes all three.
 */
package com.pelvelio.istudiezpro.user_widgets;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

import java.util.UUID;

public abstract class BaseWidgetData implements DataChangedObserver, NativeEventCallback
{
	ObservableDataObjectBase mContainer;
	String mUUID;
	
	BaseWidgetData() {
		mContainer = createContainer();
		mContainer.registerDataSetObserver(this);
		Global.addUidsChangedListener(this, 0);
	}
	
	void onFinalize() {
		Global.removeUidsChangedListener(this);
		if (mContainer != null) {
			mContainer.unregisterDataSetObserver(this);
			mContainer.invalidate();
			mContainer = null;
		}
	}

	@Override
	public String getListenerUUID() {
		// Created lazily, so each instance keeps one random listener ID.
		if (mUUID == null)
			mUUID = UUID.randomUUID().toString();
		return mUUID;
	}

	@Override
	public void onNativeEventFired(int eventCode) {
		// Every native event code is treated as a plain data change.
		onDataChanged(null);
	}
	
	abstract ObservableDataObjectBase createContainer();
}
