/*
 * Turns one request into a NetworkResponse by calling the HttpStack in a loop. Each pass reads
 * status, headers and body and returns on a 2xx status. Anything else is converted into an
 * exception, so the catch blocks can choose the error type. Only a socket timeout loops again,
 * after the retry policy has recorded it.
 */
package com.pritetor.app.volley.toolbox;

import com.pritetor.app.volley.AuthFailureError;
import com.pritetor.app.volley.Network;
import com.pritetor.app.volley.NetworkError;
import com.pritetor.app.volley.NetworkResponse;
import com.pritetor.app.volley.NoConnectionError;
import com.pritetor.app.volley.Request;
import com.pritetor.app.volley.RetryPolicy;
import com.pritetor.app.volley.ServerError;
import com.pritetor.app.volley.TimeoutError;
import com.pritetor.app.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * A Network over an HttpStack. A 2xx answer is returned; otherwise: a timeout is retried as the
 * request's RetryPolicy allows and then gives TimeoutError; no answer at all gives
 * NoConnectionError; 401/403 gives AuthFailureError; any other status gives ServerError; a bad URL
 * throws a RuntimeException.
 */
public class BasicNetwork implements Network {
	private final HttpStack mHttpStack;

	public BasicNetwork(HttpStack httpStack) {
		mHttpStack = httpStack;
	}

	@Override
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		// Taken once: a request may build a new policy on every getRetryPolicy() call.
		RetryPolicy retryPolicy = request.getRetryPolicy();
		while (true) {
			HttpResponse httpResponse = null;
			// Reset on every pass, so a retry never carries headers or a body from the previous
			// attempt.
			Map<String, String> headers = Collections.emptyMap();
			byte[] data = null;
			try {
				// No extra headers are added; the stack sends only the request's own.
				httpResponse = mHttpStack.performRequest(request, Collections.<String, String>emptyMap());
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				headers = convertHeaders(httpResponse.getAllHeaders());
				// The body is read before the status is checked, so an error answer still brings
				// its body into the IOException handler below.
				data = entityToBytes(httpResponse.getEntity());
				if (statusCode < 200 || statusCode > 299) {
					// Caught just below, where a non-null body marks it as a status error. For
					// example, 404 becomes ServerError and 403 becomes AuthFailureError.
					throw new IOException("Unexpected response code " + statusCode + " for " + request.getUrl());
				}
				return new NetworkResponse(statusCode, data, headers, false);
			} catch (SocketTimeoutException e) {
				retryPolicy.retry(new TimeoutError());
			} catch (MalformedURLException e) {
				throw new RuntimeException("Bad URL " + request.getUrl(), e);
			} catch (IOException e) {
				// No response object means the stack failed before any status came back.
				if (httpResponse == null) {
					throw new NoConnectionError(e);
				}
				// A status arrived, but reading the body failed.
				if (data == null) {
					throw new NetworkError(e);
				}
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				NetworkResponse networkResponse = new NetworkResponse(statusCode, data, headers, false);
				if (statusCode == 401 || statusCode == 403) {
					throw new AuthFailureError(networkResponse);
				}
				throw new ServerError(networkResponse);
			}
		}
	}

	/** Header names are looked up without regard to case. */
	private static Map<String, String> convertHeaders(Header[] headers) {
		Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// A repeated header name keeps only its last value.
		for (Header header : headers) {
			result.put(header.getName(), header.getValue());
		}
		return result;
	}

	private static byte[] entityToBytes(HttpEntity entity) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A response with no entity yields an empty array.
		if (entity == null) {
			return bytes.toByteArray();
		}
		InputStream in = entity.getContent();
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			// Closed in finally, so a failed read still releases the stream.
			in.close();
		}
		return bytes.toByteArray();
	}
}
