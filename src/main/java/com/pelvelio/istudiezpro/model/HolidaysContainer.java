package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;

/**
 * Wraps the single container held by Bridge, so every instance sees the same data.
 */
public class HolidaysContainer extends ObjectsContainer {
	public HolidaysContainer() {
		super(Bridge.sharedHolidaysContainer());
	}

	@Override
	public void invalidate() {
		// do nothing - the container is shared through the Bridge
	}
	
}
