/*
 * A courses container backed by a bridge-created native container. Database proxies are labelled
 * by their UI name, null by the localized "No course", and anything else by null.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;
import com.pelvelio.istudiezpro.bridge.Global;

public class GrouppedCoursesContainer extends ObjectsContainer {

	public GrouppedCoursesContainer() {
		super(Bridge.createGrouppedCoursesContainer());
	}

	@Override
	public String getStringForItemOrValue(Object obj) {
		if (obj instanceof DBObjectProxy) {
			return ((DBObjectProxy) obj).getNameForUI();
		} else if (obj == null){
			return Global.getLocalizedString("No course");
		}

		
		return null;
	}
}
