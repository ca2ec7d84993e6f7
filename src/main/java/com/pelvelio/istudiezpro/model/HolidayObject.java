/*
 * A proxy for a holiday record that reads its display name and description by property id. A
 * static factory asks Global.createNewObject for a new native object with the caller's entity mask
 * and wraps it as a HolidayObject.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.bridge.NativePool;
import com.pelvelio.istudiezpro.bridge.ObjectProxy;

public class HolidayObject extends DBObjectProxy {
	public static final int PROP_NAME = 10500;
	public static final int PROP_START = 10501;
	public static final int PROP_END = 10502;
	public static final int PROP_SHIFT = 10503;
	public static final int PROP_DISPLAY_NAME = 10510;
	public static final int PROP_DESCR = 10511;
	
	public static HolidayObject createHoliday(int entityMask) {
		// The NativePool is open only around creating and wrapping the object, and it is closed
		// before the proxy is returned.
		NativePool locPool = new NativePool();
		HolidayObject holiday = (HolidayObject)ObjectProxy.proxyForPointer(
			Global.createNewObject(8, entityMask, 0L), HolidayObject.class);
		locPool.close();
		
		return holiday;

	}
	public HolidayObject(long ptr) {
		super(ptr);
	}

	public String getDisplayName() {
		return (String) getValueNamed(PROP_DISPLAY_NAME);
	}
	
	public String getDescription() {
		return (String) getValueNamed(PROP_DESCR);
	}
}
