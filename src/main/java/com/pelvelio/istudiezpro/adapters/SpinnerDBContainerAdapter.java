/*
 * Feeds a Spinner from an ObjectsContainer. Dropdown rows show the container's items, while the
 * collapsed spinner shows the data source's current value, and the data source turns both into
 * text. The adapter registers itself with the container on construction and relays each container
 * change to its own DataSetObservers. preFinalize removes that registration.
 */
package com.pelvelio.istudiezpro.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.model.ObjectsContainer;
import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.utils.ViewUtils;

import java.util.HashSet;

public class SpinnerDBContainerAdapter implements SpinnerAdapter, DataChangedObserver {
	public interface SpinnerDBContainerDataSource {
		public Object getSpinnerDBContainerCurrentValue();
		public String getStringForItemOrValue(Object obj);
	}
	
	ObjectsContainer mContainer;
	LayoutInflater mInflater;
	int mLayoutId;
	int mDropdownLayoutId;
	SpinnerDBContainerDataSource mDS;
	private HashSet<DataSetObserver> mObservers;

	/**
	 * Uses the spinner_details and spinner_list_radio layouts; the other constructor takes the
	 * layout ids instead.
	 */
	public SpinnerDBContainerAdapter(LayoutInflater inflater, ObjectsContainer container, SpinnerDBContainerDataSource DS) {
		mInflater = inflater;
		mContainer = container;
		mLayoutId = R.layout.spinner_details;
		mDropdownLayoutId = R.layout.spinner_list_radio;
		mDS = DS;
		mContainer.registerDataSetObserver(this);
	}
	
	public SpinnerDBContainerAdapter(LayoutInflater inflater, ObjectsContainer container, int layoutId,
			int dropdownLayoutId, SpinnerDBContainerDataSource DS) {
		mInflater = inflater;
		mContainer = container;
		mLayoutId = layoutId;
		mDropdownLayoutId = dropdownLayoutId;
		mDS = DS;
		mContainer.registerDataSetObserver(this);
	}
	
	public void preFinalize() {
		mContainer.unregisterDataSetObserver(this);
	}
	
	/**
	 * Mirrors GenericBaseAdapter's lazy observer set: the set is created on first registration and
	 * set back to null when the last observer leaves.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (mObservers == null) {
			mObservers = new HashSet<DataSetObserver>();
		}
		mObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (mObservers != null) {
			mObservers.remove(observer);
			if (mObservers.isEmpty()) {
				mObservers = null;
			}
		}
	}

	@Override
	public int getCount() {
		// Passes this adapter as the context argument to the container.
		return mContainer != null ? mContainer.getItemsCount(this) : 0 ;
	}

	@Override
	public Object getItem(int position) {
		return mContainer.getItemAtIndex(this, position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, false);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		// Asks the container's getCount rather than getItemsCount, which getCount above uses.
		return mContainer.getCount() == 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, true);
	}

	protected View getView(int position, View convertView, ViewGroup parent, boolean dropdown) {
		if (convertView == null) {
			// The layout is chosen only when inflating, so a recycled view keeps whichever layout
			// it was created with.
			convertView = mInflater.inflate(dropdown ? mDropdownLayoutId : mLayoutId, parent, false);
		}
		
		// The collapsed view ignores position and shows the current value, so every collapsed call
		// renders the same text.
		Object obj = dropdown ? getItem(position) : mDS.getSpinnerDBContainerCurrentValue();
		
		// If no TextView is found in the row, the view is returned without setting text.
		TextView textView = (TextView)ViewUtils.findChildOfClass(convertView, TextView.class, 2);
		if (textView != null) {
			textView.setText(mDS.getStringForItemOrValue(obj));
		}
		
		return convertView;
	}

	@Override
	public void onDataChanged(Object obj) {
		notifySpinnerItemsChanged();
	}
	
	void notifySpinnerItemsChanged() {
		if (mObservers != null) {
			for (DataSetObserver observer : mObservers) {
				observer.onChanged();
			}
		}
	}
}
