/*
 * Builds one week page per pager position, each with a zoomable scrolling day grid, an all-day
 * strip and a header, and keeps the instantiated pages in step. The scroll offset of the primary
 * page's scroll view is copied to every other page, and a pinch on any page resizes the grid of
 * every page to one shared height. Each page gets its own native events container through the
 * bridge, and its holder redraws when that container fires an event. preFinalize detaches the
 * listeners and must be called before the adapter is dropped.
 */
package com.pelvelio.istudiezpro.adapters;

import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativeEventCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.widgets.ScrollViewWithZoom;
import com.pelvelio.istudiezpro.widgets.WeekView;
import com.pelvelio.istudiezpro.widgets.WeekViewHeader;
import com.pelvelio.istudiezpro.widgets.WeekViewRenderer;

import java.util.UUID;

/**
 * Shared state (mCurrentHeight, mScrollY, scale start values) belongs to the adapter, not to a
 * page, so pages created later start at the same height and offset.
 */
public class WeekPagerAdapter extends PagerAdapter implements ScrollViewWithZoom.OnScaleChangedListener, ViewTreeObserver.OnScrollChangedListener {

	final int mViewLayoutID = R.layout.week_view;
	final LayoutInflater mInflater;
	/**
	 * Keyed by pager position; an entry lives from instantiateItem until destroyItem, and the
	 * scroll and scale sync loops walk it.
	 */
	final SparseArray<ViewHolder> mItems = new SparseArray<ViewHolder>();
	
	//set to true when the scroll position is changed for internal reasons, for example:
	// - scroll to the default relative position when the view is first instantiated
	boolean mAlwaysSignalOnScrollChange;
	
	/**
	 * mCurrentHeight is the grid height applied to every page, -1 until the first page is built or
	 * setDefaultHeight runs; mMinHeight is the pixel floor for pinching.
	 */
	int mCurrentHeight, mMinHeight, mWeekHeaderHeight;
	int mMaxHourHeight, mScaleMaxHeight;	
	
	/**
	 * Focus point at gesture start as a fraction of the grid height, clamped to 0..1, so zooming
	 * keeps the same content under the fingers.
	 */
	float mScaleStartFocusYRelative;
	int mScaleStartHeight;
	
	/**
	 * Last synced scroll offset; -1 (set by setDefaultRelativePosition) means derive it from
	 * mDefaultRelativePos at the next page layout.
	 */
	int mScrollY;
	ViewHolder mPrimaryHolder;
	int mPrimaryItem;

	float mDefaultRelativePos = 0;
	
	ViewPager mPager;
	OnPagerContentsScrolledListener mScrollListener;
	
	public interface OnPagerContentsScrolledListener {
		public void onPagerContentsScrolled(ViewHolder holder);
	}
	
	public WeekPagerAdapter(LayoutInflater inflater, ViewPager pager) {
		super();
		mInflater = inflater;
		mCurrentHeight = -1;
		mMinHeight = 600;
		Resources res = inflater.getContext().getResources();
		mMaxHourHeight = (int)res.getDimension(R.dimen.weekview_max_hour_height);
		mWeekHeaderHeight = (int)res.getDimension(R.dimen.weekview_header_height);
		mPager = pager;
	}
	
	/**
	 * Also drops the pager, so instantiateItem, which reads the pager's height, must not run
	 * afterwards.
	 */
	public void preFinalize() {
		if (mPrimaryHolder != null) {
			mPrimaryHolder.scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
			mPrimaryHolder = null;
		}
		for (int i = 0; i < mItems.size(); i++)
			mItems.valueAt(i).preFinalize();
		mPager = null;
	}
	
