/*
 * NetworkError subtype that can wrap the Throwable which caused it.
 */
package com.pritetor.app.volley;

@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {
	public NoConnectionError() {
		super();
	}

	public NoConnectionError(Throwable reason) {
		super(reason);
	}
}
