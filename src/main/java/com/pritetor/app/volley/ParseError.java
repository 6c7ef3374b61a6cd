/*
 * Error type a request's parser returns when the body cannot be decoded, wrapping the decoding
 * exception as its cause.
 */
package com.pritetor.app.volley;

/** The server's answer could not be read as the request expects. */
@SuppressWarnings("serial")
public class ParseError extends VolleyError {
	public ParseError() {
		super();
	}

	public ParseError(Throwable cause) {
		super(cause);
	}
}