	public void setOnPagerContentsScrolledListener(OnPagerContentsScrolledListener listener) {
		mScrollListener = listener;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((ViewHolder)object).view;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = mInflater.inflate(mViewLayoutID, container, false);
		final WeekView contentsView = (WeekView)view.findViewById(R.id.weekview);
		final WeekView alldayView = (WeekView)view.findViewById(R.id.weekview_allday);
		WeekViewHeader headerView = (WeekViewHeader)view.findViewById(R.id.weekview_header);
		final ScrollViewWithZoom scrollView = (ScrollViewWithZoom)view.findViewById(R.id.weekview_scrollview);

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)contentsView.getLayoutParams();
		
		// The first page takes the XML height; both branches then raise it to the pager height
		// minus the header, e.g. pager 1000 and header 80 turn an XML 600 into 920.
		if (mCurrentHeight <= 0) { //-1
			mCurrentHeight = lp.height; //XXX: this sets the height to the xml height, but maybe is better to always use the view height
			int minHeight = mPager.getMeasuredHeight()-mWeekHeaderHeight;
			if (mCurrentHeight < minHeight)
				mCurrentHeight = minHeight;
			lp.height = mCurrentHeight;
		}
		else {
			int minHeight = mPager.getMeasuredHeight()-mWeekHeaderHeight;
			if (mCurrentHeight < minHeight)
				mCurrentHeight = minHeight;  
			lp.height = mCurrentHeight;
		}
		
