package com.pelvelio.istudiezpro.user_widgets;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.DayEventsContainer;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

public class MainWidgetData extends BaseWidgetData {

    public int mCachedCount; //- the count of rows returned by ListView factory

    public int mAlldayIdx    = -1; //- index of the "All Day" group header
    public int mPastIdx      = -1; //- index of the "Passed" group header (top-level)
    public int mPastSz       = -1; //- total number of items in the Passed group
    public int mNowIdx       = -1; //- index of the "Now" group header
    public int mNextIdx      = -1; //- index of the "Next" group header

    String mPlchTitle, mPlchDescr; //- empty view's strings

    int mTDay;

    /**
     * Maps a visible list row to a container index by skipping the hidden Past group. With mPastSz
     * 3, row 4 becomes index 7. Rows before the Past header keep their index only when an All Day
     * group exists; otherwise every row is shifted.
     */
    public int getCorrectedIndex(int posn) {
        if (mPastSz <= 0            || //- no past items to skip
            (mAlldayIdx >= 0 &&
             posn < mPastIdx)         ) //- index can't point to a Past item
        {
            return posn;
        }
        return (posn + mPastSz);
    }

    public SingleEventProxyObject getItemAtIndex(int posn) {
        //- NB: should use corrected index, or call getCorrectedIndex prior to it!
        return (SingleEventProxyObject)((DayEventsContainer)mContainer).getItemAtIndex(this, posn);
    }

    MainWidgetData() {
        super();
        // Fills the caches at once so getCount has a valid value before any change notification
        // arrives.
        updateCaches();
        Global.addUidsChangedListener(this, 0);
    }

    @Override
    ObservableDataObjectBase createContainer() {
        DayEventsContainer day_cont = new DayEventsContainer();
        mTDay = ModelUtils.getTDayForToday();
        day_cont.setTDay(mTDay);
        return day_cont;
    }

    boolean updateCaches() {
        if (mContainer == null) {
            return false;
        }

        boolean changed = false;
        mCachedCount = ((DayEventsContainer)mContainer).getItemsCount(this);
        int[] ranges = ((DayEventsContainer)mContainer).getRanges();
        
        // ranges holds (start, size) pairs for All Day, Past, Now and Next at slots 0 to 7. A
        // group of size 0 gets index -1.
        int new_a_idx = (ranges[1] > 0 ? ranges[0] : -1);
        changed |= (mAlldayIdx != new_a_idx);
        mAlldayIdx = new_a_idx;
        
        int new_p_idx = (ranges[3] > 0 ? ranges[2] : -1);
        changed |= (mPastIdx != new_p_idx);
        mPastIdx = new_p_idx;
        // Stored even when 0; getCorrectedIndex treats 0 or less as nothing to skip.
        mPastSz = ranges[3];
        
        int new_n_idx = (ranges[5] > 0 ? ranges[4] : -1);
        changed |= (mNowIdx != new_n_idx);
        mNowIdx = new_n_idx;
        
        int new_e_idx = (ranges[7] > 0 ? ranges[6] : -1);
        changed |= (mNextIdx != new_e_idx);
        mNextIdx = new_e_idx;
        
        // Past rows are not listed. For example, 10 items with 3 past give 7 rows.
        if (mPastIdx >= 0) {
            mCachedCount -= mPastSz; //- remove the Past section
        }
        
        // Placeholder texts are loaded only for an empty list and cleared otherwise. Missing array
        // slots become null.
        if(mCachedCount == 0) {
            String[] plch_strings = Global.getOverviewPlaceholderStrings(ModelUtils.getTDayForToday());
            mPlchTitle = (plch_strings.length >= 1 ? plch_strings[0] : null);
            mPlchDescr = (plch_strings.length >= 2 ? plch_strings[1] : null);
        } else {
            mPlchTitle = null;
            mPlchDescr = null;
        }
        
        // Reports only moved header indices, not count or placeholder changes.
        return changed;
    }
    
    @Override
    public void onDataChanged(Object source) {
        updateCaches();
        BaseWidgetProvider.updateWidgetsOfClass(App.getAppContext(), MainWidgetProvider.class);
    }
    
    /**
     * Returns true when widgets should be redrawn: a header moved, or a Now group exists whose
     * time-left labels change every tick.
     */
    public boolean updateIfNeeded() {
        /*
         check whether the today's date changed - update the container if it did.
         */
        int tday_new = ModelUtils.getTDayForToday();
        if (tday_new != mTDay) {
            mTDay = tday_new;
            ((DayEventsContainer)mContainer).setTDay(mTDay);
            // A day change only retargets the container to the new day; no redraw happens on this
            // tick.
            return false; //- no UI updates
        }
        
        //- also, check the current day hour - update UI if needed
        return (updateCaches() || mNowIdx >= 0);
    }
}
