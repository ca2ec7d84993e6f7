/*
 * Opens a core autorelease pool when built; close() ends that same pool, also through
 * try-with-resources.
 */
package com.pelvelio.istudiezpro.bridge;

import java.io.Closeable;

public class NativePool implements Closeable {
	private long _pool;
	
	public NativePool()
	{
		_pool = Global.startAutoreleasePool();
	}
	
	@Override
	public void close() {
		Global.closeAutoreleasePool(_pool);
	}

}
