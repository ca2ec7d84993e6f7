/*
 * Lays out an instructor's contact details as one flat list: an optional header, then emails,
 * phones and web pages, then notes. BaseContactItemsContainer assigns each section a run of
 * consecutive indices. It recomputes those runs lazily after invalidate(), and subclasses supply
 * the counts and items. The edited instructor is saved as a string representation from the static
 * sRepsHolder and restored in onCreateView. setInstructor (also reached through editDBObject)
 * swaps the instructor, invalidates the container and refreshes the options menu when the object
 * changes. ContactItemBaseHolder shows a section icon only on the first row of each section.
 */
package com.pelvelio.istudiezpro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.utils.DBObjectRepsHolder;
import com.pelvelio.istudiezpro.utils.IntRange;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;

abstract public class BaseContactFragment extends RecyclerViewFragment
        implements RecyclerViewAdapter.Delegate, DBObjectUIPresenter.DBObjectEditor
{
    
    /**
     * Row kinds returned by getItemType. Indexes outside every section yield 0 instead.
     */
    public static final int ITEM_TYPE_HEADER  = 1;
    public static final int ITEM_TYPE_EMAIL   = 2;
    public static final int ITEM_TYPE_PHONE   = 3;
    public static final int ITEM_TYPE_WEBPAGE = 4;
    public static final int ITEM_TYPE_NOTES   = 5;
    /**
     * Bundle key holding the sRepsHolder string for mInstructor.
     */
    static final String STATE_INSTRUCTOR_REP = "contact_object_rep";

    /**
     * Objects representations holder.
     */
    static DBObjectRepsHolder sRepsHolder = new DBObjectRepsHolder();

    /**
     * Instructor object to be edited.
     */
    InstructorObject mInstructor;
    /**
     * Created in createAdapter and reused across adapter rebuilds. It is invalidated and cleared
     * only in adapterWasDestroyed.
     */
    BaseContactItemsContainer mItemsContainer;

    public BaseContactFragment()
    {
        super();

        mTraceAnimationChange = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The instructor is restored before super.onCreateView, so it is in place before the
        // superclass builds the view.
        if (savedInstanceState != null) {
            // restore previous database object representation
            String reprStr = savedInstanceState.getString(STATE_INSTRUCTOR_REP);

            mInstructor = (InstructorObject) sRepsHolder.restoreObjectFromRep(reprStr);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (mInstructor != null) {
            String reprStr = sRepsHolder.getObjectRepresentation(mInstructor);
            savedInstanceState.putString(STATE_INSTRUCTOR_REP, reprStr);
        }
    }

    @Override
    protected RecyclerView.ItemDecoration createDecorator(Context context)
    {
        final Resources r = context.getResources();
        final int left_margin = (int) r.getDimension(R.dimen.instructor_item_separator_left_margin);
        final int right_margin = (int) r.getDimension(R.dimen.instructor_item_separator_right_margin);

        return new DividerItemDecoration(context, left_margin, right_margin);
    }

    /**
     * Get instructor object being edited.
     *
     * @return instructor
     */
    public InstructorObject getInstructor()
    {
        return mInstructor;
    }

    /**
     * Set instructor object being edited.
     *
     * @param instr instructor to edit
     */
    public void setInstructor(InstructorObject instr)
    {
        // Computed before the assignment. The container is invalidated on every call, but the
        // options menu is only refreshed when a different object is set.
        boolean invalidateMenu = (mInstructor != instr);

        mInstructor = instr;
        invalidateContainer();

        if (invalidateMenu) {
            Activity a = getActivity();
            if (a != null) {
                a.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void editDBObject(DBObjectProxy obj)
    {
        // The cast assumes the presenter only passes InstructorObject instances.
        setInstructor((InstructorObject) obj);
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedState)
    {
        if (mItemsContainer == null) {
            mItemsContainer = createItemsContainer(savedState);
        }
        return new RecyclerViewAdapter(inflater, mItemsContainer, this, null);
    }

    /**
     * Create items container.
     *
     * @return items container
     */
    protected abstract BaseContactItemsContainer createItemsContainer(Bundle savedState);

    @Override
    protected void adapterWasDestroyed()
    {
        if (mItemsContainer != null) {
            mItemsContainer.invalidate();
            mItemsContainer = null;
        }
        super.adapterWasDestroyed();
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.listview_instructor;
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View view, int viewType) {
        return new RecyclerViewAdapter.BaseViewHolder(view);
    }
    
    /**
     * Marks the layout stale and notifies observers. The section ranges are rebuilt on the next
     * getItemsCount.
     */
    protected void invalidateContainer()
    {
        if (mItemsContainer != null) {
            mItemsContainer.invalidate();
            mItemsContainer.signalDataChanged();
        }
    }

    @Override
    public boolean onValidateMenuItem(MenuItem item)
    {
        // Delete is shown only while an instructor is being edited.
        if (item.getItemId() == R.id.action_delete) {
            InstructorObject instructor = getInstructor();
            if (instructor != null) {
                item.setVisible(true);
                return true;
            }
        }

        return super.onValidateMenuItem(item);
    }
    
    //--------------------------------------------------------
    // Nested classes
    //

    abstract class BaseContactItemsContainer extends ObservableDataObjectBase
            implements RecyclerViewAdapter.DataSource {

        /**
         * Total rows across the header and all sections, as computed by the last reloadIndices.
         */
        int          mItemsCount;
        IntRange     mEmailsRange;
        IntRange     mPhonesRange;
        IntRange     mPagesRange;
        protected boolean      mHasHeader;
        /**
         * -1 means there is no notes row, so no index matches it in getItemType.
         */
        protected int          mNotesIndex = -1;
        protected ContactInfoItem mNotesItem;
        /**
         * Cleared by invalidate() and set again by evaluateIfNeeded().
         */
        boolean                mCacheIsValid;

        ContactInfoItem getNotes()
        {
            return mNotesItem;
        }

        abstract int    getEmailsCount();
        abstract int    getPhonesCount();
        abstract int    getPagesCount();
        abstract ContactInfoItem getEmailAtIndex(int index);
        abstract ContactInfoItem getPhoneAtIndex(int index);
        abstract ContactInfoItem getPageAtIndex(int index);

        abstract boolean    hasNotesForString(String notes);

        /**
         * Hook that runs after the notes item is prepared and before the counts are read, so
         * subclasses can load their data first.
         */
        protected void preEvaluate()
        {

        }

        void evaluateIfNeeded()
        {
            if (mCacheIsValid) return;
            // Set before the work starts, so it stays set even though the ranges are rebuilt
            // below.
            mCacheIsValid = true;

            String notes = null;

            // prepare notes item
            if (mInstructor != null) notes = mInstructor.getNotes();

            // The notes item must be decided before reloadIndices, which gives it an index only
            // when it is non-null.
            if (hasNotesForString(notes)) {
                mNotesItem = new ContactInfoItem(ITEM_TYPE_NOTES, notes);
            } else {
                mNotesItem = null;
            }


            preEvaluate();
            reloadIndices();
        }

        /**
         * Example: with a header, 2 emails, 1 phone, no pages and notes, the header is 0, emails
         * start at 1 (length 2), phones at 3 (length 1), pages at 4 (length 0), notes is index 4,
         * and the count is 5.
         */
        protected void reloadIndices()
        {
            mItemsCount = 0;
            mEmailsRange = mPhonesRange = mPagesRange = null;

            if (mHasHeader) mItemsCount++;

            int count = getEmailsCount();
            mEmailsRange = new IntRange(mItemsCount, count);
            mItemsCount += count;

            count = getPhonesCount();
            mPhonesRange = new IntRange(mItemsCount, count);
            mItemsCount += count;

            count = getPagesCount();
            mPagesRange = new IntRange(mItemsCount, count);
            mItemsCount += count;

            if (mNotesItem != null) {
                mNotesIndex = mItemsCount++;
            } else {
                mNotesIndex = -1;
            }
        }

        /**
         * Uses the ranges from the last reloadIndices and checks the sections in list order. The
         * header test comes first, so index 0 is the header whenever mHasHeader is set.
         */
        public int getItemType(int index)
        {
            if (mHasHeader && index == 0) return ITEM_TYPE_HEADER;
            if (mEmailsRange != null && mEmailsRange.contains(index)) return ITEM_TYPE_EMAIL;
            if (mPhonesRange != null && mPhonesRange.contains(index)) return ITEM_TYPE_PHONE;
            if (mPagesRange != null && mPagesRange.contains(index)) return ITEM_TYPE_WEBPAGE;
            if (mPagesRange != null && mPagesRange.contains(index)) return ITEM_TYPE_WEBPAGE;
            if (index == mNotesIndex) return ITEM_TYPE_NOTES;

            return 0;
        }

        @Override
        public int getItemsCount(Object section)
        {
            // Only this method triggers evaluation. getItemAtIndex relies on the count having been
            // asked for first.
            evaluateIfNeeded();
            return mItemsCount;
        }

        @Override
        public Object getItemAtIndex(Object section, int index)
        {
            // Subtracting the range location gives a section-local index. For example, with emails
            // starting at 1, row 2 asks getEmailAtIndex(1).
            int type = getItemType(index);
            Object item = null;

            switch (type) {
                case ITEM_TYPE_HEADER:
                    item = mInstructor;
                    break;

                case ITEM_TYPE_EMAIL:
                    item = getEmailAtIndex(index - mEmailsRange.location);
                    break;

                case ITEM_TYPE_PHONE:
                    item = getPhoneAtIndex(index - mPhonesRange.location);
                    break;

                case ITEM_TYPE_WEBPAGE:
                    item = getPageAtIndex(index - mPagesRange.location);
                    break;

                case ITEM_TYPE_NOTES:
                    item = mNotesItem;
                    break;
            }

            return item;
        }

        @Override
        public boolean tryMoveItem(int fromIndex, int toIndex)
        {
            // Reordering is always refused.
            return false;  // not supported
        }

        @Override
        public void invalidate()
        {
            // Only clears the flag. Nothing is rebuilt until getItemsCount next calls
            // evaluateIfNeeded.
            mCacheIsValid = false;
        }

        /**
         * A notes row is a single-row group, so it counts as both first and last.
         */
        protected boolean isPositionFirstInGroup(int position)
        {
            if (mEmailsRange != null && mEmailsRange.location == position) return true;
            if (mPhonesRange != null && mPhonesRange.location == position) return true;
            if (mPagesRange != null && mPagesRange.location == position) return true;
            if (position == mNotesIndex) return true;

            return false;
        }

        protected boolean isPositionLastInGroup(int position)
        {
            // A row is last when its position plus one equals the range end. For example, emails
            // at location 1 with length 2 end at position 2.
            if (mEmailsRange != null && mEmailsRange.location + mEmailsRange.length == position + 1) return true;
            if (mPhonesRange != null && mPhonesRange.location + mPhonesRange.length == position + 1) return true;
            if (mPagesRange != null && mPagesRange.location + mPagesRange.length == position + 1) return true;
            if (position == mNotesIndex) return true;

            return false;
        }
    }

    class ContactItemBaseHolder extends RecyclerViewAdapter.BaseViewHolder {

        ImageView mIcon;

        public ContactItemBaseHolder(View view)
        {
            super(view);
            mIcon = (ImageView) view.findViewById(R.id.contact_image);
        }

        protected boolean isFirstInGroup()
        {
            // Asks the shared container using the holder's current adapter position, so it depends
            // on ranges from the latest evaluation.
            return mItemsContainer.isPositionFirstInGroup(getAdapterPosition());
        }

        protected boolean isLastInGroup()
        {
            return mItemsContainer.isPositionLastInGroup(getAdapterPosition());
        }

        @Override
        public void adjust(Object data)
        {
            super.adjust(data);

            ContactInfoItem item = (ContactInfoItem) data;
            // Only a section's first row shows an icon. INVISIBLE rather than GONE keeps the
            // icon's space, so the text of the following rows stays aligned.
            if (isFirstInGroup()) {
                int vis = View.VISIBLE;

                switch (item.type) {
                    case ITEM_TYPE_EMAIL:
                        mIcon.setImageResource(R.drawable.icon_email);
                        break;
                    case ITEM_TYPE_PHONE:
                        mIcon.setImageResource(R.drawable.icon_phone);
                        break;
                    case ITEM_TYPE_WEBPAGE:
                        mIcon.setImageResource(R.drawable.icon_web);
                        break;
                    case ITEM_TYPE_NOTES:
                        mIcon.setImageResource(R.drawable.property_time);
                        break;
                    default:
                            vis = View.INVISIBLE;
                        break;
                }
                mIcon.setVisibility(vis);
            } else {
                mIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Pairs a row kind with its original text. currentText starts equal to text but can be changed
     * while text stays fixed.
     */
    static class ContactInfoItem {

        final public int type;
        final public String text;
        public String currentText;

        public static ContactInfoItem[] itemsOfType(int type, String[] texts)
        {
            // A null array yields null rather than an empty array, so callers must check the
            // result.
            if (texts == null) return null;

            int count = texts.length;
            ContactInfoItem[] out = new ContactInfoItem[count];

            for (int i = 0; i < count; i++) {
                out[i] = new ContactInfoItem(type, texts[i]);
            }

            return out;
        }

        public ContactInfoItem(int type, String text)
        {
            this.type = type;
            this.text = text;
            this.currentText = text;
        }

        @Override
        public String toString()
        {
            // Returns the original text, not currentText.
            return text;
        }
    }
}
