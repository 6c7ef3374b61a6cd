package com.pritetor.app.volley;

/** The server refused the request (401 or 403), or the request could not build its headers or body. */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {
	public AuthFailureError() {
		super();
	}

	public AuthFailureError(NetworkResponse response) {
		super(response);
	}
}
