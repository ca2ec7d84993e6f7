/*
 * Wraps an item data source and hides one contiguous run of its items from the list, either a
 * whole group of a grouped source or an explicit start and length. Item counts, lookups and moves
 * pass through after shown indices are shifted past the hidden run. The proxy subscribes to an
 * observable source when constructed and unsubscribes in invalidate. Each source change recomputes
 * a hidden group's run and is re-broadcast to the proxy's own observers, bracketed by optional
 * listener calls.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.utils.ObservableDataObject;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

public class RecyclerViewDataSourceProxy extends ObservableDataObjectBase
                                          implements RecyclerViewAdapter.DataSource, DataChangedObserver {
    public interface OnUpdateHiddenRangeListener {
        void preUpdateOnDataChange(RecyclerViewDataSourceProxy sender);
        void postUpdateOnDataChange(RecyclerViewDataSourceProxy sender);
    }
    OnUpdateHiddenRangeListener mUpdateListener;
    /**
     * mHiddenGroupIndex of -1 means no group is hidden; mHideStartIndex of -1 with mHideAmount of
     * 0 means no items are hidden.
     */
    int mHiddenGroupIndex = -1;
    int mHideStartIndex = -1;
    int mHideAmount = 0;
    RecyclerViewAdapter.DataSource mDataSource;
    /**
     * Set only when the source is grouped; without it, a hidden group index hides nothing.
     */
    RecyclerViewAdapter.GrouppedDataSource mGrouppedDataSource;

    public RecyclerViewDataSourceProxy(RecyclerViewAdapter.DataSource ds) {
        mDataSource = ds;
        if (ds instanceof RecyclerViewAdapter.GrouppedDataSource)
            mGrouppedDataSource = (RecyclerViewAdapter.GrouppedDataSource)ds;

        ObservableDataObject observable = mDataSource instanceof ObservableDataObject ?
                (ObservableDataObject) mDataSource : null;
        if (observable != null)
            observable.registerDataSetObserver(this);
    }

    @Override
    public void invalidate() {

        ObservableDataObject observable = mDataSource instanceof ObservableDataObject ?
                (ObservableDataObject) mDataSource : null;
        if (observable != null)
            observable.unregisterDataSetObserver(this);
        mUpdateListener = null;
    }

    public void setUpdateListener(OnUpdateHiddenRangeListener listener) {
        mUpdateListener = listener;
    }

    public RecyclerViewAdapter.DataSource getDataSource() { return mDataSource; }

    // native - index in the attached data-source
    // ui - index as shown, with the hidden group left out
    public int getNativeGroupIndex(int uiGrpIdx) {
        // With group 1 hidden, shown group 1 is native group 2, while shown group 0 stays 0.
        if (mHiddenGroupIndex  >= 0 && uiGrpIdx >= mHiddenGroupIndex)
            return uiGrpIdx + 1;
        return uiGrpIdx;
    }

    public boolean isGroupHidden(int nativeGrpIdx) {
        return nativeGrpIdx >=0 && nativeGrpIdx == mHiddenGroupIndex;
    }

    public void setHiddenGroup(int idx) {
        mHiddenGroupIndex = idx;
        // Recomputes the run but, unlike the animated variant, neither notifies an adapter nor
        // signals observers.
        updateHiddenRange();
    }

    public void setHiddenGroupAnimated(int idx, final RecyclerViewAdapter adapter) {
        if (mHiddenGroupIndex == idx)
            return;
        if (mHiddenGroupIndex < 0 && idx < 0)
            return;

        // Any negative index is stored as -1.
        mHiddenGroupIndex = idx < 0 ? -1 : idx;
        if (adapter == null) {
            updateHiddenRange();
            signalDataChanged();
            return;
        }

        // The old hidden run is first reported as inserted so the adapter shows it again, then the
        // new run is reported as removed; each call uses the run stored at that moment, so this
        // order matters.
        if (mHideAmount > 0)
            adapter.notifyItemRangeInsertedSafe(mHideStartIndex, mHideAmount, mHideAmount);
        updateHiddenRange();
        if (mHideAmount > 0)
            adapter.notifyItemRangeRemovedSafe(mHideStartIndex, mHideAmount, mHideAmount);
        // The adapter already received the exact ranges, so observers get a context whose
        // notifyView answers false.
        signalDataChanged(new RecyclerViewAdapter.DataChangeContext() {
            @Override
            public boolean notifyView() { return false; }
        });
    }

    public void setHiddenRange(int start, int length) {
        // Clearing the group index means later data changes no longer recompute the run, so the
        // explicit range stays as set.
        mHiddenGroupIndex = -1;
        mHideStartIndex = start < 0 ? -1 : start;
        mHideAmount = length <= 0 ? 0 : length;
    }

    public void setHiddenRangeAnimated(int start, int length, final RecyclerViewAdapter adapter) {
        // A non-positive length becomes the no-hide state (-1, 0) before comparing, so repeated
        // unhide requests return early.
        if (length <= 0) {
            start = -1;
            length = 0;
        }
        if (mHideStartIndex == start && mHideAmount == length)
            return;

        if (adapter == null) {
            setHiddenRange(start, length);
            signalDataChanged();
            return;
        }

        if (mHideAmount > 0)
            adapter.notifyItemRangeInsertedSafe(mHideStartIndex, mHideAmount, mHideAmount);
        setHiddenRange(start, length);
        if (mHideAmount > 0)
            adapter.notifyItemRangeRemovedSafe(mHideStartIndex, mHideAmount, mHideAmount);
        signalDataChanged(new RecyclerViewAdapter.DataChangeContext() {
            @Override
            public boolean notifyView() { return false; }
        });
    }

    void updateHiddenRange() {
        // The run starts at the summed sizes of the groups before the hidden one; for group sizes
        // 3, 2, 4 with group 1 hidden, start is 3 and amount 2.
        if (mHiddenGroupIndex >= 0 && mGrouppedDataSource != null) {
            mHideStartIndex = 0;
            mHideAmount = 0;

            int cnt = mGrouppedDataSource.getGroupsCount(this);
            for (int i = 0; i < cnt; i++) {
                int objCnt = mGrouppedDataSource.getGroupItemsCount(this, i);
                if (i == mHiddenGroupIndex) {
                    mHideAmount = objCnt;
                    break;
                }
                mHideStartIndex += objCnt;
            }

            // An empty hidden group, or an index past the last group, leaves nothing hidden.
            if (mHideAmount <= 0)
                mHideStartIndex = -1;
        }
        else {
            mHideStartIndex = -1;
            mHideAmount = 0;
        }
    }

    // RecyclerViewAdapter.DataSource
    @Override
    public int getItemsCount(Object context) {
        if (mDataSource == null)
            return 0;
        int cnt = mDataSource.getItemsCount(context);
        // Clamped at zero so a source with fewer items than the hidden amount reports an empty
        // list.
        int hcnt = cnt - mHideAmount;
        return hcnt >= 0 ? hcnt : 0;
    }

    @Override
    public Object getItemAtIndex(Object context, int index) {
        if (mDataSource == null)
            return null;
        return mDataSource.getItemAtIndex(context, realIndex(index));
    }

    private int realIndex(int index) {
        // With nothing hidden, start -1 and amount 0 leave every index unchanged; with start 3 and
        // amount 2, shown index 3 reads native item 5.
        return index >= mHideStartIndex ? index + mHideAmount : index;
    }

    @Override
    public boolean tryMoveItem(int fromPos, int toPos) {
        return mDataSource != null ? mDataSource.tryMoveItem(realIndex(fromPos), realIndex(toPos)) : false;
    }

    @Override
    public void onDataChanged(Object sender) {
        if (mUpdateListener != null)
            mUpdateListener.preUpdateOnDataChange(this);
        // Only a group-based run is recomputed, since the group's position and size may have
        // changed; an explicit range is kept as set.
        if (mHiddenGroupIndex >= 0)
            updateHiddenRange();
        signalDataChanged(sender);
        if (mUpdateListener != null)
            mUpdateListener.postUpdateOnDataChange(this);
    }

}
