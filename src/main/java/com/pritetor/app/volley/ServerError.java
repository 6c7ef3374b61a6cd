/*
 * VolleyError subtype that can carry the NetworkResponse it was built from.
 */
package com.pritetor.app.volley;

@SuppressWarnings("serial")
public class ServerError extends VolleyError {
	public ServerError() {
		super();
	}

	public ServerError(NetworkResponse response) {
		super(response);
	}
}
