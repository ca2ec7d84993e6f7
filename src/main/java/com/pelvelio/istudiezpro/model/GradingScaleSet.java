/*
 * Holds an editable grading scale: named items, each covering a min–max value range, kept in an
 * ordered list and in a map keyed by item id. Every method that adds or removes items updates both
 * collections together. The set is saved to and rebuilt from an Android Bundle as parallel arrays.
 * It also serves a recycler view as its data source: addRepresentation and clear set a dirty flag,
 * and the next count request re-sorts the list by descending maximum value.
 */
package com.pelvelio.istudiezpro.model;

import android.os.Bundle;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.fragments.RecyclerViewAdapter;
import com.pelvelio.istudiezpro.utils.FloatRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public class GradingScaleSet implements RecyclerViewAdapter.DataSource {
	public static class GradingScaleItem implements Cloneable, Comparable<GradingScaleItem> {
		public String itemId;
		public String name;
		public float minValue;
		public float maxValue;

		public GradingScaleItem(String itemId, String name, float minValue, float maxValue) {
			this.itemId = itemId;
			this.name = name;
			this.minValue = minValue;
			this.maxValue = maxValue;
		}
		
		@Override
		public GradingScaleItem clone() {
			return new GradingScaleItem(this.itemId, this.name, this.minValue, this.maxValue);
		}
		
		@Override
		public int compareTo(GradingScaleItem another) {
			// Items sort by maxValue, largest first, and maxima within 0.0005 of each other
			// compare equal. Example: this.max 0.8 and another.max 0.9 give delta 0.1, so this
			// returns 1 and this item sorts after the other.
			float delta = another.maxValue - maxValue;
			if (-0.0005f < delta && delta < 0.0005f) {
				return 0;
			}
			return (delta > 0) ? (1) : (-1);
		}
		
		public float getMinValue() {
			return minValue;
		}
		
		public float getMaxValue() {
			return maxValue;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Holds the same item objects that mItemsMap indexes by itemId. A duplicate itemId replaces
	 * the map entry but leaves both items in the list.
	 */
	ArrayList<GradingScaleItem> mItems = new ArrayList<GradingScaleItem>();
	HashMap<String, GradingScaleItem> mItemsMap = new HashMap<String, GradingScaleItem>();
	String mTemplateId;
	String mTemplateName;
	/**
	 * Set when items are appended unsorted or cleared; getItemsCount sorts once and resets it.
	 */
	boolean mDirty;
	
	public static final String CUSTOM_TEMPLATE = "custom";

	
	/**
	 * A null template id falls back to CUSTOM_TEMPLATE, and the set starts empty.
	 */
	public GradingScaleSet(String templateId, String templateName) {
		if (templateId == null) {
			templateId = CUSTOM_TEMPLATE;
		}
		mTemplateId = templateId;
		mTemplateName = templateName;
	}
	
	/**
	 * Items keep the given order without sorting, and a null array yields an empty custom set.
	 */
	public GradingScaleSet(GradingScaleItem[] items) {
		if (items != null) {
			for (GradingScaleItem item : items) {
				mItems.add(item);
				mItemsMap.put(item.itemId, item);
			}
		}
		mTemplateId = CUSTOM_TEMPLATE;
		mTemplateName = Global.getLocalizedString("Custom");
	}
	
	public static final String STATE_DIRTY = "dirty";
	public static final String STATE_UIDS = "uids";
	public static final String STATE_NAMES = "names";
	public static final String STATE_MIN_VALS = "min_vals";
	public static final String STATE_MAX_VALS = "max_vals";
	public static final String STATE_TPL_ID = "tpl_id";
	public static final String STATE_TPL_NAME = "tpl_name";
	
	static public GradingScaleSet load(Bundle state) {
		// Returns null when no uids array is present. Otherwise the template id and name are read
		// first, and the items are read afterwards through loadState.
		if (!state.containsKey(STATE_UIDS)) {
			return null;
		}
		String tplId = state.getString(STATE_TPL_ID);
		String tplName = state.getString(STATE_TPL_NAME);
		
		GradingScaleSet gss = new GradingScaleSet(tplId, tplName);
		gss.loadState(state);
		return gss;
	}

	public void save(Bundle state) {
		if (mTemplateId != null) {
			state.putString(STATE_TPL_ID, mTemplateId);
		}
		if (mTemplateName != null) {
			state.putString(STATE_TPL_NAME, mTemplateName);
		}
		state.putBoolean(STATE_DIRTY, mDirty);

		// Each item's fields go to the same index in four parallel arrays, so loadState can
		// rebuild every item from one index.
		String[] uids = new String[mItems.size()];
		String[] names = new String[mItems.size()];
		float[] minVals = new float[mItems.size()];
		float[] maxVals = new float[mItems.size()];

		int i = 0;
		for (GradingScaleItem item : mItems) {
			uids[i] = item.itemId;
			names[i] = item.name;
			minVals[i] = item.minValue;
			maxVals[i] = item.maxValue;
			
			++i;
		}
		
		state.putStringArray(STATE_UIDS, uids);
		state.putStringArray(STATE_NAMES, names);
		state.putFloatArray(STATE_MIN_VALS, minVals);
		state.putFloatArray(STATE_MAX_VALS, maxVals);
	}
	
	protected void loadState(Bundle state) {
		if (state == null) {
			return;
		}
		
		mDirty = state.getBoolean(STATE_DIRTY);
		// Existing items are dropped before reading, so a bundle missing any array leaves the set
		// empty rather than partly filled.
		mItems.clear();
		mItemsMap.clear();

		String[] uids = state.getStringArray(STATE_UIDS);
		String[] names = state.getStringArray(STATE_NAMES);
		float[] minVals = state.getFloatArray(STATE_MIN_VALS);
		float[] maxVals = state.getFloatArray(STATE_MAX_VALS);
		
		if (uids == null || names == null || minVals == null || maxVals == null) {
			return;
		}

		int i=0;
		// The names array drives the loop, and the other arrays are read at the same index, so
		// they must be at least as long.
		for (String name : names) {
			GradingScaleItem item = new GradingScaleItem(uids[i], name, minVals[i], maxVals[i]);
			
			mItems.add(item);
			mItemsMap.put(item.itemId, item);
			
			++i;
		}
	}

	public String getTemplateId() {
		return mTemplateId;
	}
	
	public String getName() {
		return mTemplateName;
	}
	
	public GradingScaleItem[] getItems() {
		if (mItems == null) {
			return null;
		}
		
		GradingScaleItem[] items = new GradingScaleItem[mItems.size()];
		return mItems.toArray(items);
	}

	public void addRepresentation(String name, float minValue, float maxValue) {
		// add at the end
		GradingScaleItem item = new GradingScaleItem(UUID.randomUUID().toString(), name, minValue, maxValue);
		mItems.add(item);
		mItemsMap.put(item.itemId, item);
		
		mDirty = true;
	}

	/**
	 * The index must be valid for mItems. Deleting does not set the dirty flag, because removal
	 * keeps the remaining order.
	 */
	public void deleteItemAtIndex(int index) {
		GradingScaleItem item = mItems.get(index);
		mItemsMap.remove(item.itemId);
		mItems.remove(index);
	}
	
	public void clear() {
		mItems.clear();
		mItemsMap.clear();
		
		mDirty = true;
	}
	
	public int insertItem(GradingScaleItem item) {
		// The binary search assumes mItems is already sorted by compareTo. Example: with maxima
		// [0.9, 0.7, 0.5], inserting 0.6 has insertion point 2, so the search returns -3, which is
		// turned back into 2.
		int index = Collections.binarySearch(mItems, item);
		if (index < 0) {
			// binarySearch returns -(insertion point) - 1
			index = -index - 1;
		}
		// An index equal to the size means the item goes at the end.
		if (index >= mItems.size()) {
			index = mItems.size();
			mItems.add(item);
		}
		else {
			mItems.add(index, item);
		}
		mItemsMap.put(item.itemId, item);
		
		return index;
	}

	public GradingScaleItem findItemById(String id) {
		return mItemsMap.get(id);
	}
	
	public int getIndexOfItem(GradingScaleItem item) {
		// This only works on a sorted list. It matches any item whose maximum lies within 0.0005,
		// not necessarily the same object, and it returns a negative value when none matches.
		return Collections.binarySearch(mItems, item);
	}
	
	public void sort() {
		Collections.sort(mItems);
	}

	/**
	 * Replaces the contents with clones, so later edits leave the other set's items untouched. Ids
	 * are kept, the template id and name stay unchanged, and the dirty flag stays true from
	 * clear().
	 */
	public void loadScalesFrom(GradingScaleSet anotherSet) {
		clear();

		if (anotherSet != null && anotherSet.mItems != null) {
			// Note that we're copying
			for (GradingScaleItem origItem : anotherSet.mItems) {
				GradingScaleItem newItem = origItem.clone();
				
				mItems.add(newItem);
				mItemsMap.put(newItem.itemId, newItem);
			}
		}
	}
	
	/**
	 * Walks from the last item to the first, which on a sorted list means from the lowest maxima
	 * upward. It measures each uncovered span between an item's min and the previous max, starting
	 * at 0 and ending at 1. Example: items 0.8–1.0 and 0.3–0.5 give gaps 0.3, 0.3 and 0, so the
	 * result is 0–0.3 because ties keep the earlier gap. An empty list gives 0–1.
	 */
	public FloatRange getLargestGap() {
		FloatRange range = new FloatRange(0, 0);
		float prevMax = 0;
		float largestGap = 0;
		
		for (int i = mItems.size() - 1; i >= 0; --i) {
			GradingScaleItem item = mItems.get(i);
			
			float gap = item.minValue - prevMax;
			if (gap > largestGap) {
				largestGap = gap;
				range.start = prevMax;
				range.end = item.minValue;
			}
			
			prevMax = item.maxValue;
		}
		
		float gap = 1 - prevMax;
		if (gap > largestGap) {
			range.start = prevMax;
			range.end = 1;
		}
		
		return range;
	}

	@Override
	public int getItemsCount(Object arg) {
		// Sorting is deferred to here, so items appended since the last count appear in order.
		if (mDirty) {
			mDirty = false;
			sort();
		}
		
		return (mItems != null) ? (mItems.size()) : (0);
	}

	@Override
	public Object getItemAtIndex(Object arg, int index) {
		return mItems.get(index);
	}

	@Override
	public boolean tryMoveItem(int fromIndex, int toIndex) {
		return false;
	}
}
