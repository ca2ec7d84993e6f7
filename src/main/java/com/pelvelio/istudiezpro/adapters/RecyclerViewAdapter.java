/*
 * Adapts a data source, grouped or not, to a RecyclerView as one flat list in which each group may
 * be preceded by a header row. Adapter positions count headers, while container positions, which
 * the data source uses in getItemAtIndex, do not; loadGroupHeaders builds per-group offset tables
 * that the position conversion methods search. Item counts and tables are cached lazily and
 * dropped by clearCaches whenever the observed source reports a change. The adapter handles
 * clicks, long clicks and single selection itself, and validateSelection restores a selection
 * after data changes, after deselectAll and after the first layout following attachment.
 */
package com.pelvelio.istudiezpro.adapters;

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
import com.pelvelio.istudiezpro.widgets.GroupIndex;

import java.util.HashSet;

public class RecyclerViewAdapter extends RecyclerView.Adapter
    implements DataChangedObserver, View.OnClickListener, View.OnLayoutChangeListener,
    View.OnLongClickListener {

  /**
   * Supplies the flat item list. The index passed to getItemAtIndex is a container position, which
   * skips header rows.
   */
  public interface DataSource {
    Object getItemAtIndex(Object context, int idx);

    int getItemsCount(Object context);

    /**
     * Receives the adapter positions of the dragged and target holders unchanged, header rows
     * included, and returns whether the move happened.
     */
    boolean tryMoveItem(int from, int to);

  }

  /**
   * Lets validateSelection ask whether the currently selected item still belongs to the data, so a
   * stale selection can be replaced.
   */
  public interface SelectionDataSource {
    boolean isSelectedItemActual(Object item);
  }

  /**
   * Its presence on the data source switches the adapter into grouped mode, but headers appear
   * only if the delegate is a GrouppedDelegate as well.
   */
  public interface GrouppedDataSource extends DataSource {
    int getGroupsCount(Object context);

    int getGroupItemsCount(Object context, int groupIdx);
  }

  /**
   * Describes the header row of one group; getItemForGroupIndex returns it in place of a data item
   * when a position falls on a header.
   */
  public static class BaseHeaderInfo {
    public final int group;
    public final int layoutId;

    public BaseHeaderInfo(int inGroupIdx, int inLayoutId) {
      group = inGroupIdx;
      layoutId = inLayoutId;
    }
  }

  /**
   * The header layout must contain a view with id header_text for titleField to be found.
   */
  public static class BaseHeaderHolder extends RecyclerView.ViewHolder {
    public final TextView titleField;

    public BaseHeaderHolder(View inItemView) {
      super(inItemView);
      titleField = (TextView) inItemView.findViewById(R.id.header_text);
    }

    public void adjust(BaseHeaderInfo headerInfo, Object containerObject) {
    }
  }

  /**
   * Holds one data item, which adjust records in mObject and validateSelection later compares by
   * identity, together with the scale animation used while the row is dragged.
   */
  public static class BaseViewHolder extends RecyclerView.ViewHolder {
    protected Object mObject;
    /**
     * Set by onBindViewHolder to the container position of the bound item, not its adapter
     * position.
     */
    public int mItemIndex;
    public final View itemContainer;
    public final View itemDeleteArea;

    public BaseViewHolder(View inItemView) {
      super(inItemView);

      itemContainer = inItemView.findViewById(R.id.listitem_container);
      itemDeleteArea = inItemView.findViewById(R.id.listitem_delete);
    }

    public int getItemIndex() {
      return mItemIndex;
    }

    /**
     * Subclasses override this to fill their views and must call super so mObject stays current;
     * onDBChanged and validateSelection both rely on it.
     */
    @CallSuper
    public void adjust(Object object) {
      mObject = object;
    }

    /**
     * Rebinds the same object after a database change, but first drops a DBObjectProxy that is no
     * longer valid, so adjust can receive null here.
     */
    public void onDBChanged() {
      if (mObject instanceof DBObjectProxy) {
        if (!((DBObjectProxy) mObject).isValid()) {
          mObject = null;
        }
      }

      adjust(mObject);
    }

    /**
     * Called for every visible holder when the adapter detaches from its RecyclerView, so no drag
     * animation keeps running on a dead row.
     */
    @CallSuper
    public void invalidate() {
      mObject = null;

      if (mDragAnimator != null) {
        mDragAnimator.cancel();
        mDragAnimator = null;
      }
    }

    /**
     * The view that carries the selected state: the inflated item content when swipeable rows wrap
     * it in a container, otherwise the whole item view.
     */
    public View contentView;

    /**
     * Overshoots to 1.2 and settles at 1.1 to lift the row; stopDrag overshoots down to 1.03 and
     * settles back at 1.0.
     */
    public void startDrag() {
      startScale(1.2f, 1.1f);
    }

    public void stopDrag() {
      startScale(1.03f, 1.0f);
    }

    ObjectAnimator mDragAnimator;

    /**
     * Starts from the current X scale, so a drag that ends mid-animation shrinks from wherever the
     * row is rather than jumping.
     */
    void startScale(final float scaleFirst, final float scaleValue) {
      float curScale;

      curScale = itemView.getScaleX();

      // The field is cleared before cancel so that the end callback fired by the cancelled
      // animator finds no match and cannot clear anything.
      if (mDragAnimator != null) {
        ObjectAnimator animator = mDragAnimator;

        mDragAnimator = null;

        animator.cancel();
      }

      // ObjectAnimator finds setAnimationScale through the property name animationScale, so that
      // setter must keep its name and stay public.
      mDragAnimator = ObjectAnimator.ofFloat(this, "animationScale", curScale, scaleFirst,
          scaleValue);

      mDragAnimator.setDuration(
          itemView.getResources().getInteger(R.integer.default_animation_duration));
      mDragAnimator.addListener(new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {

        }

        // The identity check means only the animator still stored in the field clears it; a stale
        // one that ends late leaves a newer animator alone.
        @Override public void onAnimationEnd(Animator animation) {
          if (animation == mDragAnimator) {
            mDragAnimator = null;
          }
        }

        @Override public void onAnimationCancel(Animator animation) {

        }

        @Override public void onAnimationRepeat(Animator animation) {

        }
      });

      mDragAnimator.start();
    }

    /**
     * Applies one value to both axes so the row scales uniformly.
     */
    public void setAnimationScale(float val) {
      itemView.setScaleX(val);
      itemView.setScaleY(val);
    }
  }

  public interface Delegate {
    /**
     * The returned layout resource id doubles as the view type, and onCreateViewHolder inflates it
     * directly.
     */
    int getLayoutForItem(Object context, Object item, int group, int index);

    void onRecyclerViewItemClicked(Object context, Object item, int group, int index);

    BaseViewHolder createViewHolder(Object context, View itemView, int viewType);
  }

  public interface GrouppedDelegate extends Delegate {
    /**
     * Returns a layout id for the group's header, or 0 for no header; isEmptyGroup is true when
     * the group reports zero or fewer items.
     */
    int getHeaderForGroup(Object context, int groupIdx, boolean isEmptyGroup);

    BaseHeaderHolder createHeaderHolder(Object context, View headerView, int headerType);
  }

  /**
   * Checked with instanceof on the main delegate; when the delegate does not implement it,
   * onLongClick returns false and the click is not consumed.
   */
  public interface LongClickDelegate {
    void onRecyclerViewItemLongClicked(Object context, Object item, int group, int index,
        View view);
  }

  /**
   * Set as the tag of each created row view to mark it as a header or a regular cell.
   */
  public static final int HEADER_TAG = 100;
  public static final int REGULAR_CELL_TAG = 101;

  private final LayoutInflater mInflater;
  private final DataSource mDataSource;
  private final GrouppedDataSource mGrouppedDataSource;
  private final Delegate mDelegate;
  private final GrouppedDelegate mGrouppedDelegate;
  private final Object mContext;
  RecyclerView mHostView;
  /**
   * -1 means not loaded yet; getItemsCountFromDS fills it on demand and clearCaches resets it.
   */
  private int mObjectsCount = -1;
  private int mGroupsCount = -1;
  /**
   * Adapter position at which each group starts, counting earlier header rows; null until
   * loadGroupHeaders runs for a non-empty grouped source.
   */
  int[] mGroupOffsets = null;
  /**
   * Container position at which each group starts, counting items only; when null, container
   * positions equal group indices.
   */
  int[] mContainerOffsets = null;
  BaseHeaderInfo[] mGroupHeaders = null;
  int mHeadersCount = 0;
  /**
   * Layout ids used by headers. Since the view type is a layout id, a header layout reused for
   * items would be created as a header.
   */
  HashSet<Integer> mHeaderTypes = null;
  private ItemsSelector mSelector;
  private int mSelectionMode;
  private DBObjectProxy mDefaultSelectedObject;
  private boolean mIsSwipeable;

  public RecyclerViewAdapter(LayoutInflater inflater, DataSource dataSrc, Delegate del,
      Object context) {
    mInflater = inflater;
    mDataSource = dataSrc;
    mDelegate = del;
    // The grouped views of the source and delegate are chosen once here; both must be present for
    // header rows to be built.
    mGrouppedDataSource =
        (mDataSource instanceof GrouppedDataSource) ? (GrouppedDataSource) mDataSource : null;
    mGrouppedDelegate = (del instanceof GrouppedDelegate) ? (GrouppedDelegate) del : null;
    mContext = context;

    ObservableDataObject dataObject =
        (mDataSource instanceof ObservableDataObject) ? (ObservableDataObject) mDataSource : null;

    // Registers for change callbacks; invalidate unregisters, so it has to be called to stop the
    // source from calling back into this adapter.
    if (dataObject != null) {
      dataObject.registerDataSetObserver(this);
    }
  }

  public void setSwipeable(boolean val) {
    mIsSwipeable = val;
  }

  public void invalidate() {
    ObservableDataObject dataObject =
        (mDataSource instanceof ObservableDataObject) ? (ObservableDataObject) mDataSource : null;

    if (dataObject != null) {
      dataObject.unregisterDataSetObserver(this);
    }

    mDefaultSelectedObject = null;
  }

  /**
   * Every cache is rebuilt lazily on next use, so this only resets the markers that the loaders
   * test.
   */
  public void clearCaches() {
    mObjectsCount = -1;
    mGroupsCount = -1;
    mGroupOffsets = null;
    mContainerOffsets = null;
    mGroupHeaders = null;
    mHeadersCount = 0;
    mHeaderTypes = null;
  }

  /**
   * Base holders mark only contentView, so in swipeable rows the wrapping container keeps its own
   * state.
   */
  private static void setHolderSelected(RecyclerView.ViewHolder holder, boolean selected) {
    if (holder instanceof BaseViewHolder) {
      ((BaseViewHolder) holder).contentView.setSelected(selected);
    } else {
      holder.itemView.setSelected(selected);
    }
  }

  /**
   * Caches are cleared before anything else so that both the notification and the selection check
   * see the new counts.
   */
  @Override public void onDataChanged(Object sender) {
    clearCaches();

    // Suppressed while onItemMoved runs, so a move is announced only through notifyItemMoved; the
    // caches are still cleared.
    if (!mDontSignalChanges) {
      notifyDataSetChanged();
    }

    validateSelection();
  }

  /**
   * Returns 0 when the source is not grouped; otherwise the count is fetched once and cached until
   * clearCaches.
   */
  public int getGroupsCount() {
    int result;

    if (mGrouppedDataSource != null) {
      if (mGroupsCount < 0) {
        mGroupsCount = mGrouppedDataSource.getGroupsCount(mContext);
      }

      result = mGroupsCount;
    } else {
      result = 0;
    }

    return result;
  }

  /**
   * Builds the header and offset tables in one pass. For group sizes {3, 0, 2} with a header on
   * every group, group offsets come out as {0, 4, 5}, container offsets as {0, 3, 3}, and
   * mHeadersCount as 3.
   */
  void loadGroupHeaders() {
    int groupsCount;

    // A non-null offset table means the tables are already built; mHeadersCount accumulates here,
    // so building twice without clearCaches would double it.
    if (mGroupOffsets != null //
        || mGrouppedDataSource == null//
        || mGrouppedDelegate == null) {
      return;
    }

    groupsCount = getGroupsCount();
    // With no groups the tables stay null, so this check runs again on later calls but adds
    // nothing.
    if (groupsCount != 0) {
      int groupIdx, layoutId, accValue, prevGroupSize, groupSize;
      mGroupOffsets = new int[groupsCount];
      mContainerOffsets = new int[groupsCount];
      mGroupHeaders = new BaseHeaderInfo[groupsCount];

      mGroupOffsets[0] = 0;
      mContainerOffsets[0] = 0;

      for (groupIdx = prevGroupSize = groupSize = 0; groupIdx < groupsCount;
           groupIdx++, prevGroupSize = groupSize) {
        //load header
        groupSize = mGrouppedDataSource.getGroupItemsCount(mContext, groupIdx);
        // A layout id of 0 leaves the slot null, and null is what later code reads as "this group
        // has no header".
        layoutId = mGrouppedDelegate.getHeaderForGroup(mContext, groupIdx, groupSize <= 0);
        if (layoutId != 0) {
          mGroupHeaders[groupIdx] = new BaseHeaderInfo(groupIdx, layoutId);

          ++mHeadersCount;

          if (mHeaderTypes == null) {
            mHeaderTypes = new HashSet<>();
          }

          mHeaderTypes.add(layoutId);
        }

        // Each group starts after the previous group's start, its items and its header if any: for
        // group 1 above that is 0 + 3 + 1 = 4.
        if (groupIdx > 0) {
          mGroupOffsets[groupIdx] = prevGroupSize;

          if (mGroupHeaders[groupIdx - 1] != null) {
            mGroupOffsets[groupIdx] += 1;
          }

          mGroupOffsets[groupIdx] += mGroupOffsets[groupIdx - 1];

          mContainerOffsets[groupIdx] = mContainerOffsets[groupIdx - 1] + prevGroupSize;
        }
      }
    }
  }

  /**
   * Maps an adapter position to a group, an index inside that group, and a flag telling whether it
   * lands on the group's header.
   */
  public GroupIndex groupIndexForPosition(int position) {
    GroupIndex result;

    if (mGrouppedDataSource == null || mGrouppedDelegate == null) {
      result = new GroupIndex(0, position, false);
    } else {
      loadGroupHeaders();
      int groupsCount = getGroupsCount();
      if (groupsCount == 0) {
        result = new GroupIndex(0, position, false);
      } else {
        int groupIdx, startIdx, finIdx;
        int diff;
        int itemIdx;
        int itemGroupIdx;
        boolean isHeader;

        // Binary search for the last group whose offset is not past the position. An exact hit keeps
        // searching above, so the loop ends with startIdx == finIdx + 1, and the final update yields finIdx;
        // for finIdx == -1 Java's truncating division gives 0. With offsets {0, 4, 5}, position 6
        // ends on group 2.
        for (startIdx = 0, finIdx = groupsCount - 1, groupIdx = (startIdx + finIdx) / 2;
             startIdx <= finIdx;
             groupIdx = (startIdx + finIdx) / 2) {
          diff = position - mGroupOffsets[groupIdx];
          if (diff >= 0) {
            // need search above:
            startIdx = groupIdx + 1;
          } else {
            // need search below:
            finIdx = groupIdx - 1;
          }
        }

        // With offsets {0, 4, 5} and a header on every group, position 2 gives diff 2 and item
        // index 1 of group 0, while position 4 gives diff 0, which is the header of group 1.
        itemIdx = itemGroupIdx = groupIdx;

        diff = position - mGroupOffsets[itemGroupIdx];
        isHeader = (mGroupHeaders[itemIdx] != null);
        // a group header occupies the first adapter position of its group
        itemIdx = isHeader && diff > 0 ? diff - 1 : (isHeader ? 0 : diff);
        isHeader = isHeader && diff == 0;

        result = new GroupIndex(groupIdx, itemIdx, isHeader);
      }
    }

    return result;
  }

  /**
   * A header maps to -1 because it has no container position; when no offset table is loaded the
   * index passes through unchanged.
   */
  public int containerPositionFromGroupIndex(GroupIndex int2D) {
    int result;

    if (mContainerOffsets == null) {
      result = int2D.index;
    } else {
      result = int2D.isHeader ? -1 : mContainerOffsets[int2D.group] + int2D.index;
    }

    return result;
  }

  public int containerPositionFromGroupIndex(int inGroup, int inIndex) {
    return containerPositionFromGroupIndex(new GroupIndex(inGroup, inIndex, false));
  }

  /**
   * Reads the tables without loading them, so loadGroupHeaders must already have run for a grouped
   * source. With offsets {0, 4, 5} and a header on group 2, the result is 6.
   */
  public int adapterPositionForFirstObjectInGroup(int inGroup) {
    BaseHeaderInfo headerInfo = mGroupHeaders[inGroup];
    int offset = mGroupOffsets[inGroup];
    if (headerInfo != null) {
      ++offset;
    }

    return offset;
  }

  /**
   * Inverse of the grouped mapping. Container position 3 with container offsets {0, 3, 3} searches
   * to group 2, passing over the empty group 1 because equal offsets keep searching above; adding
   * the three headers of groups 0 to 2 gives adapter position 6.
   */
  public int adapterPositionFromContainerPosition(int inContianerPosition) {
    int result;
    loadGroupHeaders();

    int groupsCount = getGroupsCount();
    if (groupsCount == 0) {
      result = inContianerPosition;
    } else {
      int groupIdx, startIdx, finIdx;
      int diff;

      for (startIdx = 0, finIdx = groupsCount - 1, groupIdx = (startIdx + finIdx) / 2;
           startIdx <= finIdx;
           groupIdx = (startIdx + finIdx) / 2) {
        diff = inContianerPosition - mContainerOffsets[groupIdx];
        if (diff >= 0) {
          // need search above:
          startIdx = groupIdx + 1;
        } else {
          // need search below:
          finIdx = groupIdx - 1;
        }
      }

      // add one position for every header up to and including the found group
      result = inContianerPosition;
      // Counting runs from the found group down to group 0, so a group's own header is counted
      // because it sits before its items.
      while (groupIdx >= 0) {
        if (mGroupHeaders[groupIdx] != null) {
          ++result;
        }

        --groupIdx;
      }
    }

    return result;
  }

  /**
   * A header position yields its BaseHeaderInfo; every other position goes through the container
   * position to the data source.
   */
  protected Object getItemForGroupIndex(GroupIndex int2D) {
    return int2D.isHeader ? mGroupHeaders[int2D.group] : (mDataSource != null //
        ? mDataSource.getItemAtIndex(mContext, containerPositionFromGroupIndex(int2D)) : null);
  }

  /**
   * The view type is a layout id, from a header's info or from the delegate.
   */
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder result;
    BaseViewHolder baseHolder;
    if (mDelegate == null) {
      result = null;
    } else {
      View itemView;
      boolean isHeader;

      isHeader = isHeaderLayoutId(viewType);
      View content = null;
      // Swipeable item rows are wrapped in the container layout so a delete area can sit behind
      // the content; header rows are never wrapped.
      if (!mIsSwipeable || isHeader) {
        itemView = mInflater.inflate(viewType, parent, false);
      } else {
        itemView = mInflater.inflate(R.layout.recycleritem_container, parent, false);
        content = mInflater.inflate(viewType, (ViewGroup) itemView, false);
        ((ViewGroup) itemView.findViewById(R.id.listitem_container)).addView(content);
      }
      itemView.setTag(isHeader ? HEADER_TAG : REGULAR_CELL_TAG);
      if (isHeader) {
        // A header view type only exists once loadGroupHeaders has run with a grouped delegate, so
        // mGrouppedDelegate is set here.
        result = mGrouppedDelegate.createHeaderHolder(mContext, itemView, viewType);
      } else {
        // Only item rows get listeners; onClick and onLongClick find the holder again from the
        // clicked view through mHostView.
        itemView.setClickable(true);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        baseHolder = mDelegate.createViewHolder(mContext, itemView, viewType);
        baseHolder.contentView = (content != null) ? content : itemView;

        result = baseHolder;
      }
    }

    return result;
  }

  /**
   * Selection is applied before adjust, so a holder reused for another row never keeps the
   * highlight of its previous item.
   */
  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    GroupIndex index2d = null;
    Object object = null;

    if (mDelegate != null) {
      index2d = groupIndexForPosition(position);
      object = getItemForGroupIndex(index2d);
    }

    final boolean selected;

    if (mSelector != null) {
      // Tells the selector which object this recycled holder now shows, before the selection state
      // of that object is read.
      mSelector.onItemReused(object, holder);
      selected = mSelector.isItemSelected(object);
    } else {
      selected = false;
    }

    setHolderSelected(holder, selected);

    if (mDelegate != null) {
      if ((object instanceof BaseHeaderInfo) && mGrouppedDelegate != null) {
        BaseHeaderInfo header = (BaseHeaderInfo) object;
        // A header is bound with the item at its group's first container position as its context
        // object.
        Object grpObject = mDataSource != null ? mDataSource.getItemAtIndex(mContext,
            mContainerOffsets[header.group]) : null;

        ((BaseHeaderHolder) holder).adjust(header, grpObject);
      } else if (holder instanceof BaseViewHolder) {
        ((BaseViewHolder) holder).mItemIndex = containerPositionFromGroupIndex(index2d);
        ((BaseViewHolder) holder).adjust(object);
      }
    }
  }

  /**
   * Requires a non-null data source; every caller checks that before calling.
   */
  int getItemsCountFromDS() {
    if (mObjectsCount < 0) {
      mObjectsCount = mDataSource.getItemsCount(mContext);
    }
    return mObjectsCount;
  }

  /**
   * Items plus header rows: 5 items in groups that carry 3 headers give 8 positions.
   */
  @Override public int getItemCount() {
    int result;

    if (mDataSource == null) {
      result = 0;
    } else {
      result = getItemsCountFromDS();
      loadGroupHeaders();

      result += mHeadersCount;
    }

    return result;
  }

  @Override public int getItemViewType(int position) {
    GroupIndex index2D = groupIndexForPosition(position);
    Object obj = getItemForGroupIndex(index2D);

    return (obj instanceof BaseHeaderInfo) ? ((BaseHeaderInfo) obj).layoutId //
        : (mDelegate != null//
        ? mDelegate.getLayoutForItem(mContext, obj, (index2D != null) ? index2D.group : 0,//
        (index2D != null) ? index2D.index : position) : null);
  }

  public boolean isHeaderLayoutId(int layoutId) {
    return (mHeaderTypes != null && mHeaderTypes.contains(layoutId));
  }

  /**
   * Only the first RecyclerView is kept as host, and a single-selection selector is created if
   * none was set.
   */
  @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);

    if (mHostView == null) {
      mHostView = recyclerView;
    }

    if (mSelector == null) {
      mSelector = new ItemsSelectorSingle();
    }

    // onLayoutChange removes this listener after its first call, so selection is validated once,
    // after the first layout following attachment.
    mHostView.addOnLayoutChangeListener(this);
  }

  @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    mHostView.removeOnLayoutChangeListener(this);

    // Only the host's visible rows are invalidated; detaching from another RecyclerView keeps the
    // host.
    if (mHostView == recyclerView) {
      int childCount = (mHostView != null) ? mHostView.getChildCount() : 0;
      for (int idx = 0; idx < childCount; ++idx) {
        RecyclerView.ViewHolder viewHolder =
            mHostView.getChildViewHolder(mHostView.getChildAt(idx));
        if (viewHolder instanceof BaseViewHolder) {
          ((BaseViewHolder) viewHolder).invalidate();
        }
      }

      mHostView = null;
    }

    super.onDetachedFromRecyclerView(recyclerView);
  }

  /**
   * Adapter position of the last clicked row, header rows included.
   */
  int mLastClickedPosition;

  /**
   * Looks up the holder of the clicked item view and converts its adapter position into a group
   * index and a container position.
   */
  @Override public void onClick(View v) {
    RecyclerView.ViewHolder cellHolder = mHostView.getChildViewHolder(v);

    mLastClickedPosition = cellHolder.getAdapterPosition();

    GroupIndex index2D = groupIndexForPosition(mLastClickedPosition);
    Object item =
        mDataSource != null ? mDataSource.getItemAtIndex(mContext,
            containerPositionFromGroupIndex(index2D)) : null;

    // single selection mode
    if (mSelectionMode == 1 && mSelector != null) {
      // Clears the highlight on the previously selected holder before the clicked row is marked,
      // so one row at most shows as selected.
      RecyclerView.ViewHolder holder = mSelector.getSelectedHolder();
      if (holder != null) {
        setHolderSelected(holder, false);
      }

      mSelector.addSelection(item, cellHolder);
      setHolderSelected(cellHolder, true);
    }

    // Headers can take part in selection but are never reported to the delegate as item clicks.
    if (!index2D.isHeader && mDelegate != null) {
      mDelegate.onRecyclerViewItemClicked(mContext, item, index2D.group, index2D.index);
    }
  }

  /**
   * Resolves the item like onClick but does not change the selection.
   */
  @Override public boolean onLongClick(View v) {
    RecyclerView.ViewHolder cellHolder = mHostView.getChildViewHolder(v);

    int position = cellHolder.getAdapterPosition();

    GroupIndex index2D = groupIndexForPosition(position);
    Object item =
        mDataSource != null ? mDataSource.getItemAtIndex(mContext,
            containerPositionFromGroupIndex(index2D)) : null;

    if (mDelegate instanceof LongClickDelegate) {
      ((LongClickDelegate) mDelegate).onRecyclerViewItemLongClicked(mContext, item, index2D.group,
          index2D.index, v);

      return true;
    }

    return false;
  }

  public int getLastClickPosition() {
    return mLastClickedPosition;
  }

  /**
   * Notified each time validateSelection picks a new item to select.
   */
  HashSet<OnSelectionRestoredListener> mSelectionListeners;

  public static interface OnSelectionRestoredListener {
    void onSelectionRestored(RecyclerView recyclerView, RecyclerViewAdapter adapter, Object item);
  }

  public void addOnSelectionRestoredListener(OnSelectionRestoredListener listener) {
    if (mSelectionListeners == null) {
      mSelectionListeners = new HashSet<>();
    }

    mSelectionListeners.add(listener);
  }

  public void removeOnSelectionRestoredListener(OnSelectionRestoredListener listener) {
    if (mSelectionListeners != null) {
      mSelectionListeners.remove(listener);
    }
  }

  public ItemsSelector getItemsSelector() {
    return mSelector;
  }

  /**
   * In single selection mode with a host attached, the validateSelection call at the end selects
   * the default object or the first item again.
   */
  public void deselectAll() {
    if (mSelector != null) {
      RecyclerView.ViewHolder cellHolder = mSelector.getSelectedHolder();

      if (cellHolder != null) {
        setHolderSelected(cellHolder, false);
      }

      mSelector.deselectAll();

      validateSelection();
    }
  }

  public void setSelectionMode(int mode) {
    mSelectionMode = mode;
  }

  public void setDefaultSelectedObject(DBObjectProxy obj) {
    mDefaultSelectedObject = obj;
  }

  /**
   * Runs only in single selection mode (mode 1) with a selector, a data source and a host view. It
   * first drops a selected item the source no longer considers current, then restores one if
   * nothing is selected.
   */
  void validateSelection() {
    // single selection mode
    if (mSelectionMode == 1 && mSelector != null //
        && mDataSource != null && mHostView != null) {
      Object curItem = mSelector.getSelectedItem();
      // Without a SelectionDataSource the current selection is always kept.
      if (curItem != null && (mDataSource instanceof SelectionDataSource) &&//
          !((SelectionDataSource) mDataSource).isSelectedItemActual(curItem)) {
        RecyclerView.ViewHolder holder = mSelector.deselectItem(curItem);
        if (holder != null) {
          setHolderSelected(holder, false);
        }

        curItem = null;
      }

      if (curItem == null) {
        RecyclerView.ViewHolder holder = mSelector.getSelectedHolder();
        if (holder != null) {
          setHolderSelected(holder, false);
        }

        // The default object wins while its proxy is still valid, otherwise the first item is
        // used, and with no items the selection becomes null.
        Object selectedItem;

        // try to restore selection:
        if (mDefaultSelectedObject != null && mDefaultSelectedObject.isValid()) {
          selectedItem = mDefaultSelectedObject;
        } else {
          selectedItem = getItemsCountFromDS() > 0 ? mDataSource.getItemAtIndex(mContext, 0) : null;
        }

        // The default object is used once; later restorations fall back to the first item.
        mDefaultSelectedObject = null;

        //find holder for item:
        BaseViewHolder selectedHolder = null;
        // Only visible rows are searched, matching by object identity; an item that is off screen
        // is still selected, with a null holder.
        int childCount = mHostView.getChildCount();
        for (int idx = 0; idx < childCount; ++idx) {
          RecyclerView.ViewHolder iHolder =
              mHostView.getChildViewHolder(mHostView.getChildAt(idx));

          if (iHolder instanceof BaseViewHolder) {
            if (selectedItem == ((BaseViewHolder) iHolder).mObject) {
              selectedHolder = (BaseViewHolder) iHolder;
              break;
            }
          }
        }

        mSelector.addSelection(selectedItem, selectedHolder);

        if (selectedHolder != null) {
          setHolderSelected(selectedHolder, true);
        }

        // Listeners are told about the restored item even when it is null or not visible.
        if (mSelectionListeners != null) {
          for (OnSelectionRestoredListener listener : mSelectionListeners) {
            listener.onSelectionRestored(mHostView, this, selectedItem);
          }
        }
      }
    }
  }

  /**
   * Runs once after attachment, when rows exist for validateSelection to mark.
   */
  @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
      int oldLeft, int oldTop, int oldRight, int oldBottom) {
    validateSelection();
    v.removeOnLayoutChangeListener(this);
  }

  /**
   * True only while onItemMoved waits for tryMoveItem; onDataChanged reads it.
   */
  boolean mDontSignalChanges;

  /**
   * Returns whether the source accepted the move; only then is notifyItemMoved sent, with the same
   * adapter positions.
   */
  public boolean onItemMoved(BaseViewHolder item, BaseViewHolder target) {
    boolean result = false;

    int fromIdx = item.getAdapterPosition();
    int toIdx = target.getAdapterPosition();

    if (mDataSource != null) {
      // The flag is reset in a finally block, so an exception in tryMoveItem cannot leave change
      // notifications switched off.
      mDontSignalChanges = true;
      try {
        result = mDataSource.tryMoveItem(fromIdx, toIdx);
      } finally {
        mDontSignalChanges = false;
      }
    }

    if (result) {
      notifyItemMoved(fromIdx, toIdx);
    }

    return result;
  }
}
