/*
 * Multi-choice enum property whose value is a HashSet of selected items, toggled one item at a
 * time. Adding to or removing from an existing set changes it in place and signals listeners
 * directly, because setValue would see the same set object and skip notifying. State is kept in a
 * Bundle as a list of serial strings of the ObjectProxy members.
 */
package com.pelvelio.istudiezpro.binding;

import android.os.Bundle;

import com.pelvelio.istudiezpro.bridge.ObjectProxy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class MultiEnumObservableProperty extends BaseEnumProperty {

	public MultiEnumObservableProperty(EnumItemsDataSource dataSource, int nameIndex){
		super(dataSource, nameIndex);
	}

	@Override
	public boolean isItemChecked(Object o, int pos){
		Object value = getValue();
		return value instanceof HashSet<?> ? ((HashSet<?>)value).contains(o) : false;
	}
	
	public void updateObjectAtIndex(int position, boolean on, Object notifyData){
		updateObject(getEnumAt(position), on, notifyData);
	}
	
	@SuppressWarnings("unchecked")
	public void updateObject(Object obj, boolean on, Object notifyData){
		Object cont = getValue();
		HashSet<Object> v = cont instanceof HashSet<?>?(HashSet<Object>) cont : null;
		// With no set yet, turning an item off does nothing and turning it on creates the set
		// through setValue, which notifies.
		if (v == null){
			if (on){
				v = new HashSet<Object>();
				v.add(obj);
				setValue(v,notifyData);
			}
		} else {
			// Acts only when membership differs from the requested state: an item already in the
			// set with on true gives true ^ true, so nothing changes and no signal is sent.
			if (v.contains(obj) ^ on){
				if (on) v.add(obj);
				else v.remove(obj);
				signalChanged(notifyData);
			}
		}
	}
	
	@Override
	public void saveState(Bundle bundle, String key) {
		Object v = getValue();
		HashSet<?> pSet = v instanceof HashSet<?> ? ((HashSet<?>) v) : null;
		ArrayList<String> dataList = new ArrayList<String>();
		if (pSet != null) {
			Iterator<?> objects = pSet.iterator();
			while (objects.hasNext()) {
				Object proxy = objects.next();
				// Members that are not ObjectProxy are left out of the saved list.
				if (proxy instanceof ObjectProxy) {
					dataList.add(((ObjectProxy)proxy).serialRepresentation());
				}
			}
		}
		bundle.putStringArrayList(key, dataList);
	}


	@Override
	public void loadState(Bundle bundle, String key) {

		ArrayList<String> dataList = bundle != null && key != null ? bundle.getStringArrayList(key) : null;
		if (dataList != null) {
			HashSet<Object> objToSet = new HashSet<Object>();
			Iterator<String> iter = dataList.iterator();
			while (iter.hasNext()) {
				String repr = iter.next();
				objToSet.add( ObjectProxy.fromSerialRepresentation(repr, null));
			}
			// Assigned without notifying listeners; a missing key leaves the current value
			// unchanged.
			mValue = objToSet;
		}
	}


	@Override
	public void setValue(Object value) {
		super.setValue(value);
	}

	

}
