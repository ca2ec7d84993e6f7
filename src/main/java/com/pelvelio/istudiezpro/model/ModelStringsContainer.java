/*
 * An enum data source of strings fetched once through Global for a property id. It signals a data
 * change whenever the current database reports entity changes matching its mask. It registers with
 * the database only while observers listen, and only when the mask is nonzero.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.binding.EnumItemsDataSource;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

public class ModelStringsContainer extends ObservableDataObjectBase
	implements EnumItemsDataSource, Database.EntitiesChangedListener {

	long mEntitiesMask;
	String[] mStrings;
	
	void loadIfNeeded(int propId) {
		// Loads only on the first call, so later calls with a different propId reuse the first
		// list.
		if (mStrings == null) {
			mStrings = Global.stringsForModelStringsContainer(propId);
		}
	}
	
	public ModelStringsContainer(long entitiesMask) {
		mEntitiesMask = entitiesMask;
	}
	
	@Override
	public int getEnumsCountForProperty(int prop) {
		loadIfNeeded(prop);
		return (mStrings != null) ? (mStrings.length) : (0);
	}

	@Override
	public Object getEnumAtIndexForProperty(int index, int propIndex) {
		// This does not load anything, so it returns null until getEnumsCountForProperty has been
		// called.
		return (mStrings != null) ? (mStrings[index]) : (null);
	}

	@Override
	public String getStringForItemOrValue(Object obj) {
		return (obj != null) ? (obj.toString()) : (null);
	}
	
	@Override
	public void onDBEntitiesChanged(Database db) {
		// notify the view that data might have changed
		signalDataChanged();
	}

	@Override
	protected void onListeningStarted() {
		// A zero mask skips registration, and onListeningStopped checks the same mask, so each
		// removal pairs with an addition.
		if (mEntitiesMask != 0) {
			Database db = Database.getCurrent();
			db.addEntitiesChangedListener(this, mEntitiesMask);
		}
	}
	
	@Override
	protected void onListeningStopped() {
		if (mEntitiesMask != 0) {
			Database db = Database.getCurrent();
			db.removeEntitiesChangedListener(this);
		}
	}
	
	@Override
	public boolean isOrderInverted() {
		return false;
	}

}
