/*
 * Shows one calendar event occurrence, a SingleEventProxyObject, as a detail screen. For an exam
 * it adds controls for the grading weight, the grade and completion. EditEvent is the entry point:
 * events with a local calendar id open in the system calendar, and all others present this
 * fragment with the object in its arguments. setObject caches the exam and title, which
 * getLayoutId then uses to pick one of four layouts. onRootViewCreated fills the views, wires the
 * buttons and registers a database listener, and onDestroyView removes it. Notes edits come back
 * through afterTextChanged, and weight choices come back through onPopupPropertyChanged.
 */
package com.pelvelio.istudiezpro.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.ObjectInteractionCallback;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;
import com.pelvelio.istudiezpro.dialogs.QuickGradeDialog;
import com.pelvelio.istudiezpro.model.Database;
import com.pelvelio.istudiezpro.model.ExamObject;
import com.pelvelio.istudiezpro.model.GradingObject;
import com.pelvelio.istudiezpro.model.GradingWeightObject;
import com.pelvelio.istudiezpro.model.InstructorObject;
import com.pelvelio.istudiezpro.model.ModelUtils;
import com.pelvelio.istudiezpro.model.OccurrenceObject;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;
import com.pelvelio.istudiezpro.settings.PropertyEditBaseDialog;
import com.pelvelio.istudiezpro.settings.PropertyEditPopup;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.MenuUtils;
import com.pelvelio.istudiezpro.utils.TextViewDefferredSignalHelper;
import com.pelvelio.istudiezpro.widgets.CircleImageDrawable;
import com.pelvelio.istudiezpro.widgets.CircleView;

import java.util.HashSet;

/**
 * Acts as the listener for deferred note edits, for database entity changes and for the weight
 * popup, so all three callbacks land in this one instance.
 */
