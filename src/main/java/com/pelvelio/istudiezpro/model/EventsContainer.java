/*
 * Adapts a native events container to the recycler view data source. Counts and items are fetched
 * from native code through the proxy pointer. Each native event fired on the registered listener
 * becomes a data-changed signal for observers. The constructor registers this object as a listener
 * when it is given a proxy, and invalidate unregisters it and drops the proxy. getItemsCount and
 * getItemAtIndex read mContainerProxy directly, so they must only be called while a proxy is held.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.bridge.NativePool;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

import java.util.UUID;

public class EventsContainer extends ObservableDataObjectBase implements RecyclerViewAdapter.DataSource,
        NativeEventCallback {

    ObjectProxy mContainerProxy;
    String mUUID;
    /**
     * Java class used to wrap each item pointer that getItemAtIndex gets from native code.
     */
    Class mObjectClass = SingleEventProxyObject.class;

    protected EventsContainer(ObjectProxy objectProxy) {
        mContainerProxy = objectProxy;
        if (mContainerProxy != null)
            Global.eventsContainerAddListener(mContainerProxy.ptr(), this, 0);
    }

    @Override
    public void invalidate() {
        if (mContainerProxy != null) {
            Global.eventsContainerRemoveListener(mContainerProxy.ptr(), this);
            mContainerProxy = null;
        }
    }

    /**
     * Returns 0 once the proxy is gone, whether it was never supplied or was cleared by
     * invalidate.
     */
    public long ptr() { return mContainerProxy != null ? mContainerProxy.ptr() : 0; }

    @Override
    public int getItemsCount(Object itemParent) {
        // itemParent isn't of much use here as EventsContainer is already a filtered group
        // of events and each containter's items are of single time (exams, events, hw, etc).
        return Global.eventsContainerGetCount(mContainerProxy.ptr());
    }

    @Override
    public ObjectProxy getItemAtIndex(Object itemParent, int index) {
        // The pool is opened around the native lookup and closed only after the returned pointer
        // has been wrapped.
        NativePool pool = new NativePool();
        ObjectProxy item = ObjectProxy.proxyForPointer(
                Global.eventsContainerGetObjectAtIndex(mContainerProxy.ptr(), index),
                mObjectClass);
        pool.close();
        return item;
    }

    /* NativeEventCallback: */

    @Override
    public String getListenerUUID() {
        // The UUID is created on the first request and then reused, so the listener keeps one
        // stable identity across register and remove calls.
        if (mUUID == null)
            mUUID = UUID.randomUUID().toString();
        return mUUID;
    }

    @Override
    public void onNativeEventFired(int eventType) {
        // Every event type triggers the same refresh; eventType is not inspected.
        signalDataChanged();
    }

    @Override
    public boolean tryMoveItem(int fromPosition, int toPosition) {
        // Reordering is refused for every pair of positions.
        return false;
    }
}
