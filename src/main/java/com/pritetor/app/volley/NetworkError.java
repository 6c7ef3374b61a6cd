/*
 * Error type for a transport failure, optionally wrapping the I/O cause; BasicNetwork throws it
 * when a body cannot be read.
 */
package com.pritetor.app.volley;

/** The request failed on the way to or from the server. */
@SuppressWarnings("serial")
public class NetworkError extends VolleyError {
	public NetworkError() {
		super();
	}

	public NetworkError(Throwable cause) {
		super(cause);
	}
}
