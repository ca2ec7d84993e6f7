/*
 * Adapts a flat or grouped data source to a RecyclerView, placing optional group header rows among
 * the items, an optional leading top cell, and an optional single placeholder row when the source
 * is empty. Counts and group offsets are read lazily from the source and cached in fields until
 * clearCaches runs, which happens on each data-change notification the adapter receives. Positions
 * are translated between adapter rows, group/index pairs and flat source indices by binary search
 * over those cached offsets. View types are layout resource ids, so onCreateViewHolder inflates
 * the type directly. An inner proxy can hide one group from the source and animate its rows in and
 * out, while the adapter keeps a single selection in step with clicks, data changes and the first
 * layout after attachment.
 */
package com.pelvelio.istudiezpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.utils.ItemsSelector;
import com.pelvelio.istudiezpro.utils.ItemsSelectorSingle;
import com.pelvelio.istudiezpro.utils.ObservableDataObject;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;
import com.pelvelio.istudiezpro.widgets.GroupIndex;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.util.HashSet;

/**
 * Acts as its own click, long-click and layout-change listener for the views and host it manages,
 * and as observer of the data source when that source is observable.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter implements DataChangedObserver, View.OnClickListener, View.OnLayoutChangeListener, View.OnLongClickListener {

    /**
     * Opaque value passed back to every data source and delegate call; the adapter never inspects
     * it.
     */
    private final Object mContext;
    private final DataSource mAdapterDataSource;
    private final GrouppedDataSource mAdapterGrouppedDataSource;
    private final LayoutInflater mInflater;
    private final Delegate mDelegate;
    private final GrouppedDelegate mGrouppedDelegate;
    /**
     * Cached row count from the source, plus the top cell or placeholder row; -1 means it has not
     * been read since the last clearCaches.
     */
    private int mObjectsCount = -1;
    private int mGroupsCount = -1;
    /**
     * Adapter position of the most recent click, set in onClick.
     */
    int mLastClickedPosition;
    RecyclerView mHostView;
    private ItemsSelector mSelector;
    private boolean _displayTopCell;
    private int mTopCellLayoutId;
    private int mSelectionMode;
    private DBObjectProxy mDefaultSelectedObject;
    private boolean mIsSwipeable;
    HashSet<RecyclerViewAdapter.OnSelectionRestoredListener> mSelectionListeners;
    /**
     * While true, onDataChanged still clears caches and validates the selection but skips
     * notifyDataSetChanged; onItemMoved sets it around a move.
     */
    boolean mDontSignalChanges;
    private PlaceholderPresenter mCellPlaceholder;
    private boolean mPresentingCellPlaceholder;
    /**
     * Per visible group, the adapter row (not counting the top cell) where the group starts,
     * header rows included; null until loadGroupHeaders runs on a grouped source.
     */
    int[] mGroupOffsets = null;
    /**
     * Per group, the flat data-source index of the group's first item; equal neighbouring values
     * mean an empty group.
     */
    int[] mContainerOffsets = null;
    /**
     * Header info per group, or null where the delegate returned 0 for no header.
     */
    BaseHeaderInfo[] mGroupHeaders = null;
    int mHeadersCount = 0;
    /**
     * Layout ids returned as headers, used by isHeaderLayoutId to tell header view types from item
     * types.
     */
    HashSet<Integer> mHeaderTypes = null;

    /**
     * Tags set on each inflated row view to mark which kind of row it is.
     */
    public static final int HEADER_TAG = 100;
    public static final int REGULAR_CELL_TAG = 101;
    public static final int PLACEHOLDER_TAG = 102;
    public static final int TOP_CELL_TAG = 103;

    /**
     * Uses the given source and delegate directly; their grouped forms are picked up only when
     * they implement the grouped interfaces, otherwise the position code falls back to one
     * implicit group.
     */
    public RecyclerViewAdapter(LayoutInflater inflater, DataSource dataSource, Delegate itemDelegate, Object context) {
        mInflater = inflater;
        mContext = context;
        mAdapterDataSource = dataSource;
        mDelegate = itemDelegate;
        mAdapterGrouppedDataSource = (dataSource instanceof GrouppedDataSource) ? ((GrouppedDataSource)mAdapterDataSource) : null;
        mGrouppedDelegate = (itemDelegate instanceof GrouppedDelegate ? (GrouppedDelegate) itemDelegate : null);

        ObservableDataObject observableDS = (mAdapterDataSource instanceof ObservableDataObject) ? (ObservableDataObject)mAdapterDataSource : null;
        if (observableDS != null){
            observableDS.registerDataSetObserver(this);
        }
    }

    /**
     * Wraps the source in a DataSourceProxy so that a group can be hidden, so the adapter always
     * sees a grouped source. The listener's pre-update hook runs once here, before the adapter
     * starts observing.
     */
    public RecyclerViewAdapter(LayoutInflater inflater, GrouppedDataSource dataSource, GrouppedDelegate itemDelegate, Object context, OnUpdateHiddenRangeListener listener) {
        mInflater = inflater;
        mContext = context;
        mAdapterDataSource = new DataSourceProxy(dataSource, listener);
        mAdapterGrouppedDataSource = (GrouppedDataSource)mAdapterDataSource;
        mGrouppedDelegate = itemDelegate;
        mDelegate = mGrouppedDelegate;

        if (listener != null){
            listener.preUpdateOnDataChange(this);
        }

        ObservableDataObject observableDS = (mAdapterDataSource instanceof ObservableDataObject) ? (ObservableDataObject)mAdapterDataSource : null;
        if (observableDS != null){
            observableDS.registerDataSetObserver(this);
        }
    }

    public void setSwipeable(boolean isSwipeable){
        mIsSwipeable = isSwipeable;
    }

    public void setPresentPlaceholderAsCell(PlaceholderPresenter presenter){
        mCellPlaceholder = presenter;
    }

    public boolean presentingPlaceholderAsCell(){
        return (mCellPlaceholder != null);
    }

    /**
     * Reading the count first refreshes mPresentingCellPlaceholder, which is set only inside
     * getItemsCountFromDS.
     */
    public boolean placeholderAsCellIsVisible() {
        getItemsCountFromDS(); // ensures updated data
        return mPresentingCellPlaceholder;
    }

    public void setTopCellLayoutId(int layoutId){
        mTopCellLayoutId = layoutId;
    }

    /**
     * Valid only after getItemsCountFromDS has run since the last cache reset; true when a
     * top-cell layout is set and the source has at least one item.
     */
    protected boolean displayingTopCell(){
        return _displayTopCell;
    }

    /**
     * detaches from the data source and drops the default selection and the placeholder
     */
    public void invalidate(){
        // Only a proxy built by the second constructor has its own registration on the wrapped
        // source to drop.
        DataSourceProxy dsProxy = (mAdapterDataSource instanceof DataSourceProxy ? ((DataSourceProxy)mAdapterDataSource) : null);
        if (dsProxy != null){
            dsProxy.invalidate();
        }
        ObservableDataObject observable = (mAdapterDataSource instanceof ObservableDataObject) ? (ObservableDataObject)mAdapterDataSource : null;
        if (observable != null){
            observable.unregisterDataSetObserver(this);
        }
        mDefaultSelectedObject = null;
        mCellPlaceholder = null;
    }

    /**
     * Drops every cached count and offset so the next query rereads the source. mHeadersCount must
     * return to 0 because loadGroupHeaders only adds to it.
     */
    public void clearCaches(){
        mObjectsCount = -1;
        mGroupsCount = -1;
        mGroupOffsets = null;
        mContainerOffsets = null;
        mGroupHeaders = null;
        mHeadersCount = 0;
        mHeaderTypes = null;
    }

    /**
     * Swipeable rows highlight their inner content view rather than the container; holders that
     * are not BaseViewHolder, such as header holders, use their item view.
     */
    private static void setHolderSelected(RecyclerView.ViewHolder holder, boolean selected){
        if (holder instanceof BaseViewHolder){
            BaseViewHolder baseHolder = ((BaseViewHolder)holder);
            View contentView = baseHolder.contentView;
            if (contentView != null){
                contentView.setSelected(selected);
            }
        }else{
            holder.itemView.setSelected(selected);
        }
    }

    public DataSource getDataSource(){
        return mAdapterDataSource;
    }

    public DataSourceProxy getDataSourceProxy(){
        return ((mAdapterDataSource instanceof DataSourceProxy) ? (DataSourceProxy) mAdapterDataSource : null);
    }

    /**
     * Caches are cleared even when the view is not told, so later position queries see the new
     * data. A DataChangeContext whose notifyView returns false means the sender already issued
     * finer notifications, as setHiddenGroupAnimated does.
     */
    @Override
    public void onDataChanged(Object extra) {
        clearCaches();

        if (!this.mDontSignalChanges && (!(extra instanceof DataChangeContext) || ((DataChangeContext)extra).notifyView())){
            this.notifyDataSetChanged();
        }
        validateSelection();
    }

    public boolean isEmpty(){
        return (this.getItemCount() == 0) || mPresentingCellPlaceholder;
    }

    /**
     * A placeholder row means no groups. A source without grouping also reports 0, which the
     * position code treats as one implicit group.
     */
    public int getGroupsCount() {
        if (mPresentingCellPlaceholder){
            return 0;
        }
        if (mAdapterGrouppedDataSource != null){
            if (mGroupsCount < 0){
                mGroupsCount = mAdapterGrouppedDataSource.getGroupsCount(mContext);
            }
            return mGroupsCount;
        }
        return 0; // we simulate only one group
    }

    /**
     * Fills the group tables once per cache lifetime, and a non-null mGroupOffsets marks them as
     * loaded. Example: two groups of 3 and 2 items, both with headers, give mGroupOffsets {0, 4}
     * (3 items plus one header row come before group 1) and mContainerOffsets {0, 3}.
     */
    void loadGroupHeaders() {
        if ((mGroupOffsets != null) || (mAdapterGrouppedDataSource == null) || (mGrouppedDelegate == null) || mPresentingCellPlaceholder){
            return; //either invalidated or not a grouped ds
        }

        final int n = getGroupsCount();
        if (n == 0){
            return; // invalid or empty
        }

        mGroupOffsets = new int[n];
        mContainerOffsets = new int[n];
        mGroupHeaders = new BaseHeaderInfo[n];

        mGroupOffsets[0] = 0;
        mContainerOffsets[0] = 0;

        int prevCount = 0;

        for (int i = 0; i < n; i++) {
            int nItems = mAdapterGrouppedDataSource.getGroupItemsCount(mContext, i);
            boolean emptyGroup = (nItems <= 0);
            // Headers are requested for every group, empty ones included, so an empty group can
            // still show a header row.
            int header = mGrouppedDelegate.getHeaderForGroup(mContext, i, emptyGroup); // for empty groups also
            if (header != 0){
                mGroupHeaders[i] = new BaseHeaderInfo(i, header);
                mHeadersCount += 1;
                if (mHeaderTypes == null){
                    mHeaderTypes = new HashSet<Integer>();
                }
                mHeaderTypes.add(header);
            }
            if (i > 0){
                final int j = (i - 1);
                // Group i starts after where the previous group began, that group's header row if
                // any, and its items.
                mGroupOffsets[i] = prevCount + ((mGroupHeaders[j] != null) ? 1 : 0) + mGroupOffsets[j];
                mContainerOffsets[i] = prevCount + mContainerOffsets[j];
            }

            // Kept for the next iteration, which needs the item count of the group before it.
            prevCount = nItems;
        }
    }

    /**
     * Maps an adapter row to a group, an index within that group and whether the row is the
     * header; returns null for the top cell row.
     */
    public GroupIndex groupIndexForPosition(int position){
        if (displayingTopCell()){
            if (position == 0){
                return null;
            }else{
                // The remaining position counts from the first row after the top cell, matching
                // mGroupOffsets.
                position --;
            }
        }

        if ((mAdapterGrouppedDataSource == null) || (mGrouppedDelegate == null)){
            // Without grouping, the row is the flat index within group 0.
            return new GroupIndex(0, position, false); //simulate
        }

        loadGroupHeaders();

        final int n = getGroupsCount();
        if (n == 0){
            return new GroupIndex(0, position, false); // empty
        }

        // binary search
        int i1 = 0;
        int i2 = n - 1;

        int i = (i1 + i2) / 2;

        // An exact match keeps searching above, so the loop ends with i equal to i2, the last group
        // whose first row is not past the position.
        while (i1 <= i2){
            int d = (position - mGroupOffsets[i]);
            if (d >= 0){
                i1 = i + 1;
            }else{
                i2 = i - 1;
            }

            i = (i1 + i2) / 2;
        }

        // i - found;
        int r = position - mGroupOffsets[i];

        boolean header = (mGroupHeaders[i] != null);
        boolean isHeader = header && (r == 0);

        // The header row keeps index 0, and item rows shift down by one for the header slot.
        if (header){
            if (r > 0){
                r --;// spot for a header
            }else{
                r = 0;
            }
        }

        return new GroupIndex(i, r, isHeader);
    }

    /**
     * Converts a group/index pair to a flat source index. Null offsets mean a source without
     * grouping, where the index is already flat, and a header has no source item and yields -1.
     * Example: group 1, index 0 with mContainerOffsets {0, 3} gives 3.
     */
    public int containerPositionFromGroupIndex(GroupIndex path){
        if (mContainerOffsets == null){
            return path.index;
        }else{
            if (path.isHeader){
                return -1;
            }else{
                return (mContainerOffsets[path.group] + path.index);
            }
        }
    }

    public int containerPositionFromGroupIndex(int group, int itemInGroup){
        return containerPositionFromGroupIndex(new GroupIndex(group, itemInGroup, false));
    }

    /**
     * Adapter row of the group's first item: the group's start row, plus one for a top cell and
     * one for a header. Example: group 1 starting at row 4 with a header gives 5, or 6 when a top
     * cell is shown.
     */
    public int adapterPositionForFirstObjectInGroup(int group){
        loadGroupHeaders();
        BaseHeaderInfo header = mGroupHeaders[group];

        int offset = mGroupOffsets[group];

        if (displayingTopCell()){
            offset ++;
        }

        return (header != null) ? (offset + 1) : offset;
    }

    /**
     * Uses binary search
     */
    public int adapterPositionFromContainerPosition(int position){
        // Inverse of containerPositionFromGroupIndex. It finds the last group whose first source
        // index is not past the position, adds one row for each header in that group and in every
        // group before it, and finally adds the top cell.
        int extra = (displayingTopCell() ? 1 : 0);
        loadGroupHeaders();

        final int n = getGroupsCount();
        if (n == 0){
            return position + extra; // invalid or empty
        }

        int i1 = 0;
        int i2 = n - 1;

        int i = (i1 + i2) / 2;

        while (i1 <= i2){
            int d = (position - mContainerOffsets[i]);
            if (d >= 0){
                i1 = i + 1;
            }else{
                i2 = i - 1;
            }

            i = (i1 + i2) / 2;
        }

        // Example: groups of 3, 0 and 2 items, all with headers, give container offsets {0, 3, 3}.
        // Position 3 lands in group 2, three headers are counted and the result is row 6, after
        // the header rows at 0, 4 and 5.
        for (;i >= 0; i--) {
            if (mGroupHeaders[i] != null){
                position ++;
            }
        }

        return position + extra;
    }

    /**
     * Header rows resolve to their BaseHeaderInfo and item rows to the source item at the flat
     * index; callers tell them apart with instanceof.
     */
    protected Object getItemForGroupIndex(GroupIndex index){
        if (mPresentingCellPlaceholder){
            return null;
        }
        return (index.isHeader) ? mGroupHeaders[index.group] : ((mAdapterDataSource != null) ? mAdapterDataSource.getItemAtIndex(mContext, containerPositionFromGroupIndex(index)) : null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View types are layout ids, so the top-cell type is recognised by matching its layout id
        // and is inflated as is.
        if (mTopCellLayoutId != 0 && viewType == mTopCellLayoutId){
            View view = mInflater.inflate(viewType, parent, false);

            view.setTag(TOP_CELL_TAG);

            return mDelegate.createViewHolder(mContext, view, viewType);
        }else if (mPresentingCellPlaceholder){
            View view = mInflater.inflate(viewType, parent, false);

            view.setTag(PLACEHOLDER_TAG);

            mCellPlaceholder.attachToView(view);

            return new BasePlaceholderCellHolder(view);
        }else if (mDelegate == null){
            return null;
        }

        // Depends on mHeaderTypes, which loadGroupHeaders fills during getItemCount or
        // getItemViewType before holders are created.
        boolean isHeader = isHeaderLayoutId(viewType);

        View view;
        View contentView;

        // Headers are never wrapped. Swipeable item rows get a container layout with the item
        // layout placed inside its listitem_container view.
        if (!mIsSwipeable || isHeader){
            view = mInflater.inflate(viewType, parent, false);

            contentView = null;
        }else{
            view = mInflater.inflate(R.layout.recycleritem_container, parent, false);

            // The container is passed as parent only for layout params; the view is attached to
            // the inner view group just below.
            contentView = mInflater.inflate(viewType, ((ViewGroup)view), false);

            ViewGroup viewGroup = (ViewGroup)view.findViewById(R.id.listitem_container);
            viewGroup.addView(contentView);
        }

        view.setTag(isHeader ? HEADER_TAG : REGULAR_CELL_TAG);

        if (isHeader){
            return mGrouppedDelegate.createHeaderHolder(mContext, view, viewType);
        }

        // Only item rows get click and long-click handling; headers and the top cell return
        // earlier without it.
        view.setClickable(true);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        BaseViewHolder holder = mDelegate.createViewHolder(mContext, view, viewType);
        // contentView receives the selected state, and for a row without a container it is the row
        // itself.
        holder.contentView = (contentView != null) ? contentView : view;

        return holder;
    }

    /**
     * Binding has nothing to do for the placeholder row, because its presenter filled it at
     * creation.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mPresentingCellPlaceholder){
            return;
        }

        GroupIndex gI = null;
        Object item = null;

        if (mDelegate != null){
            gI = groupIndexForPosition(position);
            item = (gI != null) ? getItemForGroupIndex(gI) : null;
        }

        boolean selected = false;

        // The selector is told which holder now shows the item before the item's selected state is
        // read and applied.
        if ((mSelector != null) && (item != null)) {
            mSelector.onItemReused(item, holder);
            selected = mSelector.isItemSelected(item);
        }

        // Set on every bind so a recycled holder does not keep the highlight of an earlier row.
        setHolderSelected(holder, selected);

        if (mDelegate != null){
            // Header holders also receive the first source item of their group, read at that
            // group's container offset.
            if ((item instanceof BaseHeaderInfo) && (mGrouppedDelegate != null)){
                BaseHeaderInfo info = (BaseHeaderInfo)item;
                ((BaseHeaderHolder)holder).adjust(info, (mAdapterDataSource != null) ? mAdapterDataSource.getItemAtIndex(mContext, mContainerOffsets[info.group]) : null);
            }else if (holder instanceof BaseViewHolder){
                if (gI != null){
                    BaseViewHolder baseHolder = (BaseViewHolder)holder;

                    // mItemIndex holds the flat source index, which the notify...Safe methods
                    // later shift.
                    baseHolder.mItemIndex = containerPositionFromGroupIndex(gI);
                    baseHolder.adjust(item);
                }else{
                    // A null group index is the top cell, which is bound with no object and index
                    // -1.
                    BaseViewHolder baseHolder = (BaseViewHolder)holder;
                    baseHolder.mItemIndex = -1;
                    baseHolder.adjust(null);
                }
            }
        }
    }

    /**
     * Reads and caches the row count. A top-cell layout adds one row only when there are items,
     * and with a placeholder presenter an empty source becomes one placeholder row. Example: 0
     * items with both set gives 1 and a visible placeholder; 5 items give 6, with the top cell
     * shown.
     */
    int getItemsCountFromDS(){
        if (mObjectsCount < 0){
            mObjectsCount = mAdapterDataSource.getItemsCount(mContext);
            if (mObjectsCount > 0 && mTopCellLayoutId != 0){
                _displayTopCell = true;
                mObjectsCount ++;
            } else{
                _displayTopCell = false;
            }
            if (mCellPlaceholder != null){
                if (mObjectsCount == 0){
                    mObjectsCount = 1;
                    mPresentingCellPlaceholder = true;
                }else {
                    mPresentingCellPlaceholder = false;
                }
            }
        }
        return mObjectsCount;
    }

    @Override
    public int getItemCount() {
        if (mAdapterDataSource == null){
            return 0;
        }
        // The count is read before loadGroupHeaders so the placeholder flag is current, and header
        // rows are then added on top.
        int result = getItemsCountFromDS();
        loadGroupHeaders();
        return result + mHeadersCount;
    }

    /**
     * Returns a layout resource id as the view type: the top cell's layout, the placeholder
     * layout, a header's layout, or the layout the delegate picks for the item.
     */
    @Override
    public int getItemViewType(int position) {

        Integer indx = null;

        if (displayingTopCell() && position == 0) {
            indx = mTopCellLayoutId;
        } else if (mPresentingCellPlaceholder){
            indx = R.layout.list_placeholder;
        }else{
            GroupIndex gI = groupIndexForPosition(position);
            Object item = getItemForGroupIndex(gI);
            indx = (item instanceof BaseHeaderInfo) ? ((BaseHeaderInfo) item).layoutId : ((mDelegate != null) ? mDelegate.getLayoutForItem(mContext, item, (gI != null) ? gI.group : 0,
                    (gI != null) ? gI.index : (displayingTopCell() ? (position -= 1) : position)) : null);
        }

        return indx;
    }

    public boolean isHeaderLayoutId(int viewType){
        return (mHeaderTypes != null) && (mHeaderTypes.contains(viewType));
    }

    public RecyclerView getAttachedRecyclerView(){
        return mHostView;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only the first RecyclerView becomes the host; later attachments leave it unchanged.
        if (mHostView == null){
            mHostView = recyclerView;
        }

        // Single-item selection is used when no selector exists yet.
        if (mSelector == null){
            mSelector = new ItemsSelectorSingle(); // default.
        }

        // The listener removes itself after its first callback, so the selection is validated
        // once, after the next layout of the host.
        mHostView.addOnLayoutChangeListener(this);
    }

    /**
     * Holders still on screen drop their objects and stop drag animations when this adapter leaves
     * its host.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (mHostView != null){
            mHostView.removeOnLayoutChangeListener(this);
        }
        if (mHostView == recyclerView){

            int n = (mHostView != null) ? mHostView.getChildCount() : 0;
            for (int i = 0; i < n; i++){
                RecyclerView.ViewHolder holder = mHostView.getChildViewHolder(mHostView.getChildAt(i));
                if (holder instanceof BaseViewHolder){
                    BaseViewHolder baseViewHolder = (BaseViewHolder)holder;
                    baseViewHolder.invalidate();
                }
            }
            mHostView = null;
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Maps the clicked row to its group and source item. In selection mode 1 the previously
     * selected holder is unhighlighted and the clicked row becomes the selection before the
     * delegate is told.
     */
    @Override
    public void onClick(View v) {
        final RecyclerView.ViewHolder holder = mHostView.getChildViewHolder(v);
        mLastClickedPosition = holder.getAdapterPosition();
        GroupIndex gI = groupIndexForPosition(mLastClickedPosition);
        Object item = (mAdapterDataSource != null) ? mAdapterDataSource.getItemAtIndex(mContext, containerPositionFromGroupIndex(gI)) : null;

        if (mSelectionMode == 1 && mSelector != null){
            RecyclerView.ViewHolder oldHolder = mSelector.getSelectedHolder(); // might be null if the one selected is not drawn now.
            if (oldHolder != null){
                setHolderSelected(oldHolder, false);
            }
            mSelector.addSelection(item, holder);

            setHolderSelected(holder, true);
        }

        // Header rows are not passed to the delegate.
        if (gI.isHeader){
            return;
        }
        if (mDelegate != null){
            mDelegate.onRecyclerViewItemClicked(mContext, item, gI.group, gI.index);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final RecyclerView.ViewHolder holder = mHostView.getChildViewHolder(v);
        GroupIndex gI = groupIndexForPosition(holder.getAdapterPosition());
        Object item = (mAdapterDataSource != null) ? mAdapterDataSource.getItemAtIndex(mContext, containerPositionFromGroupIndex(gI)) : null;

        // The long click is consumed only when the delegate implements LongClickDelegate;
        // returning false otherwise lets the view use its default handling.
        if (mDelegate instanceof LongClickDelegate){
            ((LongClickDelegate)mDelegate).onRecyclerViewItemLongClicked(mContext, item, gI.group, gI.index, v);
            return true;
        }else{
            return false;
        }
    }

    public int getLastClickPosition(){
        return mLastClickedPosition;
    }

    /**
     * Listeners are kept in a set, so adding the same one twice registers it once.
     */
    public void addOnSelectionRestoredListener(OnSelectionRestoredListener listener){
        if (mSelectionListeners == null){
            mSelectionListeners = new HashSet<>();
        }
        mSelectionListeners.add(listener);
    }

    public void removeOnSelectionRestoredListener(OnSelectionRestoredListener listener){
        if (mSelectionListeners != null){
            mSelectionListeners.remove(listener);
        }
    }

    public ItemsSelector getItemsSelector(){
        return mSelector;
    }

    /**
     * After clearing, validateSelection picks a replacement in selection mode 1, so in that mode
     * the list is not left without a selection.
     */
    public void deselectAll(){
        if (mSelector != null){
            RecyclerView.ViewHolder oldHolder = mSelector.getSelectedHolder(); // might be null if the one selected is not drawn now.
            if (oldHolder != null){
                setHolderSelected(oldHolder, false);
            }
            mSelector.deselectAll();
            validateSelection();
        }
    }

    public void setSelectionMode(int mode){
        mSelectionMode = mode;
    }

    public void setDefaultSelectedObject(DBObjectProxy object){
        mDefaultSelectedObject = object;
    }

    /**
     * Keeps one item selected in selection mode 1 once a host exists. If the source reports the
     * selected item as no longer actual, it is dropped. When nothing is selected, a valid default
     * object is used, or else the first source item, and the default is consumed either way. The
     * visible holder bound to that item is highlighted and every restore listener is told.
     */
    void validateSelection(){
        if ((mSelectionMode != 1)||(mSelector == null) || (mAdapterDataSource == null) || (mHostView == null)){
            return;
        }
        Object selectedObject = mSelector.getSelectedItem();
        if (selectedObject != null){ // if set it must be valid
            if (mAdapterDataSource instanceof SelectionDataSource){
                if (!((SelectionDataSource)mAdapterDataSource).isSelectedItemActual(selectedObject)){
                    RecyclerView.ViewHolder oldHolder = mSelector.deselectItem(selectedObject);
                    if (oldHolder != null){
                        setHolderSelected(oldHolder, false);
                    }
                    selectedObject = null;
                }
            }
        }

        // find any object to select
        if (selectedObject == null){
            RecyclerView.ViewHolder oldHolder = mSelector.getSelectedHolder(); // might be null if the one selected is not drawn now.
            if (oldHolder != null){
                setHolderSelected(oldHolder, false);
            }

            if ((mDefaultSelectedObject != null) && (mDefaultSelectedObject.isValid())){ // if default is in place use it instead
                selectedObject = mDefaultSelectedObject;
            } else{
                selectedObject = (getItemsCountFromDS() > 0) ? mAdapterDataSource.getItemAtIndex(mContext, 0) : null; // the first object
            }
            mDefaultSelectedObject = null;

            RecyclerView.ViewHolder itemHolder = null;
            int n = mHostView.getChildCount();
            for (int i = 0; i < n; i++){
                RecyclerView.ViewHolder holder = mHostView.getChildViewHolder(mHostView.getChildAt(i));
                if (holder instanceof BaseViewHolder){
                    BaseViewHolder vh = (BaseViewHolder)holder;
                    // Identity comparison: the holder must have been bound with the same instance
                    // that the source returns.
                    if (selectedObject == vh.mObject){
                        itemHolder = holder;
                        break;
                    }
                }
            }
            // itemHolder is null when the item is not on screen, and the selector then only
            // records the item.
            mSelector.addSelection(selectedObject, itemHolder);
            if (itemHolder != null){
                setHolderSelected(itemHolder, true);
            }
            if (mSelectionListeners != null){
                for (OnSelectionRestoredListener l : mSelectionListeners){
                    l.onSelectionRestored(mHostView, this, selectedObject);
                }
            }
        }
    }

    /**
     * Runs once, after the first layout of the host following attachment, when there are children
     * to highlight.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        validateSelection();
        v.removeOnLayoutChangeListener(this);
    }

    /**
     * Moves an item for drag reordering. Adapter rows are converted to flat source indices, and
     * change signals are muted during the move so that a data-change callback made during the move
     * does not reset the whole list. notifyItemMoved then animates only the one row, and the
     * finally block unmutes even if the source throws.
     */
    public boolean onItemMoved(BaseViewHolder source, BaseViewHolder destination){
        int src = source.getAdapterPosition();
        int dest = destination.getAdapterPosition();
        boolean result = false;
        if (mAdapterDataSource != null){
            mDontSignalChanges = true;
            try{
                result = mAdapterDataSource.tryMoveItem(containerPositionFromAdapterPosition(src), containerPositionFromAdapterPosition(dest));
            } finally{
                mDontSignalChanges = false;
            }
        }
        if (result){
            this.notifyItemMoved(src, dest);
        }
        return result;
    }

    /**
     * Returns -1 for the top cell, which has no source item.
     */
    private int containerPositionFromAdapterPosition(int position){
        GroupIndex gI = groupIndexForPosition(position);
        return (gI != null) ? containerPositionFromGroupIndex(gI.group, gI.index) : -1;
    }

    /**
     * Maps a visible group index to its index in the wrapped source, stepping past the hidden
     * group.
     */
    public int getNativeGroupIndex(int groupIndex){
        DataSourceProxy dataSource = getDataSourceProxy();
        return (dataSource != null) ? dataSource.getNativeGroupIndex(groupIndex) : groupIndex;
    }

    public int getNativeIndexFromItemIndex(int itemIndex){
        DataSourceProxy dataSource = getDataSourceProxy();
        return (dataSource != null) ? dataSource.getNativeIndex(itemIndex) : itemIndex;
    }

    /**
     * Announces inserted rows after shifting mItemIndex on visible holders at or after startIndex
     * by offsetActiveHoldersAfterEndIndex, so their stored indices match the data after insertion.
     * When a positive offset arrives while the placeholder row is shown, that row is removed
     * first.
     */
    public void notifyItemRangeInsertedSafe(int startIndex, int count, int offsetActiveHoldersAfterEndIndex){

        if (offsetActiveHoldersAfterEndIndex > 0){
            if (mPresentingCellPlaceholder){
                super.notifyItemRemoved(0);
            }
        }

        if (mHostView != null){
            for (int i = 0, n = mHostView.getChildCount(); i < n; i++) {
                RecyclerView.ViewHolder vh = mHostView.getChildViewHolder(mHostView.getChildAt(i));
                if (vh instanceof BaseViewHolder) {
                    BaseViewHolder bvh = (BaseViewHolder) vh;
                    if (bvh.mItemIndex >= startIndex) {
                        bvh.mItemIndex += offsetActiveHoldersAfterEndIndex;
                    }
                }
            }
        }
        super.notifyItemRangeInserted(startIndex, count);
    }

    /**
     * Counterpart of the insert variant: holders at or after startIndex plus the offset move down
     * by the offset before the removal is announced.
     */
    public void notifyItemRangeRemovedSafe(int startIndex, int count, int offsetActiveHoldersAfterEndIndex){
        if (mHostView != null){
            for (int i = 0, n = mHostView.getChildCount(); i < n; i++) {
                RecyclerView.ViewHolder vh = mHostView.getChildViewHolder(mHostView.getChildAt(i));
                if (vh instanceof BaseViewHolder) {
                    BaseViewHolder bvh = (BaseViewHolder) vh;
                    if (bvh.mItemIndex >= (startIndex + offsetActiveHoldersAfterEndIndex)) {
                        bvh.mItemIndex -= offsetActiveHoldersAfterEndIndex;
                    }
                }
            }
        }
        super.notifyItemRangeRemoved(startIndex, count);
    }

    /**
     * Group -1 means no hidden group. These calls act only when the adapter was built with a
     * DataSourceProxy.
     */
    public void showAllGroupsAnimated(){
        DataSourceProxy proxy = getDataSourceProxy();
        if (proxy != null){
            proxy.setHiddenGroupAnimated(-1);
        }
    }

    public void hideGroupAnimated(int groupIndex){
        DataSourceProxy proxy = getDataSourceProxy();
        if (proxy != null){
            proxy.setHiddenGroupAnimated(groupIndex);
        }
    }

    /**
     * Unlike the animated variants, these only recompute the hidden range and signal nothing to
     * the adapter.
     */
    public void showAllGroups(){
        DataSourceProxy proxy = getDataSourceProxy();
        if (proxy != null){
            proxy.setHiddenGroup(-1);
        }
    }

    public void hideGroup(int groupIndex){
        DataSourceProxy proxy = getDataSourceProxy();
        if (proxy != null){
            proxy.setHiddenGroup(groupIndex);
        }
    }

    /**
     * Runs the range listener's pre and post hooks and signals a change, but only when the proxy
     * has a listener.
     */
    public void refreshHiddenItems(){
        DataSourceProxy proxy = getDataSourceProxy();
        if (proxy != null){
            proxy.refreshHiddenItems();
        }
    }

    /**
     * Presents the wrapped source with at most one group removed. mHideStartIndex and mHideAmount
     * give the hidden group's flat range in the wrapped source, and index and group lookups step
     * past it. Example: groups of 3, 2 and 4 items with group 1 hidden give start 3 and amount 2,
     * so proxy index 3 reads native item 5 and proxy group 1 reads native group 2.
     */
    public class DataSourceProxy extends ObservableDataObjectBase implements GrouppedDataSource, DataChangedObserver{

        private final DataSource mProxyDataSource;
        private final GrouppedDataSource mProxyGrouppedDataSource;
        private final OnUpdateHiddenRangeListener mUpdateListener;

        /**
         * -1 means no group is hidden; mHideStartIndex is -1 whenever the hidden range is empty.
         */
        int mHiddenGroupIndex = -1;
        int mHideStartIndex = -1;
        int mHideAmount = 0;

        DataSourceProxy(DataSource dataSource, OnUpdateHiddenRangeListener listener){
            mProxyDataSource = dataSource;
            mProxyGrouppedDataSource = (dataSource instanceof GrouppedDataSource) ? (GrouppedDataSource)mProxyDataSource : null;
            mUpdateListener = listener;

            ObservableDataObject observable = (mProxyDataSource instanceof ObservableDataObject) ? (ObservableDataObject)mProxyDataSource : null;
            if (observable != null){
                observable.registerDataSetObserver(this);
            }
        }

        /**
         * Indices before the hidden range pass through unchanged.
         */
        public int getNativeIndex(int indexInProxy){
            return ((mHideStartIndex >= 0) && (indexInProxy >= mHideStartIndex) ?  (indexInProxy + mHideAmount) : indexInProxy);
        }

        public int getNativeGroupIndex(int groupIndexInProxy){
            return (mHiddenGroupIndex < 0) ? groupIndexInProxy : ((groupIndexInProxy >= mHiddenGroupIndex) ? (groupIndexInProxy + 1) : groupIndexInProxy);
        }

        public boolean isGroupHidden(int groupIndexInProxy){
            return groupIndexInProxy >= 0 && groupIndexInProxy == mHiddenGroupIndex;
        }

        /**
         * Only stops observing the wrapped source; observers registered on the proxy are left as
         * they are.
         */
        @Override
        public void invalidate(){
            ObservableDataObject observable = (mProxyDataSource instanceof ObservableDataObject) ? (ObservableDataObject) mProxyDataSource : null;
            if (observable != null){
                observable.unregisterDataSetObserver(this);
            }
        }

        public void refreshHiddenItems(){
            if (mUpdateListener != null){
                mUpdateListener.preUpdateOnDataChange(RecyclerViewAdapter.this);
                mUpdateListener.postUpdateOnDataChange(RecyclerViewAdapter.this);
                signalDataChanged();
            }
        }

        public void setHiddenGroup(int groupIndex){
            mHiddenGroupIndex = groupIndex;
            updateHiddenRange();
        }

        /**
         * Swaps the hidden group with row animations. The old group's rows, header included, are
         * first re-inserted at its start index plus one row per header in earlier groups. The
         * range is then recomputed for the new group, and its rows, header included, are removed
         * at the position found the same way. The final signal carries notifyView false, so the
         * adapter clears its caches without a full reset that would cancel those animations.
         */
        public void setHiddenGroupAnimated(int groupIndex){
            // Any two negative values both mean that all groups are shown.
            if (mHiddenGroupIndex == groupIndex || (mHiddenGroupIndex < 0 && groupIndex < 0)){
                return; // no change
            }

            int oldHiddenGroup = mHiddenGroupIndex;
            // Every negative index is normalised to -1.
            mHiddenGroupIndex = (groupIndex < 0) ? -1 : groupIndex;

            if (mHideAmount > 0){
                int nItems = mHideAmount;//include the header
                if (oldHiddenGroup >= 0 && mAdapterGrouppedDataSource != null && mGrouppedDelegate != null){
                    boolean isGroupEmpty = (mAdapterGrouppedDataSource.getGroupItemsCount(mContext, oldHiddenGroup) <= 0);
                    if (mGrouppedDelegate.getHeaderForGroup(mContext, oldHiddenGroup, isGroupEmpty) != 0){
                        nItems++;
                    }
                }
                int position = mHideStartIndex;
                // Header rows before the old group are counted from the adapter's cached headers,
                // which still describe the layout from before this change.
                if (mGroupHeaders != null && mGroupHeaders.length >= oldHiddenGroup) {
                    for (int i = 0; i < oldHiddenGroup; i++){
                        if (mGroupHeaders[i] != null && mGroupHeaders[i].layoutId != 0){
                            position ++;
                        }
                    }
                }
                notifyItemRangeInsertedSafe(position, nItems, mHideAmount);
            }
            updateHiddenRange();
            if (mHideAmount > 0){
                int nItems = mHideAmount;

                boolean hasHeaders = (mProxyGrouppedDataSource != null) && (mGrouppedDelegate != null);
                // Reached only with a non-empty hidden range, so the header is requested with
                // isEmpty false.
                if (hasHeaders && mGrouppedDelegate.getHeaderForGroup(mContext, mHiddenGroupIndex, false) != 0){ // the group header is removed too
                    nItems += 1;
                }
                int position = mHideStartIndex;
                // Groups before the hidden one have the same index in the wrapped source, so their
                // headers are counted there directly.
                for (int i = 0; hasHeaders && i < mHiddenGroupIndex; i++){
                    boolean isGroupEmpty = (mProxyGrouppedDataSource.getGroupItemsCount(mContext, i) <= 0);
                    if (mGrouppedDelegate.getHeaderForGroup(mContext, i, isGroupEmpty) != 0){
                        position ++;
                    }
                }
                notifyItemRangeRemovedSafe(position, nItems, mHideAmount);
            }
            signalDataChanged(new DataChangeContext() {
                @Override
                public boolean notifyView() {
                    return false; // already notified
                }
            });
        }

        /**
         * Recomputes the hidden flat range by summing the item counts of the groups before the
         * hidden one. A hidden index whose group is empty or past the last group leaves start -1
         * and amount 0, so nothing is skipped.
         */
        void updateHiddenRange(){
            if ((mHiddenGroupIndex >= 0) && (mProxyGrouppedDataSource != null)) {
                mHideStartIndex = 0;
                mHideAmount = 0;

                final int nGroups = mProxyGrouppedDataSource.getGroupsCount(this);
                for ( int i = 0; i < nGroups; i++) {
                    int nItems = mProxyGrouppedDataSource.getGroupItemsCount(this, i);
                    if (i == mHiddenGroupIndex){
                        mHideAmount = nItems;
                        break;
                    }else {
                        mHideStartIndex += nItems;
                    }
                }
                if (mHideAmount <= 0){
                    mHideStartIndex = -1;
                }
            }else{
                mHideStartIndex = -1;
                mHideAmount = 0;
            }
        }

        /**
         * Clamped so the count never goes negative.
         */
        @Override
        public int getItemsCount(Object context) {
            if (mProxyDataSource == null){
                return 0;
            }
            int result = mProxyDataSource.getItemsCount(context) - mHideAmount;
            return (result < 0) ? 0 : result;
        }

        @Override
        public Object getItemAtIndex(Object context, int index) {
            if (mProxyDataSource == null){
                return null;
            }
            // With nothing hidden mHideAmount is 0, so a start index of -1 leaves every index
            // unchanged.
            int realIndex = (index >= mHideStartIndex) ?  (index + mHideAmount) : index;

            return mProxyDataSource.getItemAtIndex(context, realIndex);
        }

        @Override
        public int getGroupsCount(Object context) {
            if (mProxyGrouppedDataSource == null){
                return 0;
            }
            int result = mProxyGrouppedDataSource.getGroupsCount(context);

            // One group fewer whenever an index is marked hidden.
            if (mHiddenGroupIndex >= 0){
                result -= 1;
            }

            return result;
        }

        @Override
        public int getGroupItemsCount(Object context, int index) {
            if (mProxyGrouppedDataSource == null){
                return 0;
            }
            int nativeGroupIndex = getNativeGroupIndex(index);

            return mProxyGrouppedDataSource.getGroupItemsCount(context, nativeGroupIndex);
        }

        /**
         * Both indices are converted to the wrapped source's indexing before the move.
         */
        @Override
        public boolean tryMoveItem(int indexOfSource, int indexOfDest) {
            return (mProxyDataSource != null) ? mProxyDataSource.tryMoveItem(getNativeIndex(indexOfSource), getNativeIndex(indexOfDest)) : false;
        }

        /**
         * Wraps the forwarded change in the listener's pre and post hooks, recomputing the hidden
         * range first so that counts read during the signal already exclude the hidden group.
         */
        @Override
        public void onDataChanged(Object extra) {
            if (mUpdateListener != null){
                mUpdateListener.preUpdateOnDataChange(RecyclerViewAdapter.this);
            }
            if (mHiddenGroupIndex >= 0){
                updateHiddenRange();
            }
            signalDataChanged(extra);
            if (mUpdateListener != null){
                mUpdateListener.postUpdateOnDataChange(RecyclerViewAdapter.this);
            }
        }
    }

    /**
     * Row object for a group header, holding its group and the layout id used as its view type.
     */
    public static class BaseHeaderInfo {
        public final int layoutId;
        public final int group;

        public BaseHeaderInfo(int group, int layout){
            this.group = group;
            this.layoutId = layout;
        }
    }

    /**
     * Supplies item layouts, holders and click handling; for sources without grouping, groupNumber
     * is 0 and indexInGroup is the flat index.
     */
    public interface Delegate{
        int getLayoutForItem(Object context, Object object, int groupNumber, int indexInGroup);
        BaseViewHolder createViewHolder(Object context, View view, int type);
        void onRecyclerViewItemClicked(Object context, Object object, int groupNumber, int indexInGroup);
    }

    public interface LongClickDelegate{
        void onRecyclerViewItemLongClicked(Object context, Object object, int groupNumber, int indexInGroup, View view);
    }

    /**
     * Adds headers: getHeaderForGroup returns a layout id, or 0 for no header row.
     */
    public interface GrouppedDelegate extends Delegate{
        int getHeaderForGroup(Object context, int groupNumber, boolean isEmpty);
        BaseHeaderHolder createHeaderHolder(Object context, View view, int type);
    }

    /**
     * Flat item access. tryMoveItem reports whether the move happened, and onItemMoved notifies
     * the view only in that case.
     */
    public interface DataSource {
        int getItemsCount(Object context);
        Object getItemAtIndex(Object context, int index);
        boolean tryMoveItem(int indexOfSource, int indexOfDest);
    }

    public interface OnSelectionRestoredListener{
        void onSelectionRestored(RecyclerView recyclerView, RecyclerViewAdapter adapter, Object selectedItem);
    }

    /**
     * Lets validateSelection ask whether a previously selected item still exists in the data.
     */
    public interface SelectionDataSource{
        boolean isSelectedItemActual(Object item);
    }

    public interface GrouppedDataSource extends DataSource {
        int getGroupsCount(Object context);
        int getGroupItemsCount(Object context, int index);
    }

    /**
     * Base holder for item rows, holding the bound object, its flat source index and the drag
     * scale animation.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder{
        protected Object mObject;
        public int mItemIndex;
        ObjectAnimator mDragAnimator;
        public final View itemContainer;
        public final View itemDeleteArea;
        public View contentView; // <- used for selection highlighting.

        public BaseViewHolder(View itemView) {
            super(itemView);

            // findViewById returns null when the row has no view with that id, so both fields may
            // be null.
            itemContainer = itemView.findViewById(R.id.listitem_container);
            itemDeleteArea = itemView.findViewById(R.id.listitem_delete);
        }

        public int getItemIndex(){
            return mItemIndex;
        }
        public Object getObject(){
            return mObject;
        }
        /**
         * Subclasses must call through so that mObject stays the bound item, which selection
         * matching relies on.
         */
        @CallSuper
        public void adjust(Object object){
            mObject = object;
        }

        /**
         * Rebinds after a database change; a DBObjectProxy that is no longer valid is rebound as
         * null.
         */
        public void onDBChanged(){
            Object object = (mObject instanceof DBObjectProxy) ? (((DBObjectProxy)mObject).isValid() ? mObject : null) : mObject;
            this.adjust(object);
        }

        /**
         * Drops the bound object and stops any drag animation; the adapter calls this for visible
         * holders when it detaches.
         */
        @CallSuper
        public void invalidate(){
            mObject = null;
            if (mDragAnimator != null){
                mDragAnimator.cancel();
                mDragAnimator = null;
            }
        }

        /**
         * Dragging overshoots to 1.2 and settles at 1.1; stopping dips through 1.03 back to 1.
         */
        public void startDrag(){
            startScale(1.2f, 1.1f);
        }

        public void stopDrag(){
            startScale(1.03f, 1f);
        }

        /**
         * Animates from the current scale through a to b. ObjectAnimator drives the
         * "animationScale" property through setAnimationScale, so that name must match the setter.
         */
        void startScale(float a, float b){
            float fscale = this.itemView.getScaleX();

            if (mDragAnimator != null){
                // The field is cleared before cancel so the cancelled animator's end callback sees
                // a different animator and does not null out the new one.
                ObjectAnimator animator = mDragAnimator;
                mDragAnimator = null;
                animator.cancel();
            }

            mDragAnimator = ObjectAnimator.ofFloat(this, "animationScale", fscale, a, b);
            mDragAnimator.setDuration(this.itemView.getResources().getInteger(R.integer.default_animation_duration));
            mDragAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the current animator clears the field; end callbacks from replaced
                    // animators are ignored.
                    if (animation != mDragAnimator) {
                        return;
                    }
                    mDragAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mDragAnimator.start();
        }

        /**
         * Scales both axes equally, and serves as the setter behind the animated property.
         */
        public void setAnimationScale(float scale){
            this.itemView.setScaleX(scale);
            this.itemView.setScaleY(scale);
        }
    }

    public static class BasePlaceholderCellHolder extends BaseViewHolder{
        public BasePlaceholderCellHolder(View view) {
            super(view);
        }
    }

    public static class BaseTopCellHolder extends BaseViewHolder{
        public BaseTopCellHolder(View view) {
            super(view);
        }

        /**
         * Defaults to no separator; subclasses may override it.
         */
        public boolean displaySeparator(){
            return false;
        }
    }

    /**
     * Holder for header rows; titleField is null when the layout has no header_text view.
     */
    public static class BaseHeaderHolder extends RecyclerView.ViewHolder{

        public final TextView titleField;

        public BaseHeaderHolder(View itemView) {
            super(itemView);

            titleField = (TextView)itemView.findViewById(R.id.header_text);
        }

        /**
         * Does nothing by default. groupObject is the first source item of the group, or null
         * without a source.
         */
        public void adjust(BaseHeaderInfo header, Object groupObject){

        }
    }

    /**
     * Passed as the extra of a data change; notifyView returning false tells the adapter the views
     * were already notified.
     */
    public interface DataChangeContext{
        boolean notifyView();
    }

    /**
     * Hooks that run around each data change the proxy forwards and around refreshHiddenItems.
     */
    public interface OnUpdateHiddenRangeListener{
        void preUpdateOnDataChange(RecyclerViewAdapter dataSourceAdapter);
        void postUpdateOnDataChange(RecyclerViewAdapter dataSourceAdapter);
    }
}
