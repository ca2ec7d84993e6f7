package com.pelvelio.istudiezpro.bridge;

/**
 * Implemented by whoever must react once an object is finalized.
 */
public interface ObjectFinalizedCallback {
	/** called after object has been finalized */
	void onObjectWasFinalized();
}