		// The scroll offset can only be clamped once the grid is measured, so this runs on the
		// first layout and then removes itself.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {   
			@Override
			public void onGlobalLayout() {
				int viewHeight = scrollView.getMeasuredHeight();
				int contentsHeight = scrollView.findViewById(R.id.weekview).getMeasuredHeight();
				
				int scrollY = 0;
				// For example a relative position of 0.25 on a 2000 px grid gives 500; the flag
				// makes the next onScrollChanged propagate even when the offset did not change.
				if (mScrollY < 0) {
					scrollY = (int)(mDefaultRelativePos*contentsHeight);
					mScrollY = scrollY;
					mAlwaysSignalOnScrollChange = true;
				}
				scrollY = mScrollY;
				
				// Clamped to 0..contentsHeight-viewHeight, e.g. 2000 and 900 allow at most 1100.
				if (scrollY < 0) scrollY = 0;
				else if (scrollY > contentsHeight-viewHeight) scrollY = contentsHeight-viewHeight;
				scrollView.setScrollY(scrollY);

				scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		ObjectProxy eventsContainer = Bridge.createWeekViewContainer();
		ViewHolder holder = new ViewHolder(view, contentsView, alldayView, scrollView, headerView, eventsContainer, position);
		mItems.put(position, holder);
		
		headerView.setGlobalWeek(position);
		scrollView.setOnScaleChangedListener(this);
		
		// Scale callbacks receive only the scroll view, so the tag is how they find the page's
		// holder.
		scrollView.setTag(holder);
		
		container.addView(view);
		return holder;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewHolder holder = (ViewHolder)object;
		holder.preFinalize();
		if (mPrimaryHolder == holder) {
			mPrimaryHolder.scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
			mPrimaryHolder = null;
		}
		ScrollViewWithZoom scrollView = (ScrollViewWithZoom)holder.scrollView;
		scrollView.setOnScaleChangedListener(null);
		scrollView.setTag(null);
		container.removeView(holder.view);
		mItems.remove(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning the stored position keeps each page at its index on a data change instead of
		// recreating it.
		return ((ViewHolder)object).position;
	}
	
	@Override
	public int getCount() {
		// Fixed span of 5000 global weeks; a position is the global week index given to the header
		// and the native container.
		return 5000;
	}

	/**
	 * The pager calls this repeatedly; the scroll listener is removed before being added so only
	 * the current page drives syncing and it is never registered twice.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		
		mPrimaryItem = position;
		
		if (mPrimaryHolder != null) {
			mPrimaryHolder.scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
			mPrimaryHolder = null;
		}
		mPrimaryHolder = (ViewHolder)object;
		
		mPrimaryHolder.scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
	}
	
	public int getPrimaryItem() {
		return mPrimaryItem;
	}
	
	public ViewHolder getHolderAtPosition(int position) {
		return mItems != null ? mItems.get(position) : null;
	}
	
	/**
	 * Owns one page's views and native container and listens for that container's events.
	 */
	public class ViewHolder implements NativeEventCallback {
	    public final View view;
	    public final WeekView weekView;
	    public final WeekView weekViewAllday;
	    public final ScrollView scrollView;
	    public final WeekViewHeader weekViewHeader;
	    public final ObjectProxy eventsContainer; 
	    public final int position;
	    
	    String mUUID;
	    public final WeekViewRenderer renderer;
	    
	    ViewHolder(View view, WeekView weekView, WeekView weekViewAllday, ScrollView scrollView, WeekViewHeader weekViewHeader, ObjectProxy container, int pos) {
	        this.view = view;
	        this.weekView = weekView;
	        this.weekViewAllday = weekViewAllday;
	        this.scrollView = scrollView;
	        this.weekViewHeader = weekViewHeader;
	        this.position = pos;
	        this.eventsContainer = container;
	        
	        // The container's week is set before the renderer, which reads from the same
	        // container, is created.
	        Global.weekViewContainerSetWeek(this.eventsContainer.ptr(), position);
			Global.weekViewContainerAddListener(this.eventsContainer.ptr(), this, 0);
	        
			renderer = new WeekViewRenderer(view.getContext(), pos, container);
			weekView.setRenderer(renderer, false);
			weekViewAllday.setRenderer(renderer, true);
			
			//index of today within this global week (tweek)
			int tdayTweek = ModelUtils.getFirstTDayForWeek(pos);
			int dayOfWeek = ModelUtils.getTDayForToday() - tdayTweek;
			
			View todayBackground = null, dayBackgrounds = view.findViewById(R.id.weekview_day_backgrounds);
			switch (dayOfWeek) {
			case 0: todayBackground = dayBackgrounds.findViewById(R.id.weekview_day1); break;
			case 1: todayBackground = dayBackgrounds.findViewById(R.id.weekview_day2); break;
			case 2: todayBackground = dayBackgrounds.findViewById(R.id.weekview_day3); break;
			case 3: todayBackground = dayBackgrounds.findViewById(R.id.weekview_day4); break;
			case 4: todayBackground = dayBackgrounds.findViewById(R.id.weekview_day5); break;
			case 5: todayBackground = dayBackgrounds.findViewById(R.id.weekview_day6); break;
			case 6: todayBackground = dayBackgrounds.findViewById(R.id.weekview_day7); break;
		}
			if (null != todayBackground)
				todayBackground.setSelected(true);
		}

		void preFinalize() {
			Global.weekViewContainerRemoveListener(this.eventsContainer.ptr(), this);
			weekView.preFinalize();
			weekViewAllday.preFinalize();
		}
		
		@Override
		public String getListenerUUID() {
			// Generated once so removal uses the same id as registration.
			if (mUUID == null)
				mUUID = UUID.randomUUID().toString();
			return mUUID;
		}

		@Override
		public void onNativeEventFired(int eventType) {
			// The all-day strip may change height, so its layout is invalidated and re-requested
			// before the grid is redrawn.
			weekViewAllday.invalidateAllDayLayout();
			weekViewAllday.requestLayout(); //force all-day height change
			weekView.invalidate();
	    }
	}//class ViewHolder
	
	@Override
	public void onScrollChanged() {
		if (mPrimaryHolder == null) return;
		
		int newPos = mPrimaryHolder.scrollView.getScrollY();
		// Repeated events with the same offset are skipped unless an internal scroll set the flag.
		if (mScrollY == newPos && !mAlwaysSignalOnScrollChange)
			return;
		mScrollY = newPos;
		mAlwaysSignalOnScrollChange = false;

		// The primary page already has this offset; every other live page is moved to match it.
		for (int i = 0; i < mItems.size(); i++) {
			ViewHolder holder = mItems.valueAt(i);
			if (holder == mPrimaryHolder) continue;

			holder.scrollView.setScrollY(mScrollY);
		}
		
		if (mScrollListener != null)
			mScrollListener.onPagerContentsScrolled(mPrimaryHolder);
	}
	
	@Override
	public void onScaleStarted(ScrollViewWithZoom v, ScaleGestureDetector detector) {
		mScaleStartHeight = ((ViewHolder)v.getTag()).weekView.getMeasuredHeight(); 	
		// E.g. focus 300, scroll 700 and height 2000 give 0.5.
		mScaleStartFocusYRelative = (detector.getFocusY()+v.getScrollY())/mScaleStartHeight;
		if (mScaleStartFocusYRelative < 0.f) mScaleStartFocusYRelative = 0.f;
		else if (mScaleStartFocusYRelative > 1.f) mScaleStartFocusYRelative = 1.f;
		
		// Maximum height is the per-hour maximum times the visible hour span, at least one hour,
		// e.g. 12 hours of 120 px give 1440.
		int hours[] = Global.getWeekviewHours();
		int dhours = hours[1] - hours[0];
		if (dhours < 1) dhours = 1;
		mScaleMaxHeight = mMaxHourHeight * dhours;
	}

	@Override
	public void onScaleChanged(ScrollViewWithZoom v, float newScale, ScaleGestureDetector detector) {
		// Scaled from the gesture's start height, clamped to mMinHeight..mScaleMaxHeight, then
		// raised to the viewport height, which wins over the maximum.
		mCurrentHeight = (int)(newScale*mScaleStartHeight);

		int minHeight = v.getMeasuredHeight();
		
		if (mCurrentHeight < mMinHeight)
			mCurrentHeight = mMinHeight;
		else if (mCurrentHeight > mScaleMaxHeight)
			mCurrentHeight = mScaleMaxHeight;
		
		if (mCurrentHeight < minHeight)
			mCurrentHeight = minHeight;
		
		int maxScroll = mCurrentHeight - minHeight;
		
		float focusY = detector.getFocusY();
		// Puts the starting relative point back under the finger, e.g. 0.5 of 3000 minus focus 300
		// gives 1200, clamped to 0..height-viewport.
		int scrollY = (int)(mScaleStartFocusYRelative*mCurrentHeight - focusY);
		if (scrollY < 0) scrollY = 0;
		else if (scrollY > maxScroll) scrollY = maxScroll;

		// Every live page gets the new height and offset, not only the one being pinched.
		for (int i = 0; i < mItems.size(); i++) {
			ViewHolder holder = mItems.valueAt(i);
			
			View vcont = holder.weekView;
			ViewGroup.LayoutParams lp = vcont.getLayoutParams();
			lp.height = mCurrentHeight;
			vcont.requestLayout();
			
			holder.scrollView.setScrollY(scrollY);
		}
	}
	
	@Override
	public void onScaleEnded(ScrollViewWithZoom v) {
		//nothing
	}
	
	public float getRelativePosition() {
		ViewHolder holder = mItems != null ? mItems.get(mPrimaryItem) : null;
		if (holder == null)
			return 0.0f;
		// Offset as a fraction of grid height; 0 when the primary page is not instantiated.
		float yScrRelative = (float)holder.scrollView.getScrollY()/(float)holder.weekView.getMeasuredHeight();
		return yScrRelative;
	}
	
	public int getCurrentHeight() {
		return mCurrentHeight;
	}
	
	public void setDefaultRelativePosition(float defaultRelativePos) {
		mDefaultRelativePos = defaultRelativePos;
		// Forces the next page layout to recompute its offset from this fraction.
		mScrollY = -1;
	}
	
	public void setDefaultHeight(int height) {
		// instantiateItem still raises this to the visible height; a value of 0 or less makes it
		// use the XML height.
		mCurrentHeight = height;
	}
}
