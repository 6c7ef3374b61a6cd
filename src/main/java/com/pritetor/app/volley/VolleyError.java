/*
 * Exception carrying an optional NetworkResponse; RequestQueue wraps any non-Volley exception into
 * one through the Throwable constructor.
 */
package com.pritetor.app.volley;

/**
 * Base of every error a request can end with. networkResponse is set only when the server answered
 * (for example a bad status), and null otherwise.
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {
	public final NetworkResponse networkResponse;

	public VolleyError() {
		networkResponse = null;
	}

	/**
	 * The only constructor that sets networkResponse.
	 */
	public VolleyError(NetworkResponse response) {
		networkResponse = response;
	}

	public VolleyError(String exceptionMessage) {
		super(exceptionMessage);
		networkResponse = null;
	}

	public VolleyError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}
}
