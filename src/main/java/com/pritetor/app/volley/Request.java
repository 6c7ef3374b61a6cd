/*
 * Base class that every request extends: subclasses supply parseNetworkResponse and
 * deliverResponse, and may override headers and body. RequestQueue.add attaches the queue. A
 * dispatcher thread then reads the method, url, headers, body and timeout through the network
 * stack. After delivery or a skip, finish() removes the request from the queue's pending set. The
 * cancel flag is the state shared across threads.
 */
package com.pritetor.app.volley;

import java.util.Collections;
import java.util.Map;

/**
 * One request: where it goes (method, url, headers, body), how it is retried, how its answer is
 * parsed (on a dispatcher thread) and delivered (on the main thread). A cancelled request is never
 * delivered.
 */
public abstract class Request<T> {

	/** Supported request methods. */
	public interface Method {
		/**
		 * HurlStack sends POST for POST and GET for any other value.
		 */
		int GET = 0;
		int POST = 1;
	}

	private final int mMethod;
	private final String mUrl;
	private final Response.ErrorListener mErrorListener;
	private Object mTag;
	/**
	 * Volatile because cancel() may be called on the main thread while dispatcher threads and the
	 * delivery read it.
	 */
	private volatile boolean mCanceled = false;
	private boolean mShouldCache = true;
	private RetryPolicy mRetryPolicy;
	private RequestQueue mRequestQueue;

	public Request(int method, String url, Response.ErrorListener listener) {
		mMethod = method;
		mUrl = url;
		mErrorListener = listener;
		// Every request starts with a DefaultRetryPolicy; setRetryPolicy replaces it.
		setRetryPolicy(new DefaultRetryPolicy());
	}

	public int getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	/** The tag RequestQueue.cancelAll(tag) matches with equals. */
	public Request<?> setTag(Object tag) {
		mTag = tag;
		return this;
	}

	public Object getTag() {
		return mTag;
	}

	public void cancel() {
		mCanceled = true;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	/**
	 * The default adds no headers; HurlStack copies the returned map before adding to it.
	 */
	public Map<String, String> getHeaders() throws AuthFailureError {
		return Collections.emptyMap();
	}

	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	/** The body sent with a POST, or null for none. */
	public byte[] getBody() throws AuthFailureError {
		return null;
	}

	public Request<?> setShouldCache(boolean shouldCache) {
		mShouldCache = shouldCache;
		return this;
	}

	public boolean shouldCache() {
		return mShouldCache;
	}

	public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
		mRetryPolicy = retryPolicy;
		return this;
	}

	public RetryPolicy getRetryPolicy() {
		return mRetryPolicy;
	}

	/** Connect and read timeout of the next attempt. */
	public final int getTimeoutMs() {
		// HurlStack uses this value for both the connect and the read timeout.
		return getRetryPolicy().getCurrentTimeout();
	}

	/**
	 * Set by RequestQueue.add, so finish() knows which queue to tell.
	 */
	void setRequestQueue(RequestQueue requestQueue) {
		mRequestQueue = requestQueue;
	}

	/** Called once the request is delivered or dropped, so the queue forgets it. */
	void finish() {
		// Null when the request was never added to a queue, in which case finishing does nothing.
		if (mRequestQueue != null) {
			mRequestQueue.finish(this);
		}
	}

	/** Parses the raw answer on a dispatcher thread; returns Response.error for an unusable one. */
	protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

	/** Hands the parsed result to the listener, on the main thread. */
	protected abstract void deliverResponse(T response);

	/** Hands an error to the error listener, on the main thread. */
	public void deliverError(VolleyError error) {
		// With a null listener the error is dropped.
		if (mErrorListener != null) {
			mErrorListener.onErrorResponse(error);
		}
	}
}
