/*
 * Shows one day's events as a grouped RecyclerView backed by a lazily created DayEventsContainer,
 * and gives groups a header only when that day is today and headers are enabled. Before each data
 * update, preUpdateOnDataChange reads the container's ranges to decide whether to hide one group
 * and enable the pull-down action. Pulling down then shows all groups once and turns the action
 * off. While the fragment is resumed, a Handler timer reruns onTimer about every second to rebind
 * visible rows whose native index falls in a range the container reports. Clicks go to the
 * activity, long clicks open a context menu for the event, and the day and the two flags are kept
 * in the saved state bundle.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.areas.OverviewArea;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.dialogs.QuickGradeDialog;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.DayEventsContainer;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;
import com.pelvelio.istudiezpro.utils.ISingleEventClickHandler;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.CircleView;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;
import com.pelvelio.istudiezpro.widgets.SwipeRefreshRecyclerViewLayout;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
public class DayEventsListFragment extends RecyclerViewFragment
		implements RecyclerViewAdapter.GrouppedDelegate,
		RecyclerViewAdapter.LongClickDelegate,
		OverviewArea.CurentDaySensitiveObject,
		RecyclerViewAdapter.OnUpdateHiddenRangeListener {

	// Bundle keys for the selected day, the headers-disabled flag and the countdown flag;
	// onSaveInstanceState writes them and onCreate reads them back.
	final static String STATE_DAY = "day_events_selected_day";
	final static String STATE_NO_HDR = "day_events_no_headers";
	final static String STATE_DISPLAY_COUNTDOWN = "day_events_display_countdown";

	private Handler mHandler;
	private Runnable mTimer;
	// Starts true, so one group is hidden until the pull-down action, setTDay or setHidePastEvents
	// clears this.
	private boolean mHidePastEvents = true;
	private boolean mIsToday;
	private int mTDay;
	private DayEventsContainer mContainer;
	private boolean mDisableHeaders;
	private boolean mDisplayCountdown;
	// Recomputed in preUpdateOnDataChange and applied to the swipe layout in onViewCreated, so a
	// view created after an update gets the current value.
	private boolean mEnableSwipeToRefresh = false;

	// Public interface

	@SuppressWarnings("UnusedDeclaration")
	public static DayEventsListFragment newInstance() {
		return new DayEventsListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fields are restored before the base onCreate runs, so anything it triggers already
		// sees the saved day and flags.
		if (savedInstanceState != null) {
			mTDay = savedInstanceState.getInt(STATE_DAY);
			mDisableHeaders = savedInstanceState.getBoolean(STATE_NO_HDR, false);
			mDisplayCountdown = savedInstanceState.getBoolean(STATE_DISPLAY_COUNTDOWN, false);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_DAY, mTDay);
		outState.putBoolean(STATE_NO_HDR, mDisableHeaders);
		outState.putBoolean(STATE_DISPLAY_COUNTDOWN, mDisplayCountdown);
	}

	@Override
	protected RecyclerViewAdapter createAdapter(LayoutInflater li, Bundle savedInstanceState) {
		DayEventsContainer cnt = getContainer();
		// The fragment acts as both delegates here, supplying item and header layouts, holders and
		// click handling for the container's data.
		RecyclerViewAdapter adapter = new RecyclerViewAdapter(li, cnt, this, null, this);
		adapter.setPresentPlaceholderAsCell(getPlaceholder());
		return adapter;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.listview_dayevents;
	}

	@Override
	protected int getRecyclerViewId() {
		return R.id.listview_day_events;
	}

	@Override
	public void setPlaceholder(PlaceholderPresenter placeholder) {
		super.setPlaceholder(placeholder);
		RecyclerViewAdapter adpt = getAdapter();
		if (adpt != null) {
			adpt.setPresentPlaceholderAsCell(placeholder);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The layout may lack the swipe container, so the action listener is attached only when it
		// exists.
		SwipeRefreshRecyclerViewLayout swr = (SwipeRefreshRecyclerViewLayout) getView().findViewById(R.id.events_swipe_layout);
		if (swr != null) {
			swr.setActionListener(new SwipeRefreshRecyclerViewLayout.OnActionListener() {
				@Override
				public void onAction(SwipeRefreshRecyclerViewLayout layout) {
					// The flag guard makes the action one-shot: after the first pull all groups
					// stay shown and the action is disabled.
					if (mHidePastEvents) {
						mHidePastEvents = false;
						getAdapter().showAllGroupsAnimated();
						layout.setActionEnabled(false);
					}
				}
			});
			swr.setPulldownLabelText(Global.getLocalizedString("STShowPastClasses"));
			swr.setActionEnabled(mEnableSwipeToRefresh);
		}
	}

	@Override
	public void preUpdateOnDataChange(RecyclerViewAdapter adapter) {
		// For example, with ranges[3] = 2, hiding still on and headers enabled, the action is
		// enabled and group 0 is hidden if ranges[0] is -1, otherwise group 1; if any condition
		// fails, all groups are shown.
		int[] ranges = getContainer().getRanges();
		mEnableSwipeToRefresh = (ranges[3] > 0) && mHidePastEvents && !mDisableHeaders;
		if (mEnableSwipeToRefresh) {
			adapter.hideGroup((ranges[0] < 0) ? 0 : 1);
		} else {
			adapter.showAllGroups();
		}
		SwipeRefreshRecyclerViewLayout swr = null;
		// This can run before the view exists, so the swipe layout is looked up only when
		// getView() is non-null.
		if (getView() != null) {
			swr = (SwipeRefreshRecyclerViewLayout) getView().findViewById(R.id.events_swipe_layout);
		}
		if (swr != null) {
			swr.setActionEnabled(mEnableSwipeToRefresh);
		}
	}

	@Override
	public void postUpdateOnDataChange(RecyclerViewAdapter adapter) {

	}

	@Override
	public void onDetach() {
		// The container is invalidated and dropped, so the next getContainer call builds a fresh
		// one for mTDay.
		if (mContainer != null) {
			mContainer.invalidate();
			mContainer = null;
		}
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler and runnable are created on each resume and cleared in onPause, which
		// therefore relies on onResume having run first.
		mHandler = new Handler();
		mTimer = new Runnable() {
			@Override
			public void run() {
				try {
					onTimer();
				} finally {
					// Reposting in finally keeps the ticks going even if onTimer throws.
					mHandler.postDelayed(mTimer, 990L);
				}
			}
		};
		// The first tick runs synchronously, so rows are refreshed at once on resume.
		mTimer.run();
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacks(mTimer);
		mHandler = null;
		mTimer = null;
		super.onPause();
	}

	public DayEventsContainer getContainer() {
		if (mContainer == null) {
			mContainer = new DayEventsContainer();
			mContainer.setTDay(mTDay);
		}
		return mContainer;
	}

	public void setDisplayCountdown(boolean v) {
		mDisplayCountdown = v;
	}

	public void setTDay(int tDay) {
		// mIsToday is captured here and recomputed on every timer tick.
		mIsToday = tDay == ModelUtils.getTDayForToday();
		mTDay = tDay;
		if (mContainer != null) {
			mContainer.setTDay(mTDay);
		}
		// Selecting any day other than today turns hiding off, so every group of that day is
		// visible.
		if (mHidePastEvents && !mIsToday && !mDisableHeaders) {
			setHidePastEvents(false);
		}
	}

	public int getTDay() {
		return mTDay;
	}

	public void setHidePastEvents(boolean v) {
		// Does nothing when the value is unchanged or headers are disabled; otherwise the adapter
		// recomputes which items are hidden.
		if (v == mHidePastEvents || mDisableHeaders) {
			return;
		}
		mHidePastEvents = v;
		RecyclerViewAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.refreshHiddenItems();
		}
	}

	// One-way switch: no method here turns headers back on, and it also freezes the hiding state
	// and stops the timer refresh.
	public void setHeadersDisabled() {
		mDisableHeaders = true;
	}

	@Override
	public void onCurrentDayChanged(int newTDay) {
		setTDay(newTDay);
	}

	@Override
	protected RecyclerView.ItemDecoration createDecorator(Context context) {
		int left = (int) context.getResources().getDimension(R.dimen.day_events_item_separator_left_margin);
		int right = (int) context.getResources().getDimension(R.dimen.day_events_item_separator_right_margin);
		return new DividerItemDecoration(context, left, right);
	}

	@Override
	public int getLayoutForItem(Object context, Object item, int iPosGrp, int iPosItem) {
		return R.layout.listitem_dayevent;
	}

	@Override
	public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View view, int viewType) {
		return new DayEventItemHolder(view);
	}

	@Override
	public void onRecyclerViewItemClicked(Object context, Object item, int iPosGrp, int iPosItem) {
		FragmentActivity act = getActivity();
		if (act instanceof ISingleEventClickHandler
				&& item instanceof SingleEventProxyObject) {
			((ISingleEventClickHandler) act).onSingleEventClicked((SingleEventProxyObject) item);
		}
	}

	@Override
	public int getHeaderForGroup(Object context, int iPosGrp, boolean isEmpty) {
		// Returning 0 means the group gets no header: it is empty, it is not today, or headers
		// are off.
		if (isEmpty || !mIsToday || mDisableHeaders) {
			return 0;
		}
		return R.layout.listheader_generic;
	}

	@Override
	public RecyclerViewAdapter.BaseHeaderHolder createHeaderHolder(Object context, View view, int viewType) {
		return new EventsHeaderHolder(view);
	}

	@Override
	public void onRecyclerViewItemLongClicked(Object context, Object item, int iPosGrp, int iPosItem, View view) {
		// The cast assumes every item in this list is a SingleEventProxyObject.
		final SingleEventProxyObject proxy = (SingleEventProxyObject) item;
		final ExamObject exam = proxy.getExam();
		DBObjectProxy prx2 = proxy.getOccurrence();
		// The occurrence is preferred over the exam as the object to copy; with neither, no menu
		// is shown.
		final DBObjectProxy prx = (prx2 != null) ? prx2 : exam;
		if (prx == null) {
			return;
		}
		// Because prx is non-null, either exam or prx2 is set, so one of the three menus is always
		// chosen.
		int menuId = 0;
		if (exam != null) {
			menuId = (exam.isCompleted()) ? R.menu.context_exam_item_completed : R.menu.context_exam_item;
		} else if (prx2 != null) {
			menuId = R.menu.context_day_event;
		}
		MenuUtils.showContextMenu(view, menuId, new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_add:
						proxy.onAddAssignment(getActivity());
						break;
					case R.id.action_copy:
						ClipboardUtils.copyObject(prx);
						//noinspection ConstantConditions
						getActivity().invalidateOptionsMenu();
						break;
					case R.id.action_cancel:
						proxy.onCancelEvent(getContext(), null);
						break;
					case R.id.action_convert_to_exam:
						proxy.onConvertToExam(getContext(), null);
						break;
					case R.id.action_delete:
						// Only exams can be deleted from this menu; for plain occurrences the
						// action does nothing.
						if (exam != null) {
							exam.deleteObjectWithConfirmation(null);
						}
						break;
					case R.id.action_switch:
						QuickGradeDialog.setGradingObjectCompleted(
								exam,
								null,
								null,
								false,
								false,
								null,
								getContext());
						break;
				}
				// Every menu item is reported as handled, including ids not matched above.
				return true;
			}
		});
	}

	// Internals

	// Refreshes the visible cells of the events happening right now
	protected void onTimer() {
		// The live refresh only happens for today's list with headers enabled.
		if (mDisableHeaders) {
			return;
		}
		int tDay = getTDay();
		int today = ModelUtils.getTDayForToday();
		mIsToday = tDay == today;
		if (!mIsToday) {
			return;
		}
		DayEventsContainer cnt = getContainer();
		if (cnt == null) {
			return;
		}
		// A negative start index means there are no rows to refresh.
		int[] rgs = mContainer.getRanges();
		if (rgs[4] < 0) {
			return;
		}
		int iStart = rgs[4];
		// The range is half-open: with rgs[4] = 3 and rgs[5] = 2, native items 3 and 4 are
		// rebound.
		int iEnd = iStart + rgs[5];
		RecyclerView rv = getRecyclerView();
		int visibleCount = rv.getChildCount();
		RecyclerViewAdapter adpt = getAdapter();
		for (int i = 0; i < visibleCount; i++) {
			RecyclerView.ViewHolder childVh = rv.getChildViewHolder(rv.getChildAt(i));
			// Header rows and other holder types are skipped.
			if (!(childVh instanceof RecyclerViewAdapter.BaseViewHolder)) {
				continue;
			}
			RecyclerViewAdapter.BaseViewHolder vh = (RecyclerViewAdapter.BaseViewHolder) childVh;
			int iItem = vh.getItemIndex();
			// Adapter positions are shifted by headers and hidden groups, so each row is mapped
			// back to the container's own index before the range test.
			int iNative = adpt.getNativeIndexFromItemIndex(iItem);
			if (iNative >= iStart && iNative < iEnd) {
				vh.onDBChanged();
			}
		}
	}

	class DayEventItemHolder extends RecyclerViewAdapter.BaseViewHolder {

		TextView mHeaderField;
		TextView mFooterField;
		CircleView mPoint;
		TextView mStartField;
		TextView mEndField;
		TextView mNameField;
		ImageView mIcon;
		TextView mGradeField;
		TextView mDayField;

		public DayEventItemHolder(View itemView) {
			super(itemView);
			mPoint = (CircleView) itemView.findViewById(R.id.circle_view);
			mStartField = (TextView) itemView.findViewById(R.id.event_start);
			mEndField = (TextView) itemView.findViewById(R.id.event_end);
			mNameField = (TextView) itemView.findViewById(R.id.event_name);
			mHeaderField = (TextView) itemView.findViewById(R.id.event_header);
			mFooterField = (TextView) itemView.findViewById(R.id.event_footer);
			mGradeField = (TextView) itemView.findViewById(R.id.event_grade);
			mDayField = (TextView) itemView.findViewById(R.id.event_day);
			mIcon = (ImageView) itemView.findViewById(R.id.event_icon);
		}

		@Override
		public void adjust(Object dataItem) {
			SingleEventProxyObject prx = (SingleEventProxyObject) dataItem;
			super.adjust(prx);

			// Header text, footer text and name are read from the proxy by numeric key, and the
			// footer is collapsed when its text is null or empty.
			String s = (String) prx.getValueNamed(20004);
			mHeaderField.setText(s);
			s = (String) prx.getValueNamed(20005);
			mFooterField.setText(s);
			mFooterField.setVisibility((s == null || s.length() == 0) ? View.GONE : View.VISIBLE);
			s = (String) prx.getValueNamed(20000);
			mNameField.setText(s);
			// When countdown display is on and the proxy returns a countdown, it replaces the
			// start time, the end field is cleared, and s is nulled so the end field is hidden
			// below.
			String sShortCountdown = (mDisplayCountdown) ? prx.getCountdownString() : null;
			if (sShortCountdown != null) {
				mStartField.setText(sShortCountdown);
				mEndField.setText(null);
				s = null;
			} else {
				s = (String) prx.getValueNamed(20002);
				mStartField.setText(s);
				s = (String) prx.getValueNamed(20003);
				mEndField.setText(s);
			}
			// The end field is gone when a countdown is shown or the end text is empty.
			mEndField.setVisibility((s == null || s.length() == 0) ? View.GONE : View.VISIBLE);
			Integer cColor = (Integer) prx.getValueNamed(20001);
			mPoint.setGradientColor(cColor);

			// A grade string replaces the icon; without one, the icon from the proxy's resource id
			// is shown instead.
			s = prx.getGradeString();
			if (s != null) {
				mGradeField.setVisibility(View.VISIBLE);
				mGradeField.setText(s);
				mIcon.setVisibility(View.GONE);
			} else {
				mGradeField.setVisibility(View.GONE);
				int iResId = prx.getIconResourceId();
				mIcon.setImageResource(iResId);
				mIcon.setVisibility(View.VISIBLE);
			}

			// The month day appears only for a non-zero local event id; INVISIBLE rather than GONE
			// keeps the row layout aligned.
			if (prx.getLocalEventId() != 0) {
				int md = prx.getMonthDay();
				s = Integer.valueOf(md).toString();
				mDayField.setText(s);
				mDayField.setVisibility(View.VISIBLE);
			} else {
				mDayField.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void invalidate() {
			// The drawable is released when the holder is invalidated, before the base cleanup.
			if (mIcon != null) {
				mIcon.setImageDrawable(null);
			}
			super.invalidate();
		}
	}

	class EventsHeaderHolder extends RecyclerViewAdapter.BaseHeaderHolder {

		public EventsHeaderHolder(View view) {
			super(view);
		}

		@Override
		public void adjust(RecyclerViewAdapter.BaseHeaderInfo info, Object dataItem) {
			// The header title comes from the container using the group's native index; nothing is
			// set while the container or adapter is missing.
			if (mContainer == null) {
				return;
			}
			RecyclerViewAdapter adpt = getAdapter();
			if (adpt == null) {
				return;
			}
			int iNatGrp = adpt.getNativeGroupIndex(info.group);
			titleField.setText(mContainer.getHeaderText(iNatGrp));
		}
	}
}
