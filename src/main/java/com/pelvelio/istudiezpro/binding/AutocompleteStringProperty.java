/*
 * Turns a data source's enum strings for one property index into drop-down suggestions.
 * loadStrings copies them into an array snapshot, the filter matches that snapshot against the
 * typed prefix on the filter's worker thread, and publishResults swaps the matches into mShown,
 * which the adapter methods read. While clients are attached, the property observes the source if
 * it is an ObservableDataObject, so a source change reloads the snapshot and notifies the
 * adapter's own observers. getFilter loads the snapshot on first use if nothing has loaded it yet.
 */
package com.pelvelio.istudiezpro.binding;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelvelio.istudiezpro.utils.DataChangedObserver;
import com.pelvelio.istudiezpro.utils.ObservableDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String property that also serves as the suggestions adapter of an AutoCompleteTextView. The
 * suggestions are the enum strings of a data source for the same name index, filtered by the
 * typed prefix.
 */
public class AutocompleteStringProperty extends StringObservableProperty implements ListAdapter, Filterable, DataChangedObserver {

	/**
	 * May be null; loadStrings then yields an empty snapshot, so no suggestion ever shows.
	 */
	EnumItemsDataSource mSuggestions;
	// All suggestions, read on the main thread; the filter thread only reads this snapshot.
	String[] mAllStrings;
	/**
	 * Replaced whole by publishResults, never edited in place; it starts empty, so getCount is 0
	 * before the first filtering.
	 */
	List<String> mShown = new ArrayList<String>();
	/**
	 * Holds the list views' observers, separate from this object's registration with the data
	 * source.
	 */
	DataSetObservable mObservers = new DataSetObservable();
	Filter mFilter;

	public AutocompleteStringProperty(EnumItemsDataSource suggestions, int nameIndex) {
		super(null, nameIndex);
		mSuggestions = suggestions;
	}

	void loadStrings() {
		int count = mSuggestions != null ? mSuggestions.getEnumsCountForProperty(mNameIndex) : 0;
		// Filled in a local array and assigned only when complete, so a filter reading mAllStrings
		// meanwhile sees the old array or the new one, never a half-filled one.
		String[] strings = new String[count];
		for (int i = 0; i < count; i++)
			strings[i] = mSuggestions.getStringForItemOrValue(mSuggestions.getEnumAtIndexForProperty(i, mNameIndex));
		mAllStrings = strings;
	}

	@Override
	protected void onAttachedToClients() {
		if (mSuggestions instanceof ObservableDataObject)
			((ObservableDataObject) mSuggestions).registerDataSetObserver(this);
	}

	@Override
	protected void onDettachedFromClients() {
		if (mSuggestions instanceof ObservableDataObject)
			((ObservableDataObject) mSuggestions).unregisterDataSetObserver(this);
	}

	@Override
	public void onDataChanged(Object sender) {
		// Reloading before notifying makes observers that re-query see the new strings.
		loadStrings();
		mObservers.notifyChanged();
	}

	@Override
	public Filter getFilter() {
		if (mAllStrings == null)
			loadStrings();
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					String[] all = mAllStrings;
					List<String> found = new ArrayList<String>();
					// A null prefix becomes "", which every string starts with, so all non-null
					// suggestions match. For prefix "Ma", "Math" and "MARKETING" match but "Sigma"
					// does not.
					String p = prefix != null ? prefix.toString().toLowerCase(Locale.getDefault()) : "";
					if (all != null) {
						for (String s : all) {
							if (s != null && s.toLowerCase(Locale.getDefault()).startsWith(p))
								found.add(s);
						}
					}
					FilterResults res = new FilterResults();
					res.values = found;
					res.count = found.size();
					return res;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence prefix, FilterResults results) {
					mShown = results.values != null ? (List<String>) results.values : new ArrayList<String>();
					// No matches signals invalidated rather than changed, so observers treat the
					// list as having no data.
					if (mShown.isEmpty())
						mObservers.notifyInvalidated();
					else
						mObservers.notifyChanged();
				}
			};
		}
		return mFilter;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservers.unregisterObserver(observer);
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	@Override
	public Object getItem(int position) {
		return mShown.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions and shift when the matches change, hence hasStableIds is false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row can be reused without checking its type, since getViewTypeCount reports a
		// single type.
		TextView tv = (TextView) convertView;
		if (tv == null)
			tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		tv.setText(mShown.get(position));
		return tv;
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
		return mShown.isEmpty();
	}
}
