/*
 * Inflates a subclass layout, locates a RecyclerView in it (either the root itself or a child
 * found by id), and wires it with a decorator, animator, layout manager, a subclass-built adapter
 * and, when drag or swipe directions are set, an ItemTouchHelper. Adapter changes reach
 * onDataChanged through an AdapterDataObserver proxy; that method updates either a placeholder
 * cell inside the list or an external PlaceholderPresenter, then tells placeholder listeners.
 * mHasView tracks whether the view exists, so database-listener registration in setDBDependencies,
 * onCreateView and onDestroyView stays paired. Selection mode, the selected object and
 * layout-manager state are saved to the Bundle and read back in onCreateView.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.utils.ItemsSelector;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.util.HashSet;

public abstract class RecyclerViewFragment extends TaggableFragment implements DataChangedObserver, PlaceholderPresenter.PlaceholderOwner, Database.EntitiesChangedListener
{
    public interface OnAdapterCreatedListener
    {
        void onAdapterCreated(RecyclerViewAdapter adapter);
    }
    /**
     * Only one listener is kept; it is called once per newly built adapter, before the adapter is
     * attached to the RecyclerView.
     */
    OnAdapterCreatedListener mAdapterCreatedListener;

    public interface OnPlaceholderStateChangedListener
    {
        void onPlaceholderStateChanged(RecyclerViewFragment sender, boolean isEmpty);
    }

    /**
     * Created lazily on the first add and dropped on detach; being a set, adding the same listener
     * twice still notifies it once per change.
     */
    HashSet<OnPlaceholderStateChangedListener> mPlaceholderListeners;

    public static final int SELECTION_DEFAULT = 0;
    /**
     * In single mode, a selected object saved in the Bundle is handed back to the adapter as its
     * default selection when the adapter is rebuilt.
     */
    public static final int SELECTION_SINGLE  = 1;
    static final String PARAM_LAYOUT_STATE = "layout_state";
    static final String PARAM_OBJECT_REP = "selected_object_rep";
    static final String PARAM_SELECTION_MODE = "selection_mode";

    /**
     * ItemTouchHelper direction flags that subclasses set before the view is created; when both
     * are zero no touch helper is attached, and nonzero swipe flags also mark the adapter
     * swipeable.
     */
    protected int mDefaultSwipeDirs;
    protected int mDefaultDragDirs;
    protected RecyclerViewAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView.AdapterDataObserver mObserverProxy;
    private PlaceholderPresenter mPlaceholder;
    /**
     * Zero means no database listener is registered; any other value is passed as is to
     * addEntitiesChangedListener.
     */
    private long mDBDependencies;
    /**
     * True only between onViewCreated and onDestroyView, so late calls to setDBDependencies and
     * setPlaceholder act at once only when a view exists.
     */
    private boolean mHasView;
    private int mSelectionMode = RecyclerViewFragment.SELECTION_DEFAULT;
    /**
     * Last visibility seen for the in-list placeholder cell, so listeners hear only real changes
     * in that mode.
     */
    boolean mPlaceholderAsCellPresentedFlag = false;

    protected abstract int getLayoutId();

    protected abstract RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState);
    protected RecyclerView.LayoutManager createLayoutManager(Context baseContext)
    {
        return new LinearLayoutManager(baseContext);
    }
    protected RecyclerView.ItemDecoration createDecorator(Context baseContext)
    {
        return new DividerItemDecoration(baseContext);
    }

    /**
     * Zero means the root view itself must be the RecyclerView; subclasses with a nested list
     * return its id.
     */
    protected int getRecyclerViewId()
    {
        return 0;
    }

    /**
     * Returns null before the view is created, after it is destroyed, or when neither the root nor
     * the id lookup yields a RecyclerView.
     */
    public RecyclerView getRecyclerView()
    {
        View mainView = getView();
        RecyclerView recyclerView = null;
        if(mainView instanceof RecyclerView)
            recyclerView = (RecyclerView)mainView;
        if(recyclerView == null && mainView != null)
        {
            int id = getRecyclerViewId();
            if(id != 0)
                recyclerView = (RecyclerView) mainView.findViewById(id);
        }
        return recyclerView;
    }

    public RecyclerViewAdapter getAdapter()
    {
        return mAdapter;
    }

    protected void setDBDependencies(long dependencies)
    {
        mDBDependencies = dependencies;
        // Without a view the new value is only stored, and onCreateView registers it later; with a
        // view, setting zero unregisters at once.
        if(mHasView)
        {
            if (mDBDependencies != 0)
                Database.getCurrent().addEntitiesChangedListener(this, mDBDependencies);
            else
                Database.getCurrent().removeEntitiesChangedListener(this);
        }
    }

    @Override
    public PlaceholderPresenter getPlaceholder()
    {
        return mPlaceholder;
    }

    @Override
    public void setPlaceholder(PlaceholderPresenter placeholder)
    {
        // The previous presenter is torn down before it is replaced; without a view, onViewCreated
        // applies the new one later.
        if(mPlaceholder != null)
            mPlaceholder.onDestroyView();
        mPlaceholder = placeholder;
        if(mHasView)
            adjustPlaceholder();
    }

    public void setOnAdapterCreatedListener(OnAdapterCreatedListener listener)
    {
        // A second non-null listener is still stored after the warning, replacing the first;
        // passing null clears it without a warning.
        if(mAdapterCreatedListener != null && listener != null)
            Log.w("ADAPTER", "Cannot call setOnAdapterCreatedListener more tahn once");
        mAdapterCreatedListener = listener;
    }

    public void addOnPlaceholderStateChangedListener(OnPlaceholderStateChangedListener listener)
    {
        if(mPlaceholderListeners == null)
            mPlaceholderListeners = new HashSet<>();
        mPlaceholderListeners.add(listener);
    }

    public void removeOnPlaceholderStateChangedListener(OnPlaceholderStateChangedListener listener)
    {
        if(mPlaceholderListeners != null)
            mPlaceholderListeners.remove(listener);
    }

    public boolean isEmpty()
    {
        // A missing adapter counts as empty, so with no adapter the external placeholder is shown
        // as empty.
        return mAdapter == null || mAdapter.isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Restored before the adapter is built, so the new adapter receives the saved mode below.
        if(savedInstanceState != null)
            mSelectionMode = savedInstanceState.getInt(PARAM_SELECTION_MODE);

        final View view = inflater.inflate(getLayoutId(), container, false);

        RecyclerView recyclerView = null;
        if(view instanceof RecyclerView)
            recyclerView = (RecyclerView)view;
        // When the root is not a RecyclerView and the id is zero, no list wiring happens, but the
        // view is still returned and the database listener still registered.
        if(recyclerView == null)
        {
            int id = getRecyclerViewId();
            if(id != 0)
                recyclerView = (RecyclerView) view.findViewById(id);
        }
        if(recyclerView != null)
        {
            Context baseContext = inflater.getContext();
            recyclerView.setHasFixedSize(false);

            RecyclerView.ItemDecoration decorator = createDecorator(baseContext);
            if(decorator != null)
                recyclerView.addItemDecoration(decorator);

            recyclerView.setItemAnimator(new DefaultItemAnimator());

            RecyclerView.LayoutManager layoutManager = createLayoutManager(baseContext);
            // Layout state goes onto the manager before it is attached, so the saved scroll
            // position is used on the first layout.
            if(savedInstanceState != null)
            {
                Parcelable state = savedInstanceState.getParcelable(PARAM_LAYOUT_STATE);
                layoutManager.onRestoreInstanceState(state);
            }
            recyclerView.setLayoutManager(layoutManager);

            // onDestroyView clears mAdapter, so a new adapter is normally built each time the view
            // is created.
            if(mAdapter == null)
            {
                mAdapter = createAdapter(inflater, savedInstanceState);
                mAdapter.setSwipeable(mDefaultSwipeDirs != 0);
                mAdapter.setSelectionMode(mSelectionMode);
                // Only onChanged is overridden, so notifyDataSetChanged refreshes the placeholder,
                // while range notifications such as notifyItemInserted do not reach onDataChanged.
                mObserverProxy = new RecyclerView.AdapterDataObserver()
                {
                    @Override
                    public void onChanged()
                    {
                        onDataChanged(this);
                    }
                };
                mAdapter.registerAdapterDataObserver(mObserverProxy);
                if(mAdapterCreatedListener != null)
                    mAdapterCreatedListener.onAdapterCreated(mAdapter);
                // The saved selection is applied only in single mode and only when its serial form
                // parses back into an object.
                if(savedInstanceState != null && mSelectionMode == SELECTION_SINGLE)
                {
                    String selectionRep = savedInstanceState.getString(PARAM_OBJECT_REP);
                    if(selectionRep != null)
                    {
                        DBObjectProxy obj = DBObjectProxy.fromSerialRepresentation(selectionRep);
                        if (obj != null)
                            mAdapter.setDefaultSelectedObject(obj);
                    }
                }
            }
            recyclerView.setAdapter(mAdapter);

            if( mDefaultSwipeDirs != 0 || mDefaultDragDirs != 0)
            {

                // SimpleCallback takes drag directions first and swipe directions second.
                ItemTouchHelper.SimpleCallback swipe = new ItemTouchHelper.SimpleCallback(mDefaultDragDirs, mDefaultSwipeDirs)
                {
                    RecyclerViewAdapter.BaseViewHolder mDraggingHolder;


                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
                    {
                        // The adapter decides the move; its return value tells ItemTouchHelper
                        // whether the item was actually moved.
                        return RecyclerViewFragment.this.mAdapter.onItemMoved((RecyclerViewAdapter.BaseViewHolder)viewHolder, (RecyclerViewAdapter.BaseViewHolder)target);
                    }

                    // Nothing happens on a completed swipe; the swipe only drives the reveal drawn
                    // in onChildDraw.
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
                    {
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
                    {
                        // Swipes are drawn by fading the delete area and sliding the item
                        // container, not by translating the whole row; drags and other states keep
                        // the default drawing.
                        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                        {
                            RecyclerViewAdapter.BaseViewHolder holder = (RecyclerViewAdapter.BaseViewHolder)viewHolder;
                            // val is the swiped fraction of the row width, positive for a leftward
                            // swipe: a 400-pixel row at dX = -200 gives val 0.5 and delete-area
                            // alpha 0.25, and squaring keeps alpha positive for rightward swipes
                            // too.
                            float val = -dX/holder.itemView.getMeasuredWidth();
                            if(holder.itemDeleteArea != null)
                                ViewCompat.setAlpha(holder.itemDeleteArea, val*val);
                            if(holder.itemContainer != null)
                            {
                                // slide the container along with the revealed delete area, margins included
                                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)holder.itemDeleteArea.getLayoutParams();
                                int margins = lp.leftMargin + lp.rightMargin;
                                int shift = (int)(holder.itemDeleteArea.getMeasuredWidth()*val);
                                // Example: delete area 100 pixels wide with margins summing to 16
                                // at val 0.5 gives shift 50 and delta -0.5 * 66 = -33, so the
                                // container moves 33 pixels left.
                                float delta = -val*(shift + margins);
                                ViewCompat.setTranslationX(holder.itemContainer, delta);
                            }
                        }
                        else
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
                    {
                        super.onSelectedChanged(viewHolder, actionState);
                        // A new drag first stops any holder still marked as dragging, so at most
                        // one holder is in drag state; any other action state ends the current
                        // drag.
                        if(actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                        {
                            if(mDraggingHolder != null)
                                mDraggingHolder.stopDrag();
                            mDraggingHolder = (RecyclerViewAdapter.BaseViewHolder)viewHolder;
                            mDraggingHolder.startDrag();
                        }
                        else if(mDraggingHolder != null)
                        {
                            mDraggingHolder.stopDrag();
                            mDraggingHolder = null;
                        }
                    }

                    @Override
                    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder)
                    {
                        // ItemTouchHelper reads this as a fraction of the item width, so 1 means
                        // the row must travel its full width to count as swiped.
                        return 1;
                    }

                };
                mItemTouchHelper = new ItemTouchHelper(swipe);
                mItemTouchHelper.attachToRecyclerView(recyclerView);

            }
        }

        // Registered here, before mHasView turns true in onViewCreated, which is why onDestroyView
        // can unregister whenever mHasView is set.
        if(mDBDependencies != 0)
            Database.getCurrent().addEntitiesChangedListener(this, mDBDependencies);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Run before mHasView is set, so the placeholder matches the adapter's contents as soon as
        // the view appears.
        adjustPlaceholder();
        mHasView = true;
    }
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putInt(PARAM_SELECTION_MODE, mSelectionMode);

        // Only a DBObjectProxy selection is stored, as its serial form; onCreateView reads it back
        // only in single mode.
        Object selected = getSelectedObject();
        if(selected instanceof DBObjectProxy)
            state.putString(PARAM_OBJECT_REP, ((DBObjectProxy)selected).serialRepresentation());
        // the view may already be destroyed, e.g. while the fragment sits on the back stack
        RecyclerView recyclerView = getRecyclerView();
        // With no RecyclerView, PARAM_LAYOUT_STATE is left unset, and onCreateView then restores
        // from a null state.
        if(recyclerView == null)
            return;
        Parcelable layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        if(layoutState != null)
        {
            state.putParcelable(PARAM_LAYOUT_STATE, layoutState);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Mirrors the registration in onCreateView; mHasView is cleared first, so later
        // setDBDependencies calls only store their value.
        if(mHasView && mDBDependencies != 0)
            Database.getCurrent().removeEntitiesChangedListener(this);
        mHasView = false;
        RecyclerView view = getRecyclerView();
        if(view != null)
        {
            // The adapter is detached from the view before its observer is removed and it is
            // invalidated, so the view holds no reference to a dead adapter.
            view.setAdapter(null);
        }
        if(mAdapter != null)
        {
            if(mObserverProxy != null)
                mAdapter.unregisterAdapterDataObserver(mObserverProxy);
            mAdapter.invalidate();
            mObserverProxy = null;
            mAdapter = null;
            // Called after mAdapter is already null, so overrides see the adapter as gone.
            adapterWasDestroyed();
        }
        if(mItemTouchHelper != null)
        {
            // Attaching to null detaches the helper from the old RecyclerView before the reference
            // is dropped.
            mItemTouchHelper.attachToRecyclerView(null);
            mItemTouchHelper = null;
        }
        if(mPlaceholder != null)
        {
            mPlaceholder.onDestroyView();
            mPlaceholder = null;
        }
        super.onDestroyView();
    }

    /**
     * Hook for subclasses, empty here; runs only when an adapter existed at view destruction.
     */
    protected void adapterWasDestroyed()
    {

    }


    @Override
    public void onDataChanged(Object token)
    {
        adjustPlaceholder();
    }

    /**
     * In-list mode notifies listeners only when the cell's visibility flips; external mode shows
     * or hides the presenter and notifies on every call, even with no change.
     */
    protected void adjustPlaceholder()
    {
        if(mAdapter != null && mAdapter.presentingPlaceholderAsCell())
        {
            boolean presented = mAdapter.placeholderAsCellIsVisible();
            if(presented != mPlaceholderAsCellPresentedFlag)
            {
                mPlaceholderAsCellPresentedFlag = presented;
                if(mPlaceholderListeners != null)
                {
                    for (OnPlaceholderStateChangedListener listener : mPlaceholderListeners)
                        listener.onPlaceholderStateChanged(this, mPlaceholderAsCellPresentedFlag);
                }
            }
        }
        else
        {
            RecyclerView recyclerView = getRecyclerView();
            if(recyclerView == null)
                return;
            if(mPlaceholder != null)
            {
                boolean isEmpty = isEmpty();
                mPlaceholder.presentPlaceholder(recyclerView, isEmpty);
                if(mPlaceholderListeners != null)
                {
                    for (OnPlaceholderStateChangedListener listener : mPlaceholderListeners)
                        listener.onPlaceholderStateChanged(this, isEmpty);
                }
            }
        }
    }

    /**
     * These lifecycle overrides only call the superclass and add no behavior.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {

        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        // Listeners are dropped on detach, so a reattached fragment needs them added again.
        mPlaceholderListeners = null;
        super.onDetach();
    }
    /**
     * The mode is kept for saving state and for the next adapter, and pushed at once to a live
     * adapter.
     */
    public void setSelectionMode(int mode)
    {
        mSelectionMode = mode;
        if(mAdapter != null)
            mAdapter.setSelectionMode(mSelectionMode);
    }
    public void deselectAll()
    {
        if(mAdapter != null)
            mAdapter.deselectAll();
    }
    /**
     * Returns null when there is no adapter or the adapter has no selector.
     */
    public Object getSelectedObject()
    {
        ItemsSelector selector = (mAdapter != null) ? mAdapter.getItemsSelector() : null;
        if(selector == null)
            return null;
        return selector.getSelectedItem();
    }
    /**
     * Runs only while registered, between onCreateView and onDestroyView; only attached child
     * holders refresh, and off-screen rows pick up changes when bound again.
     */
    @Override
    public void onDBEntitiesChanged(Database database)
    {
        RecyclerView recyclerView = getRecyclerView();
        int count = recyclerView.getChildCount();
        for(int i = 0; i < count; i++)
        {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if(holder instanceof RecyclerViewAdapter.BaseViewHolder)
                ((RecyclerViewAdapter.BaseViewHolder)holder).onDBChanged();
        }
    }

    /**
     * Each visible BaseViewHolder is refreshed when the validator accepts its index and object;
     * with no RecyclerView the count is zero and nothing runs.
     */
    public void invalidateVisibleCells(CellValidator validator)
    {
        RecyclerView recyclerView = getRecyclerView();
        int count = recyclerView != null? recyclerView.getChildCount():0;
        for(int i = 0; i < count; i++)
        {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if(holder instanceof RecyclerViewAdapter.BaseViewHolder)
            {
                RecyclerViewAdapter.BaseViewHolder baseHolder = (RecyclerViewAdapter.BaseViewHolder)holder;
                if(validator.DoRefreshCell(baseHolder.getItemIndex(), baseHolder.getObject()))
                    baseHolder.onDBChanged();
            }
        }
    }

    /**
     * Lets callers choose which visible cells to refresh by position and bound object.
     */
    public static interface CellValidator
    {
        boolean DoRefreshCell(int cellIndex, Object obj);
    }
}
