/*
 * Wraps native objects, identified by a long pointer, in Java proxies that retain the native
 * object while they live. A static cache of weak references keyed by pointer lets proxyForPointer
 * return the existing live proxy, or build one reflectively through the subclass's (long)
 * constructor, which registers itself in the cache. Finalizing a proxy drops its stale cache entry
 * and releases the native object on the main thread. Proxies can also be rebuilt from
 * "ClassName:rep" strings or from notification parameters.
 */
package com.pelvelio.istudiezpro.bridge;

import android.os.Looper;
import android.util.LongSparseArray;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.SingleEventProxyObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ObjectProxy {
	private long _ptr;
	/**
	 * Weak references do not keep proxies alive, so a cleared entry marks an unreachable or
	 * finalized proxy. All access is synchronized on this array.
	 */
	private static LongSparseArray<WeakReference> sCache = new LongSparseArray<>();
	
	public static ObjectProxy proxyForPointer(long ptr) {
		return proxyForPointer(ptr, null);
	}

	/**
	 * Returns null for a zero pointer. A non-null hint picks the proxy class; otherwise Bridge
	 * reports the class for the native object. Any failure to find or invoke a (long) constructor
	 * is swallowed and yields null.
	 */
	public static ObjectProxy proxyForPointer(long ptr, Class classHint) {
		if (ptr == 0) return null;

		synchronized (sCache) {
			ObjectProxy proxy = null;
			WeakReference ref = sCache.get(ptr);
			if (ref != null) {
				proxy = (ObjectProxy) ref.get();
			}

			if (proxy == null) {
				try {
					Class objClass = classHint != null ? classHint : Bridge.getObjectClassForNativeYObject(ptr);
					Constructor cstor = objClass.getDeclaredConstructor(long.class);
					if (cstor != null) {
						proxy = (ObjectProxy) cstor.newInstance(ptr);
					}
				} catch (Exception e) {
				}
			}

			return proxy;
		}
	}
	public static Object proxyForPointer(long ptr, int classIndex) {
		return proxyForPointer(ptr, Bridge.getObjectClassForClassIndex(classIndex));
	}
	
	/**
	 * Null input gives null. Every element must be non-null, and an already finalized proxy
	 * contributes 0.
	 */
	public static long[] longArrayFromProxies(ObjectProxy[] proxies) {
		if (proxies == null) return null;
		long[] longArray = new long[proxies.length];
		for (int i = 0; i < proxies.length; i++) {
			longArray[i] = proxies[i].ptr();
		}
		return longArray;
	}
	
	/**
	 * Retains the native object before registering. A second proxy for a pointer whose cached
	 * proxy is still reachable is rejected with IllegalArgumentException, so at most one live
	 * proxy exists per pointer. A cleared entry is overwritten by the new one.
	 */
	protected ObjectProxy(long ptr) {
		_ptr = ptr;
		if (_ptr != 0) { 
			Global.retainYObject(_ptr);
			synchronized (sCache) {
				WeakReference ref = sCache.get(ptr);
				if (ref != null && ref.get() != null) {
					throw new IllegalArgumentException();
				}
				sCache.append(_ptr, new WeakReference(this));
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (_ptr != 0) {
			synchronized (sCache) {
				WeakReference ref = sCache.get(_ptr);
				// Removes the entry only when its reference is cleared. Otherwise the entry
				// already belongs to a newer proxy for the same pointer and must stay.
				if (ref != null && ref.get() == null) {
					sCache.remove(_ptr);
				}
			}

			// Finalizers usually run off the main thread, so the release is posted there. The
			// pointer is copied into a final local because _ptr is zeroed below before the
			// runnable runs.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				Global.releaseYObject(_ptr);
			} else {
				final long ptr = _ptr;
				App.callInMainThread(new Runnable() {
					@Override
					public void run() {
						Global.releaseYObject(ptr);
					}
				});
			}
		}
		
		// After this, ptr() returns 0.
		_ptr = 0;
	    super.finalize();
	}
	
	public long ptr() {
		return _ptr;
	}

	// This method is to be overriden by specific subclasses of Object Proxy
	public String serialRepresentation() {
		return null;
	}

	/**
	 * Parses "ClassName:rep", split at the first colon, so "com.a.Foo:12:3" gives class com.a.Foo
	 * and rep "12:3". Returns null for null input, a missing colon or an unknown class.
	 */
	public static ObjectProxy fromSerialRepresentation(String str, HashMap<Class, ObjectProxy> indirectTable) {
		if (str == null) return null;

		int delimIndex = str.indexOf(':');
		if (delimIndex < 0) return null;

		String className = str.substring(0, delimIndex);
		Class objClass = null;
		try {
			objClass = Class.forName(className);
		} catch (Exception e) {
			return null;
		}
		
		String serialRep = str.substring(delimIndex + 1);

		// For "NEW", no native object is resolved; the caller's table supplies the proxy mapped to
		// the class, or null without a table.
		if (serialRep.equals("NEW")) {
			return indirectTable != null ? indirectTable.get(objClass) : null;
		} else {
			NativePool pool = new NativePool();
			long ptr = 0;
			// Only subclasses of DBObjectProxy or SingleEventProxyObject resolve; any other class
			// leaves ptr at 0 and returns null. The pool is closed on both return paths after the
			// lookup and proxy creation.
			if (DBObjectProxy.class.isAssignableFrom(objClass)) {
				ptr = Global.objectForSerialRepresentation(serialRep);
			} else if (SingleEventProxyObject.class.isAssignableFrom(objClass)) {
				ptr = Global.eventForSerialRepresentation(serialRep);
			}
			if (ptr == 0) {
				pool.close();
				return null;
			}
			
			ObjectProxy proxy = proxyForPointer(ptr, objClass);
			pool.close();
			return proxy; 
		}
	}

	/**
	 * Resolves the native object for a notification action and item id inside a native pool. A
	 * zero pointer gives null.
	 */
	public static ObjectProxy fromNtfParams(int action, String itemId) {
		NativePool pool = new NativePool();
		
		ObjectProxy proxy = proxyForPointer(Global.objectForNtfParameters(action, itemId), null);
		
		pool.close();
		
		return proxy;
		
	}
	
	/**
	 * Minimal subclass supplying the (long) constructor that proxyForPointer needs.
	 */
	public static class TestProxy extends ObjectProxy {
		public TestProxy(long ptr) {
			super(ptr);
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}
}
