/*
 * Wraps a list container handle together with the element class that getObjectAtIndex uses to type
 * the proxies it returns. Counts and group counts are read through Global, which gives 0 when the
 * handle isn't a list container.
 */
package com.pelvelio.istudiezpro.bridge;

public class ContainerProxy extends ObjectProxy {
	private Class mCl;
	
	public ContainerProxy(long pointer, Class cl) {
		super(pointer);
		mCl = cl;
	}
	
	public int getCount()
	{
		return Global.containerGetCount(ptr());
	}
	
	public ObjectProxy getObjectAtIndex(int idx) {
		NativePool p = new NativePool();
		// The item proxy is built while the pool is still open.
		ObjectProxy ret = ObjectProxy.proxyForPointer(Global.containerGetObjectAtIndex(ptr(), idx), mCl);
		p.close();
		return ret;
	}
	
	public int getGroupsCount() {
		return Global.containerGetGroupsCount(ptr());
	}
	public int getGroupObjectsCount(int group) {
		return Global.containerGetGroupObjectsCount(ptr(), group);
	}
}
