/*
 * Immutable outcome of a sync request: HTTP status, body code, HTTP success and alert flags, and a
 * title and description.
 */
package com.pelvelio.istudiezpro.bridge;

public class SyncResult {

	public final int httpCode, bodyCode;
	public final boolean isHTTPOk, hasAlerts;
	public final String title, descr;
	
	public SyncResult(int http, int bodyCode, boolean httpOk, boolean hasAlerts, String title, String descr) {
		this.httpCode = http;
		this.bodyCode = bodyCode;
		this.isHTTPOk = httpOk;
		this.hasAlerts = hasAlerts;
		
		this.title = title;
		this.descr = descr;
	}
}
