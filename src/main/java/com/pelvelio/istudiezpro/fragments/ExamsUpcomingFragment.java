/*
 * Shows the upcoming exams as a grouped list backed by an ExamsUpcomingContainer, which is created
 * lazily and shared with the adapter. The fragment is also the adapter's grouped delegate: it
 * supplies one header holder and one item holder, and it handles taps and long presses. Each item
 * holder decides between a tablet and a phone binding by checking which views the inflated layout
 * contains. A tap turns the exam into an event proxy and hands it to the activity. A long press
 * opens a popup menu to complete, copy or delete the exam. On detach the container is invalidated
 * and dropped, and getContainer builds a new one on next use.
 */
package com.pelvelio.istudiezpro.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.dialogs.QuickGradeDialog;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.ExamsUpcomingContainer;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.utils.ClipboardUtils;
import com.pelvelio.istudiezpro.utils.ISingleEventClickHandler;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.widgets.CircleView;
import com.pelvelio.istudiezpro.widgets.DividerItemDecoration;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;
import com.pelvelio.istudiezpro.widgets.TintedDrawable;

import java.util.Calendar;

public class ExamsUpcomingFragment extends RecyclerViewFragment
        implements RecyclerViewAdapter.GrouppedDelegate,
                   RecyclerViewAdapter.LongClickDelegate {

    private ExamsUpcomingContainer              mContainer;

	public ExamsUpcomingFragment() {
		// Set in the constructor so the dependency mask, combined by Database from three entity
		// type codes, is in place before any lifecycle callback of the base fragment runs.
		setDBDependencies(Database.getMaskForEntityTypes(2, 13, 7));
	}
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override 
	public void onDetach() {
		// The container is invalidated and then nulled, so a later reattach gets a fresh container
		// from getContainer instead of the invalidated one.
		if (mContainer != null) {
			mContainer.invalidate();
			mContainer = null;
		}
		super.onDetach();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only phones get a placeholder, and only once; on a tablet no placeholder is installed
		// here.
		if (! App.getIsPad() && getPlaceholder() == null)
			this.setPlaceholder(new PlaceholderPresenter(getContext(), R.drawable.placeholder_exams, Global.getLocalizedString("STNoUpcomingExamsTitleLabel"), Global.getLocalizedString("STNoUpcomingExamsDescriptionLabel")));
	}

	/**
	 * Lazily creates the container; createAdapter calls this, so the adapter and the fragment use
	 * the same instance until onDetach drops it.
	 */
	public ExamsUpcomingContainer getContainer() {
		if (mContainer == null)
			mContainer = new ExamsUpcomingContainer();
		return mContainer;
	}
	
	@Override
	protected RecyclerViewAdapter createAdapter(LayoutInflater li, Bundle savedInstanceState) {
		return new RecyclerViewAdapter(li, getContainer(), this, null);
	}

	@Override
	protected RecyclerView.ItemDecoration createDecorator(Context context) {
        // The left inset of the divider depends on the device type; the right inset is the same on
        // both.
        int left = (int)context.getResources().getDimension(App.getIsPad() ? R.dimen.day_events_item_separator_left_margin : R.dimen.assignment_item_separator_left_margin);
        int right = (int)context.getResources().getDimension(R.dimen.assignment_item_separator_right_margin);
		return new DividerItemDecoration(context, left, right);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_exams_upcoming;
	}

	@Override
	protected int getRecyclerViewId() {
		return R.id.listview_exam_events;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////
	// RecyclerViewAdapter.GrouppedDelegate methods
	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object adapterParameter, View view, int viewType) {
		// Every item gets the same holder class whatever the viewType, because getLayoutForItem
		// returns a single layout.
		return new ExamItemHolder(view);
	}

	@Override
	public RecyclerViewAdapter.BaseHeaderHolder createHeaderHolder(Object adapterParameter, View view, int viewType) {
		return new ExamsHeaderHolder(view);
	}
	
	/**
	 * Binds one ExamObject to either the tablet or the phone form of listitem_exam; only the
	 * fields for the detected form are assigned, and the others stay null.
	 */
	class ExamItemHolder extends RecyclerViewAdapter.BaseViewHolder {

		TextView       mNameField; 
		TextView       mFooterField;
		TextView       mHeaderField; 
		CircleView     mPoint;
		TextView       mDayField;  
		TextView       mMonthField; 
		TextView       mStartField; 
		TextView       mEndField; 
		boolean        mIsPad;
        TintedDrawable mFlag;

		public ExamItemHolder(View itemView) {
			super(itemView);
			
			mNameField = itemView.findViewById(R.id.exam_title_pad);
			// The tablet form is detected by whether the inflated layout has exam_title_pad, not
			// by App.getIsPad, so the layout resource alone decides which branch adjust takes.
			mIsPad = mNameField != null;
			if (mIsPad) {
				mFooterField = itemView.findViewById(R.id.exam_descr_pad);
                // Each holder owns one TintedDrawable, set into the flag view once, and adjust
                // only recolours it when the holder is rebound.
                Drawable drawable = itemView.getContext().getResources().getDrawable(R.drawable.icon_exam);
                mFlag = new TintedDrawable(drawable);
                ImageView flagView = itemView.findViewById(R.id.exam_flag_view);
                flagView.setImageDrawable(mFlag);
			} else {
				mPoint = itemView.findViewById(R.id.circle_view);
	            mDayField = itemView.findViewById(R.id.exam_day);
				mMonthField = itemView.findViewById(R.id.exam_month);
				mStartField = itemView.findViewById(R.id.event_start);
				mEndField = itemView.findViewById(R.id.event_end);
	            mNameField = itemView.findViewById(R.id.event_name);
	            mHeaderField = itemView.findViewById(R.id.event_header);
	            mFooterField = itemView.findViewById(R.id.event_footer);
			}			
		}
		
		@Override
		public void adjust(Object param) {
			ExamObject eo = (ExamObject) param;
			// super.adjust runs before the null check, so the base holder sees a null item too.
			super.adjust(eo);
			if (eo == null)
				return;
			
			// The value under 10911 is used as the colour in both forms: it tints the flag on a
			// tablet and fills the circle on a phone.
			Integer color = (Integer) eo.getValueNamed(10911);
			
			if (mIsPad) {
				String ename = (String) eo.getValueNamed(10708);
				// Newlines become spaces before the two values are joined. For example,
				// "Midterm\nPart 1" and "Math" give "Midterm Part 1, Math"; a null or empty first
				// value leaves just "Math".
				ename = (ename == null) ? null : ename.replace('\n', ' ');
				String cname = (String) eo.getValueNamed(10910);
				mNameField.setText((ename != null && ename.length() > 0) ? (ename + ", " + cname) : cname);
				
				String location = (String) eo.getValueNamed(10723); 
				mFooterField.setText(location);
                mFlag.setColor(color);
			} else {
	            mPoint.setGradientColor(color);

				String ename = (String) eo.getValueNamed(10910);
				mNameField.setText(ename);
				
				String header = (String) eo.getValueNamed(10720); 
				mHeaderField.setText(header);
	            
				String footer = (String) eo.getValueNamed(10722); 
				mFooterField.setText(footer);
				
	            // The day of the month comes from converting the 10702 value through
	            // ModelUtils.getCalendarForTDay. The month text is read as a separate value.
	            int day = ModelUtils.getCalendarForTDay((Integer) eo.getValueNamed(10702)).get(Calendar.DAY_OF_MONTH);
	            mDayField.setText(String.valueOf(day));
	            
	            String month = (String) eo.getValueNamed(10724);
	            mMonthField.setText(month.toUpperCase());
	
	            String event_start = (String) eo.getValueNamed(10725);
	            mStartField.setText(event_start);
	            String time2 = (String) eo.getValueNamed(10726);
	            mEndField.setText(time2);
	            // The end field is GONE rather than blank when the value is null or empty, so the
	            // row collapses to the start time alone.
	            mEndField.setVisibility(time2 != null && time2.length() != 0 ? View.VISIBLE: View.GONE);				
			}
		}
	}	

	public class ExamsHeaderHolder extends RecyclerViewAdapter.BaseHeaderHolder {
	
		public ExamsHeaderHolder(View itemView) {
			super(itemView);
		}									
	
		@Override 
		public void adjust(RecyclerViewAdapter.BaseHeaderInfo headerInfo, Object param) {
			ExamObject eo = (ExamObject)param;
			// The header text is the 10727 value of the ExamObject passed in for the group.
			titleField.setText((String)eo.getValueNamed(10727));
		}
	}
	
	@Override
	public int getHeaderForGroup(Object param, int groupPosition, boolean isEmpty) {
		// An empty group gets layout 0, so only groups with items get the generic header.
		return isEmpty ? 0 : R.layout.listheader_generic;
	}

	@Override
	public int getLayoutForItem(Object param, Object item, int groupPosition, int itemPosition) {
		return R.layout.listitem_exam;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// RecyclerViewAdapter.Delegate
	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onRecyclerViewItemClicked(Object adapterParameter, Object item, int groupPosition, int itemPosition) {
		// A null proxy means the tap does nothing. The proxy is also dropped when the hosting
		// activity does not implement ISingleEventClickHandler.
		ObjectProxy proxy = Bridge.createEventProxyForExam((ExamObject)item);
		if (proxy != null) {
			FragmentActivity activity = getActivity();
			if (activity instanceof ISingleEventClickHandler) {
				ISingleEventClickHandler handler = (ISingleEventClickHandler)activity; 
				handler.onSingleEventClicked((SingleEventProxyObject)proxy);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// RecyclerViewAdapter.LongClickDelegate
	///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRecyclerViewItemLongClicked(Object adapterParameter, Object item, int groupPosition, int itemPosition, View view) {
        final ExamObject ex = (ExamObject) item;
        if (ex == null)
            return;

        // A completed exam gets its own context menu resource, so the menu for a completed exam
        // can differ from the one for a pending exam.
        int menuId = ex.isCompleted() ? R.menu.context_exam_item_completed : R.menu.context_exam_item;
        MenuUtils.showContextMenu(view, menuId, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.action_switch:
                    // The exam goes to QuickGradeDialog.setGradingObjectCompleted with every
                    // optional argument null or false.
                    QuickGradeDialog.setGradingObjectCompleted(ex, null, null, false, false, null, getContext());
                    break;

                case R.id.action_copy:
                    ClipboardUtils.copyObject(ex);
                    // The options menu is rebuilt after copying so that it can reflect the new
                    // clipboard content.
                    getActivity().invalidateOptionsMenu();
                    break;

                case R.id.action_delete:
                    if (ex != null)
                        ex.deleteObjectWithConfirmation(null);
                    break;
                }
                // True is returned for every menu item, including ids not handled above, so the
                // popup always treats the click as consumed.
                return true;
            }
        });
    }

}
