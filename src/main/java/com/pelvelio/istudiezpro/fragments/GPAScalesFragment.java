/*
 * Edits the GPA scale as a list of entries, in either percent-range or letter form, chosen from
 * the current grading scale when the view is created. The fragment is its own data source: each
 * list item is just its index, and holders read the name and values for that index from the
 * GPAScalesContainer. Taps and the add action open a GPAScaleEditor dialog. The owning activity
 * pushes edited values back through the on…Changed methods and finishes with onSave or onCancel.
 * In percent form a switch controls whether the scale applies; toggling it fades the list in or
 * out and shows or hides the activity's floating button.
 */
package com.pelvelio.istudiezpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.GPAScalesContainer;
import com.pelvelio.istudiezpro.settings.GPAScaleEditor;
import com.pelvelio.istudiezpro.settings.SettingsStorage;
import com.pelvelio.istudiezpro.utils.AndroidUtils;
import com.pelvelio.istudiezpro.utils.FABProvider;
import com.pelvelio.istudiezpro.utils.FormatUtils;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

public class GPAScalesFragment extends RecyclerViewFragment 
        implements RecyclerViewAdapter.DataSource, RecyclerViewAdapter.Delegate {
	
    Switch           mApplyGPASwitch;
    boolean          mIsPercentsGPA;
    GPAScalesContainer    mContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SettingsStorage settings = App.getSettings();
        // The form is fixed at view creation; getLayoutForItem, the holders and editItem all
        // branch on mIsPercentsGPA.
        mIsPercentsGPA = settings.currentGradingScale() == SettingsStorage.GRADING_SCALE_PERCENTS;
        mContainer = mIsPercentsGPA ? GPAScalesContainer.getPercentsGPA() : GPAScalesContainer.getLetterGPA();
        // revert is called only on a fresh open; when the view is recreated from saved state the
        // container is left as it is.
        if (savedInstanceState == null)
                mContainer.revert();

        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // The floating button is optional; it stays null unless the activity implements
        // FABProvider, and every later use checks for null.
        FloatingActionButton fab = null;
        FragmentActivity activity = getActivity();
		if (activity instanceof FABProvider) 
            fab = ((FABProvider)activity).provideFAB();

		if (mIsPercentsGPA) {
	        mApplyGPASwitch = view.findViewById(R.id.gpa_enabled);
	        // The switch starts from the stored setting, but toggling it changes only the UI; the
	        // setting is written only in onSave.
	        boolean on = settings.doApplyPercentGPAScale();
	        mApplyGPASwitch.setChecked(on);
	        
	        if (fab != null) 
	        	fab.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
	        
	        final View scalesContainer = view.findViewById(R.id.dlg_recyclerview);
	        final FloatingActionButton fab_final = fab; 
	        mApplyGPASwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
	        	// The running fade is kept so that a second toggle cancels it before starting the
	        	// opposite one. Cancelling also fires onAnimationEnd of the old fade, which clears
	        	// this field before it is reassigned.
	        	ObjectAnimator mAnimation;
	        	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		            if (fab_final != null) 
		            	fab_final.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
					if (mAnimation != null)
						mAnimation.cancel();					
					mAnimation = ObjectAnimator.ofFloat(scalesContainer, "alpha", isChecked ? 1 : 0);
					mAnimation.setDuration(300);
					mAnimation.addListener(new Animator.AnimatorListener() {
	                
						@Override
						public void onAnimationStart(Animator animation) {
							// The list is made visible when a fade-in starts and hidden only when
							// a fade-out ends, so the fade is never cut short by a layout
							// collapse.
							if (isChecked)
			                    scalesContainer.setVisibility(View.VISIBLE);
						}
	                
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
	                
						@Override
						public void onAnimationEnd(Animator animation) {
							if (! isChecked)
								scalesContainer.setVisibility(View.GONE);
							mAnimation = null;
						}
	                
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});					
					mAnimation.start();											
				}
			});

	        AndroidUtils.localizeWidget(mApplyGPASwitch);
	        AndroidUtils.localizeWidget(view, R.id.gpa_descr);

	        // With the switch off, the list starts hidden and fully transparent, matching the
	        // state a fade-out would leave, so the first fade-in starts from alpha 0.
	        if (! mApplyGPASwitch.isChecked()) {
	            scalesContainer.setVisibility(View.GONE);
	            scalesContainer.setAlpha(0);
	        }
   		} else {
   			// Letter scales always apply, so the switch row and its description are hidden.
   			view.findViewById(R.id.gpa_enable).setVisibility(View.GONE);
   			view.findViewById(R.id.gpa_descr).setVisibility(View.GONE);
   		}

		AndroidUtils.localizeWidget(view, R.id.gpa_enabled);
		AndroidUtils.localizeWidget(view, R.id.gpa_descr);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);				
		// This placeholder has no image (resource 0), only a localized title and explanation.
		if (getPlaceholder() == null)
			setPlaceholder(new PlaceholderPresenter(getContext(), 0, Global.getLocalizedString("STNoGPAScale"), Global.getLocalizedString("STGPAScaleNoScaleExplanation")));
	}
	
	@Override
	protected RecyclerViewAdapter createAdapter(LayoutInflater li, Bundle savedInstanceState) {
		return new RecyclerViewAdapter(li, this, this, null);
	}

	@Override
	protected int getRecyclerViewId() {
		return R.id.dlg_recyclerview;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_gpa_scales;
	}

	///////////////////////////////////////////////////////////////////////////
	// RecyclerViewAdapter.DataSource
	///////////////////////////////////////////////////////////////////////////
	@Override
	public int getItemsCount(Object adapterParameter) {
		// Returns 0 until onCreateView has chosen a container.
		return mContainer != null ?  mContainer.getCount() : 0;
	}

	@Override
	public Object getItemAtIndex(Object adapterParameter, int index) {
		// The item is the boxed index itself; holders and editItem cast it back to Integer to look
		// up the container.
		return index;
	}

	@Override
	public int getLayoutForItem(Object param, Object item, int groupPosition, int itemPosition) {
		return mIsPercentsGPA ? R.layout.listitem_gpa_perc_scale : R.layout.listitem_gpa_scale;
	}

	///////////////////////////////////////////////////////////////////////
	// RecyclerViewAdapter.Delegate
	///////////////////////////////////////////////////////////////////////
	@Override
	public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object adapterParameter, View view, int viewType) {
		return new GPAScaleHolder(view);
	}

	@Override
	public boolean tryMoveItem(int from, int to) {
		// Reordering is refused for every pair of positions.
		return false;
	}

	@Override
	public void onRecyclerViewItemClicked(final Object adapterParameter, final Object item, final int groupPosition, final int itemPosition) {
		editItem(itemPosition);
	}
	
	class GPAScaleHolder extends RecyclerViewAdapter.BaseViewHolder {
	
		TextView       repName;
	    TextView       repVal;
	
		public GPAScaleHolder(View itemView) {
			super(itemView);
			repName = itemView.findViewById(R.id.gpa_name);
			repVal  = itemView.findViewById(R.id.gpa_val);
			
	        View deleteView = itemView.findViewById(R.id.gpa_delete);
	        if (deleteView != null) {
		        deleteView.setOnClickListener(new View.OnClickListener() {		
		            @Override
		            public void onClick(View v) {
		                // getAdapterPosition returns a negative value while the row is being laid
		                // out or removed; such clicks are ignored.
		                int pos = getAdapterPosition();
		                if (pos >= 0) {
		                	mContainer.deleteScaleAt(pos);
		                	// Caches are cleared before notifying, so the adapter does not reuse
		                	// old rows after the indices shift. The placeholder is then rechecked
		                	// in case the last entry was removed.
		                	mAdapter.clearCaches();
		                	mAdapter.notifyItemRemoved(pos);
		                	adjustPlaceholder();
		                }
		            }
	        	});
	        }			
		}
	
		@Override
		public void adjust(Object param) {
			super.adjust(param);
	        if (mIsPercentsGPA) {
	            // values holds the scale value, then the lower and upper percent. The name column
	            // shows the value, and the second column shows "lower - upper".
	            float[] values = mContainer.getPercentValues((Integer)param);
	            repName.setText(FormatUtils.formatFloat(values[0]));
	            SettingsStorage settings = App.getSettings();
	            repVal.setText(settings.formatGradeFloatPercents(values[1]) + " - " + settings.formatGradeFloatPercents(values[2]));
	        } else {
	            repName.setText(mContainer.getLetterName((Integer)param));
	            repVal.setText(FormatUtils.formatFloat(mContainer.getLetterValue((Integer)param)));
	        }
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	// Methods exposed to owning activity
	///////////////////////////////////////////////////////////////////////
    public void onPercentGPAScaleChanged(int index, float value, float minPercent, float maxPercent) {
    	// Any change may move rows, so the whole list is reloaded instead of one item.
    	mContainer.setItemAtIndex(value, minPercent, maxPercent, index);
    	mAdapter.clearCaches();
    	mAdapter.notifyDataSetChanged();
    }

    public void onGPAScaleChanged(int index, String name, float value) {
    	mContainer.setItemAtIndex(name, value, index);
        mAdapter.clearCaches();
    	mAdapter.notifyDataSetChanged();
    }

    public void onSave() {
        // The switch exists only in percent form, so only that form stores its state; the
        // container is saved in both forms.
        if (mIsPercentsGPA) 
            App.getSettings().setApplyPercentGPAScale(mApplyGPASwitch.isChecked());
    	if (mContainer != null)
    		mContainer.save();
    }

    public void onCancel() {
        if (mContainer != null)
        	mContainer.revert();
    }
    
    public void onAdd() {
    	// An index of -1 asks the editor for a new entry rather than an existing one.
    	editItem(-1);
    }

    void editItem(int index) {
    	GPAScaleEditor editor = new GPAScaleEditor();
    	if (mIsPercentsGPA) {
        	editor.setTitle(Global.getLocalizedString("Value"));
        	// For a new entry (-1) the percent form still asks the container for values at that
        	// index. The letter form instead substitutes an empty name and 0.
        	float[] values = mContainer.getPercentValues(index);
        	editor.setUIParams(index, values[0], values[1], values[2]);
        } else {        	
        	editor.setTitle(Global.getLocalizedString("Value"));
        	editor.setUIParams(index, index >= 0 ? mContainer.getLetterName(index) : "", index >= 0 ? mContainer.getLetterValue(index) : 0);
        }
    	// The editor is shown through the activity's support fragment manager under the tag
    	// "gpa_scale_editor".
    	editor.show(getActivity().getSupportFragmentManager(), "gpa_scale_editor");    	
    }
}
