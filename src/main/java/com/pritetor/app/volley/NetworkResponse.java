/*
 * Holder passed from the network layer to a request's parser; the constructor replaces a null body
 * or header map with empty ones, so parsers need no null checks.
 */
package com.pritetor.app.volley;

import java.util.Collections;
import java.util.Map;

/** Status, raw body and headers of one answer from the server. */
public class NetworkResponse {
	/** The HTTP status code. */
	public final int statusCode;

	/** The raw body, never null. */
	public final byte[] data;

	/** The response headers, never null. */
	public final Map<String, String> headers;

	/** True if the server answered 304 (not modified). */
	public final boolean notModified;

	public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
		this.statusCode = statusCode;
		this.data = data != null ? data : new byte[0];
		this.headers = headers != null ? headers : Collections.<String, String>emptyMap();
		// BasicNetwork always passes false here.
		this.notModified = notModified;
	}
}
