/*
 * Wraps a native container proxy as a data source for list adapters and enum pickers, passing
 * counts and item lookups through to the proxy. The constructor registers this object as a native
 * listener, and each native event becomes a signalDataChanged call to its observers. invalidate
 * unregisters it and drops the proxy, after which every count is 0 and every item lookup null.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.binding.EnumGrouppedItemsDataSource;
import com.pelvelio.istudiezpro.bridge.ContainerProxy;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

import java.util.UUID;

public class ObjectsContainer
        extends ObservableDataObjectBase
        implements RecyclerViewAdapter.GrouppedDataSource, RecyclerViewAdapter.SelectionDataSource, 
                NativeEventCallback, EnumGrouppedItemsDataSource {

    ContainerProxy mContainer;
    String mUUID;

    protected ObjectsContainer(ContainerProxy proxy) {
        mContainer = proxy;
        if (mContainer != null)
            Global.containerAddListener(getNativePtr(), this, 0);
    }

    @Override
    public void invalidate() {
        if (mContainer != null) {
            Global.containerRemoveListener(getNativePtr(), this);
            mContainer = null;
        }
    }

    /**
     * Only an ObjectProxy container has a native pointer; for any other container, and after
     * invalidate, the pointer is 0.
     */
    public long getNativePtr() {
        return (mContainer instanceof ObjectProxy) ? mContainer.ptr() : 0;
    }

    public int getCount() {
        return (mContainer != null) ? mContainer.getCount() : 0;
    }

    /**
     * Items are cast to DBObjectProxy, so the wrapped container must hold only such objects.
     */
    public DBObjectProxy getObjectAtIndex(int index) {
        return (mContainer != null) ? (DBObjectProxy) mContainer.getObjectAtIndex(index) : null;
    }

    public int getGroupsCount() {
        return (mContainer != null) ? mContainer.getGroupsCount() : 0;
    }

    public int getGroupObjectsCount(int groupIndex) {
        return (mContainer != null) ? mContainer.getGroupObjectsCount(groupIndex) : 0;
    }

    public void forceReload() {
        Global.containerForceReload(getNativePtr());
    }

    /**
     * The adapter and enum interfaces ignore their context and property arguments and all map to
     * the same flat and grouped counts and items.
     */
    @Override
    public int getItemsCount(Object itemsContext) {
        return getCount();
    }

    @Override
    public Object getItemAtIndex(Object itemsContext, int index) {
        return getObjectAtIndex(index);
    }

    @Override
    public boolean tryMoveItem(int fromPos, int toPos) {
        return Global.containerTryMoveItem(getNativePtr(), fromPos, toPos);
    }

    @Override
    public int getGroupsCount(Object itemsContext) {
        return getGroupsCount();
    }

    @Override
    public int getGroupItemsCount(Object itemsContext, int groupIndex) {
        return getGroupObjectsCount(groupIndex);
    }

    /**
     * Created on first request and then kept, so one id identifies this listener for its whole
     * life.
     */
    @Override
    public String getListenerUUID() {
        if (mUUID == null)
            mUUID = UUID.randomUUID().toString();
        return mUUID;
    }

    /**
     * Every native event is reported as a data change, whatever its id.
     */
    @Override
    public void onNativeEventFired(int event_id) {
        signalDataChanged();
    }

    @Override
    public int getEnumsCountForProperty(int property) {
        return getCount();
    }

    @Override
    public DBObjectProxy getEnumAtIndexForProperty(int index, int property) {
        return getObjectAtIndex(index);
    }

    @Override
    public String getStringForItemOrValue(Object item) {
        // Items that are not DBObjectProxy, null included, give null.
        return (item instanceof DBObjectProxy) ? ((DBObjectProxy)item).getNameForUI() : null;
    }

    @Override
    public int getEnumGroupsCountForProperty(int property) {
        return getGroupsCount();
    }

    @Override
    public int getEnumGroupLengthForProperty(int groupIndex, int property) {
        return getGroupObjectsCount(groupIndex);
    }

    /*
        RecyclerViewAdapter.SelectionDataSource
     */
    @Override
    public boolean isSelectedItemActual(Object item) {
        // Native proxies are looked up in the native container by pointer. Other items fall back
        // to an identity scan over the current items.
        if (item instanceof ObjectProxy)
            return Global.containerContainsItem(getNativePtr(), ((ObjectProxy) item).ptr());
        // standard check
        for (int i = 0, cnt = getCount(); i < cnt; i++) {
            if (getObjectAtIndex(i) == item)
                return true;
        }
        return false;
    }

    @Override
    public boolean isOrderInverted() {
        return false;
    }

}
