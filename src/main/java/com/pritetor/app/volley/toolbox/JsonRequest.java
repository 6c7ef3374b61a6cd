/*
 * Holds the success listener and the body string for JSON requests; HurlStack reads getBody and
 * getBodyContentType when it sends a POST, and deliverResponse runs on the main thread.
 */
package com.pritetor.app.volley.toolbox;

import com.pritetor.app.volley.Request;
import com.pritetor.app.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * A request whose body, if any, is a JSON string sent as UTF-8. Subclasses parse the answer.
 */
public abstract class JsonRequest<T> extends Request<T> {
	private static final String PROTOCOL_CHARSET = "utf-8";

	private final Response.Listener<T> mListener;
	private final String mRequestBody;

	public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		mRequestBody = requestBody;
	}

	@Override
	protected void deliverResponse(T response) {
		// With a null listener the result is dropped.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=" + PROTOCOL_CHARSET;
	}

	@Override
	public byte[] getBody() {
		if (mRequestBody == null) {
			return null;
		}
		try {
			// Encoded afresh on every call.
			return mRequestBody.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			// every Java platform has UTF-8
			throw new UnsupportedOperationException(e);
		}
	}
}