public class EventDetailsFragment extends ObjectDetailsDialogFragment implements TextViewDefferredSignalHelper.HelperTextChangedListener,
																				 Database.EntitiesChangedListener,
																				 PropertyEditPopup.PropertyEditPopupCallback
{
	/**
	 * Created only when the layout has a notes field; invalidated and cleared in onDestroyView.
	 */
	private TextViewDefferredSignalHelper mSignalHelper;
	/**
	 * Exam attached to the event, or null for an ordinary event; a non-null value selects the exam
	 * layouts and enables every grading control below.
	 */
	ExamObject mExam;
	/**
	 * Circle icons for the four action buttons, each created only if its button is in the layout
	 * and later tinted with the event color.
	 */
	CircleImageDrawable mAddButtDrawable, mConvertButtDrawable, mCancelButtDrawable, mCompleteButtDrawable;
	boolean mIgnoreCheckChange;
	
	/**
	 * A nonzero local event id means the event lives in the system calendar and is shown there. Id
	 * 0 means it is presented here, with the object passed through the arguments bundle.
	 */
	static public void EditEvent(Activity activity, final SingleEventProxyObject eventObject)
	{
		long eventId = eventObject.getLocalEventId();
		
		if (eventId != 0) 
			EditCalendarEvent(activity, eventId);
		else
			ActivityDialogFragment.presentFragment((AppCompatActivity)activity, EventDetailsFragment.class, new OnPutArgumentsCallback()
			{
				@Override
				public void OnPutArguments(Bundle args)
				{
					DBObjectUIPresenter.putObjectToBundle(eventObject, args);
				}
			}, 1002);
	}

    /**
     * Builds the event URI by appending the id to the calendar events content URI, so id 42 yields
     * that URI ending in /42. A context that is not an Activity has no task to start into, hence
     * FLAG_ACTIVITY_NEW_TASK.
     */
    static public void EditCalendarEvent(Context context, long eventId)
    {
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        if(!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * With both dialog button texts null the dialog shows no positive or negative button, and a
     * tap outside it cancels it.
     */
    public EventDetailsFragment()
	{
		mDialogPositiveButtonText = null;
		mDialogNegativeButtonText = null;
		mCancelOnClickOutside = true;
	}
	
	@Override
	protected void setObject(ObjectProxy object)
	{
		super.setObject(object);
		
		// Assumes the object is a SingleEventProxyObject. The cached exam must be set here, before
		// getLayoutId and onRootViewCreated read it.
		mExam = object != null ? ((SingleEventProxyObject)object).getExam() : null;
		mDialogTitle = getTitle().toString();	
	}

	@Override
	public CharSequence getTitle()
	{
		SingleEventProxyObject sev = (SingleEventProxyObject)getObject();
		return sev != null ? sev.getTypeString() : null;
	}

	/**
	 * Picks one of four layouts: tablet dialog or phone screen, each with an exam variant or a
	 * plain variant.
	 */
	@Override
	protected int getLayoutId() 
	{
		return App.getIsPad() ? (mExam != null ? R.layout.fragment_event_details_exam_dlg : R.layout.fragment_event_details_dlg) : 
			(mExam != null ? R.layout.fragment_event_details_exam : R.layout.fragment_event_details);
	}
		
	/**
	 * Every view lookup is null-checked because the four layouts contain different subsets of
	 * these views.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void adjustUIToObject(SingleEventProxyObject object, View rootView)
	{
		if (object == null || rootView == null) return;
		
		int color = object.getColor();
		
		CircleView circleView = (CircleView)rootView.findViewById(R.id.circle_view);
		if (circleView != null) 
			circleView.setColor(color);
		
		if (mAddButtDrawable != null) 
			mAddButtDrawable.setColor(color);
		
		if (mConvertButtDrawable != null) 
			mConvertButtDrawable.setColor(color);
		
		if (mCancelButtDrawable != null) 
			mCancelButtDrawable.setColor(color);
		
		if (mCompleteButtDrawable != null) 
			mCompleteButtDrawable.setColor(color);
				
		Button addBtn = (Button)rootView.findViewById(R.id.button_complete);
		// The mark-complete button appears only for an exam that can be graded.
		if (addBtn != null) addBtn.setVisibility(mExam != null && mExam.canBeGraded() ? View.VISIBLE : View.GONE);
		
		TextView labelView = (TextView)rootView.findViewById(R.id.event_type);
		if (labelView != null) {
			// The type text is shown on tablets only; phones hide the row.
			if (App.getIsPad()) labelView.setText(object.getTypeString());
			else labelView.setVisibility(View.GONE);
		}
		labelView = (TextView)rootView.findViewById(R.id.event_name);
		if (labelView != null) labelView.setText(object.getTitle());
		
		labelView = (TextView)rootView.findViewById(R.id.event_time_range);
		if (labelView != null) labelView.setText(object.getTimeRangeString());
		
		labelView = (TextView)rootView.findViewById(R.id.event_date);
		// Converts the event's TDay to a date before formatting it.
		if (labelView != null) labelView.setText(ModelUtils.stringFromDate(ModelUtils.getDateForTDay(object.getTDay()), 3));
		
		labelView = (TextView)rootView.findViewById(R.id.event_repeat);
		if (labelView != null) 
		{
			OccurrenceObject occ = object.getOccurrence();
			// The repeat row stays visible only when the event has an occurrence to take a repeat
			// rule from.
			String repeat_str = occ != null ? occ.getRepeatRule().toString() : null;			
			
			if (repeat_str != null) {
				labelView.setVisibility(View.VISIBLE);
				labelView.setText(repeat_str);
			} else 
				labelView.setVisibility(View.GONE);
		}
		
		labelView = (TextView)rootView.findViewById(R.id.event_location);
		if (labelView != null) {
			String location_str = object.getLocationString();
			// A null or empty location hides the row rather than showing a blank line.
			if (location_str != null && location_str.length() > 0) {
				labelView.setText(location_str);
				labelView.setVisibility(View.VISIBLE);
			} else
				labelView.setVisibility(View.GONE);
		}
		
		EditText notesEdit = (EditText)rootView.findViewById(R.id.event_notes);
		if (notesEdit != null) notesEdit.setText(object.getNotes());
		
		ImageView iv = (ImageView)rootView.findViewById(R.id.event_icon);
		if (iv != null) iv.setImageResource(object.getIconResourceId());;
	
		ViewGroup iliContainer = (ViewGroup)rootView.findViewById(R.id.event_instructors);
		if (iliContainer != null)
		{
			HashSet<InstructorObject> instructors = object.getInstructors();
			if (instructors != null)
			{
				// Adds one clickable row per instructor, built by InstructorsListFragment, in the
				// set's iteration order.
				for (InstructorObject i: instructors) 
				{
					RecyclerView.ViewHolder holder = InstructorsListFragment.createInstructorHolder(i, iliContainer);
					holder.itemView.setClickable(true);
					iliContainer.addView(holder.itemView);
				}
			}
		}
	}
	
    /**
     * Runs once during setup and again on every database change. Unlike adjustUIToObject, it
     * expects weight_val, event_grade and container_grade to exist, which holds for the exam
     * layouts.
     */
    void adjustExamFields(View rootView, ExamObject exam)
    {
    	if (rootView == null || exam == null) return;
    	
    	TextView labelView = (TextView)rootView.findViewById(R.id.weight_val);
		GradingWeightObject weight = exam.getGradingWeight();
		// An exam with no grading weight shows the localized "No Weight" text.
		labelView.setText(weight != null ? weight.getNameForUI() : Global.getLocalizedString("No Weight"));
		
		labelView = (TextView)rootView.findViewById(R.id.event_grade);
		String gradeTxt = exam.getGradeString();
		if (gradeTxt != null) {
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(gradeTxt);
		} else
			labelView.setVisibility(View.GONE);
		
		ImageView iconView = (ImageView)rootView.findViewById(R.id.event_icon);
		
		View gradeContainerView = rootView.findViewById(R.id.container_grade);
		// For a completed, gradable exam the grade box takes the icon's place. The icon is made
		// INVISIBLE, so it keeps its space.
		if (mExam != null && mExam.isCompleted() && mExam.canBeGraded()) 
		{
			if (iconView != null) iconView.setVisibility(View.INVISIBLE);			
			gradeContainerView.setVisibility(View.VISIBLE);
			
			((TextView)gradeContainerView.findViewById(R.id.grade_val)).setText(mExam.getFullGradeString(mExam.getGradeString()));
		}
		else {
			gradeContainerView.setVisibility(View.GONE);
			if (iconView != null) {
				iconView.setVisibility(View.VISIBLE);
				// Shows the icon again and resets its image, since an earlier refresh may have
				// hidden it.
				iconView.setImageResource(((SingleEventProxyObject)getObject()).getIconResourceId());
			}
		}
    }
    
	@Override
	protected void onRootViewCreated(View rootView, Bundle savedInstanceState)
	{
		super.onRootViewCreated(rootView, savedInstanceState);
		
        // All four button circles share one size and padding taken from resources.
        final float circleSize = getResources().getDimension(R.dimen.dayevent_button_circle_size);
        final float circlePadding = getResources().getDimension(R.dimen.dayevent_button_circle_padding);

        Button button = (Button)rootView.findViewById(R.id.button_add);
		if (button != null) {
            AndroidUtils.localizeWidget(button);
			mAddButtDrawable = new CircleImageDrawable();
			mAddButtDrawable.setSizes(circleSize, circlePadding);
			mAddButtDrawable.setDrawable(R.drawable.icon_plus_white);
			button.setCompoundDrawablesWithIntrinsicBounds(null, mAddButtDrawable, null, null);
		}

        button = (Button)rootView.findViewById(R.id.button_convert);
        if (button != null) {
            AndroidUtils.localizeWidget(button);
            mConvertButtDrawable = new CircleImageDrawable();
            mConvertButtDrawable.setSizes(circleSize, circlePadding);
            mConvertButtDrawable.setDrawable(R.drawable.icon_complete_exam);
            button.setCompoundDrawablesWithIntrinsicBounds(null, mConvertButtDrawable, null, null);
        }

        button = (Button)rootView.findViewById(R.id.button_cancel);
        if (button != null) {
            AndroidUtils.localizeWidget(button);
            mCancelButtDrawable = new CircleImageDrawable();
            mCancelButtDrawable.setSizes(circleSize, circlePadding);
            mCancelButtDrawable.setDrawable(R.drawable.icon_cancel_class);
            button.setCompoundDrawablesWithIntrinsicBounds(null, mCancelButtDrawable, null, null);
        }

        Button btn = (Button)rootView.findViewById(R.id.button_complete);
		if (btn != null) {

            AndroidUtils.localizeWidget(btn);
            mCompleteButtDrawable = new CircleImageDrawable();
            mCompleteButtDrawable.setSizes(circleSize, circlePadding);
            mCompleteButtDrawable.setDrawable(R.drawable.icon_complete_exam);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, mCompleteButtDrawable, null, null);
        }
		
		// Runs after the drawables are created so that it can tint them with the event color.
		adjustUIToObject((SingleEventProxyObject)getObject(), rootView);
			
		EditText notesEdit = (EditText)rootView.findViewById(R.id.event_notes);
		// The helper reports edits to this fragment, and afterTextChanged saves them as notes.
		if (notesEdit != null) mSignalHelper = new TextViewDefferredSignalHelper(notesEdit, this, null);
		
		View containerView = rootView.findViewById(R.id.container_weights);
		if (containerView != null && mExam != null)
		{
            AndroidUtils.localizeWidget(containerView, R.id.weight_name);
			// The weight row appears only for exams that can carry a weight; otherwise it is
			// hidden.
			if (mExam.canHaveWeight()) 
			{
				containerView.setVisibility(View.VISIBLE);
				
			    containerView.setOnClickListener(new View.OnClickListener()
			    {
			        public void onClick(View v)
			        {
						// The popup list has "No Weight" at index 0 and the weights shifted up by
						// one. With weights [A, B, C] and B current, the strings are ["No Weight",
						// "A", "B", "C"] and the selected index is 2. The current weight is
						// matched by identity.
						PropertyEditPopup popup = new PropertyEditPopup();
						GradingWeightObject[] grWeights = mExam.getAllGradingWeights();
						GradingWeightObject gr = mExam.getGradingWeight();
						int selectedIndex = 0;
						String[] strings = new String[grWeights != null ? grWeights.length + 1 : 1];
						
						strings[0] = Global.getLocalizedString("No Weight");
						
						if (grWeights != null) {							
							for (int i = 0; i < grWeights.length; i++) {
								strings[i+1] = grWeights[i].getNameForUI();
								if (selectedIndex == 0 && grWeights[i] == gr)
									selectedIndex = i+1;
							}
						}
						
						// The weight_val id is the property id the popup passes to
						// queryCallbackForProperty to find this fragment as its callback.
						popup.setUIParams(R.id.weight_val, strings, selectedIndex);
						popup.show(getActivity().getSupportFragmentManager(), "weights_editor");   
			        }
			    });				
			} else
				containerView.setVisibility(View.GONE);
		}
		
		containerView = rootView.findViewById(R.id.container_grade);
		if (containerView != null && mExam != null)
		{
            AndroidUtils.localizeWidget(containerView, R.id.grade_name);
            final TextView gradeField = (TextView)containerView.findViewById(R.id.grade_val);
				
            containerView.setOnClickListener(new View.OnClickListener()
            {
            	public void onClick(View v)
            	{
            		// The dialog receives the grade field so it can update that text when a grade
            		// is set.
            		QuickGradeDialog gradeDlg = new QuickGradeDialog(mExam, gradeField, null, isAccumulatingChanges());
            		gradeDlg.show(getContext());
            	}
             });												
		}
		
		if (mExam != null)
		{
			final Button completeButton = (Button)rootView.findViewById(R.id.button_complete);
			if (completeButton != null)
			{
				// The label offers the opposite of the exam's current completion state.
				completeButton.setText(Global.getLocalizedString(mExam.isCompleted() ? "STMarkAsIncompleteButton" : "STMarkAsCompletedButton"));
				completeButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						QuickGradeDialog.OnGradeWasSetListener listener = new QuickGradeDialog.OnGradeWasSetListener() {
							
									@Override
									public void onGradeWasChanged(boolean completed, GradingObject grading)
									{
										completeButton.setText(Global.getLocalizedString(mExam.isCompleted() ? "STMarkAsIncompleteButton" : "STMarkAsCompletedButton"));
									}
									
									@Override public void onGradeChangeFailed(GradingObject grading) {}
								};
							// Toggles completion. The listener relabels the button once the change
							// is reported, and a failed change leaves the label as it was.
							QuickGradeDialog.setGradingObjectCompleted(mExam, null, null, false, false, listener, getContext());
					}
				 });												
		    }
		
			adjustExamFields(rootView, mExam);
		}
		
		View addButt = rootView.findViewById(R.id.button_add);
		if (addButt != null) {
			addButt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					SingleEventProxyObject sev = (SingleEventProxyObject)getObject();
					FragmentActivity act = getActivity();
					// The activity is read before dismissing so that the add-assignment flow still
					// receives it.
					if (isDialog()) dismiss();
					sev.onAddAssignment(act);
				}
			});
		}
		
		View cnvrButt = rootView.findViewById(R.id.button_convert);
        if (cnvrButt != null) {
        	cnvrButt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					SingleEventProxyObject sev = (SingleEventProxyObject)getObject();
					sev.onConvertToExam(getContext(), new ObjectInteractionCallback() {
						public void onObjectInteractionFinished(boolean success)
						{
							// The screen closes only when the conversion reports success.
							if (success) dismissUI();
						}
					});
				}
			});
        }
		View cancelButt = rootView.findViewById(R.id.button_cancel);
        if (cancelButt != null) {
        	cancelButt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					SingleEventProxyObject sev = (SingleEventProxyObject)getObject();
					sev.onCancelEvent(getContext(), new ObjectInteractionCallback() {
						public void onObjectInteractionFinished(boolean success)
						{
							if (success) dismissUI();
						}
					});
				}
			});
        }
		
		// Subscribes to database changes for the entity mask built from type 4;
		// onDBEntitiesChanged handles them, and onDestroyView unsubscribes.
		Database.getCurrent().addEntitiesChangedListener(this, Database.getMaskForEntityTypes(4));
 
		// When a dialog toolbar exists, it takes the event color and an edit menu.
		if (mDialogToolbar != null) 
		{
			SingleEventProxyObject sev = (SingleEventProxyObject)getObject();
			
			mDialogToolbar.setBackgroundColor(sev.getColor());
			mDialogToolbar.inflateMenu(R.menu.actionbar_menu_event);
            MenuUtils.localizedAndTintMenu(getContext(), mDialogToolbar.getMenu(), R.color.actionbar_text);

			mDialogToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
			{
		        @Override
		        public boolean onMenuItemClick(MenuItem item)
		        {
		        	if (item != null && item.getItemId() == R.id.action_edit) 
		        	{
			        	// Edit closes this screen first. It then opens the exam editor for exams
			        	// or the occurrence editor for plain events, and does nothing more if
			        	// there is no occurrence.
			        	dismissUI();
		                if (mExam != null) ExamDetailsFragment.EditExam(getActivity(), mExam);
		                else {
			                OccurrenceObject occurrence = ((SingleEventProxyObject)getObject()).getOccurrence();
			                if (occurrence != null) OccurrenceDetailsFragment.EditOccurrence(getActivity(), occurrence);
		                }
		                return true;
		        	}
		        	return false;
		        }
			});
		}
        
    }
	
	@Override
	public void onDestroyView()
	{
		// Unsubscribes before anything is torn down, so a database change cannot refresh views
		// that are being released.
		Database.getCurrent().removeEntitiesChangedListener(this);

		if (mSignalHelper != null) {
			mSignalHelper.invalidate();
			mSignalHelper = null;
		}
		
		if (mAddButtDrawable != null) {
			mAddButtDrawable.invalidateDependentObjects();
			mAddButtDrawable = null;
		}
		if (mConvertButtDrawable != null) {
            mConvertButtDrawable.invalidateDependentObjects();
            mConvertButtDrawable = null;
        }
        if (mCancelButtDrawable != null) {
            mCancelButtDrawable.invalidateDependentObjects();
            mCancelButtDrawable = null;
        }
        if (mCompleteButtDrawable != null) {
            mCompleteButtDrawable.invalidateDependentObjects();
            mCompleteButtDrawable = null;
        }
		// Releases the event icon's image before the base class discards the views.
		View root_v = getRootView();
		ImageView iv = root_v != null ? (ImageView)root_v.findViewById(R.id.event_icon) : null;
		AndroidUtils.finalizeImageView(iv);
		
		super.onDestroyView();
	}
	
	@Override
	public void onTextChanged(TextView textView, Object data) {}

	@Override
	public void afterTextChanged(TextView textView, Object data)
	{
		SingleEventProxyObject sev = (SingleEventProxyObject)getObject();
		// Writes the full notes text back to the event each time the deferred signal fires.
		if (sev != null) sev.setNotes(textView.getText().toString());
	}
	
	@Override
	public PropertyEditBaseDialog.PropertyEditBaseCallback queryCallbackForProperty(int propertyId)
	{
		// Only the weight popup is answered; any other property id gets no callback.
		return propertyId == R.id.weight_val ? this : null;
	}

	@Override
	public void onPopupPropertyChanged(int propertyId, int selectedIndex)
	{
		GradingWeightObject[] grWeights = mExam != null ? mExam.getAllGradingWeights() : null;
		// Without a weight list nothing changes, even if "No Weight" was picked.
		if (grWeights == null) return;
		
		// Reverses the list offset: index 0 clears the weight and index k picks grWeights[k-1], so
		// picking 2 from the example list gives B.
		GradingWeightObject grWeight = selectedIndex > 0 ? grWeights[selectedIndex-1] : null;
		
		mExam.setGradingWeight(grWeight);
		
		((TextView)getRootView().findViewById(R.id.weight_val)).setText(grWeight != null ? grWeight.getNameForUI() : Global.getLocalizedString("No Weight"));
	}
	
	@Override
	public int getActivityMenuId()
	{
		return R.menu.actionbar_day_event;
	}
	
	/**
	 * Reports that this screen does not accumulate changes; the grade dialog receives the same
	 * value.
	 */
	@Override
	protected boolean isAccumulatingChanges()
	{
		return false;
	}
	
	@Override
	public boolean onValidateMenuItem(MenuItem item)
	{
		int menuId = item.getItemId();
		if (menuId != R.id.action_edit) return super.onValidateMenuItem(item);
		// The edit item is always shown on this screen; other items are left to the base class.
		item.setVisible(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();
		if (menuId != R.id.action_edit) return super.onOptionsItemSelected(item);
		
		// Hides the keyboard of the focused view before leaving the screen.
		AndroidUtils.hideKeyboard(getWindow().getCurrentFocus());
		
		// Hand the object back to the calling activity as the result
		Activity activity = getActivity();
		// Returns the object to the calling activity with RESULT_OK only outside dialog mode. In a
		// dialog the item is consumed with no further effect.
		if (!isDialog()) {
			Intent resIntent = new Intent();
			DBObjectUIPresenter.putObjectToIntent(getObject(), resIntent);
			activity.setResult(Activity.RESULT_OK, resIntent);
			activity.finish();
		}
		return true;
	}
	
	@Override
	public void onDBEntitiesChanged(Database database)
	{
		// Ordinary events have no grading fields, so only exam screens refresh on database
		// changes.
		if (mExam != null) adjustExamFields(getRootView(), mExam);
	}
}
