/*
 * Performs one HTTP exchange with HttpURLConnection and repackages it as an Apache HttpResponse.
 * The request headers, timeout, method and body go out, and the status, body stream and headers
 * come back. BasicNetwork then decides what an error status means.
 */
package com.pritetor.app.volley.toolbox;

import com.pritetor.app.volley.AuthFailureError;
import com.pritetor.app.volley.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HttpStack over java.net.HttpURLConnection (so the JVM's http.proxyHost/http.proxyPort apply).
 * Any status is returned as a response; only I/O failures throw.
 */
public class HurlStack implements HttpStack {

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		// Copied into a new map, so additionalHeaders can be merged without touching the request's
		// map; additional values win on equal keys.
		Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
		headers.putAll(additionalHeaders);
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		int timeoutMs = request.getTimeoutMs();
		// Read from the retry policy on every call, so each attempt uses the timeout the policy
		// gives for it.
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		// Caching is off, so every call goes to the server.
		connection.setUseCaches(false);
		connection.setDoInput(true);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.addRequestProperty(header.getKey(), header.getValue());
		}
		if (request.getMethod() == Request.Method.POST) {
			connection.setRequestMethod("POST");
			byte[] body = request.getBody();
			// A POST with a null body sends neither a body nor a Content-Type.
			if (body != null) {
				connection.setDoOutput(true);
				connection.addRequestProperty("Content-Type", request.getBodyContentType());
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
		} else {
			connection.setRequestMethod("GET");
		}

		int responseCode = connection.getResponseCode();
		// HttpURLConnection reports -1 when the answer is not valid HTTP.
		if (responseCode == -1) {
			throw new IOException("Could not retrieve response code from HttpURLConnection.");
		}
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion("HTTP", 1, 1), responseCode, connection.getResponseMessage()));
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			// 4xx/5xx: the body, if any, is on the error stream
			in = connection.getErrorStream();
		}
		BasicHttpEntity entity = new BasicHttpEntity();
		// A missing error stream is replaced by an empty one, so BasicNetwork always gets a
		// readable entity.
		entity.setContent(in != null ? in : new ByteArrayInputStream(new byte[0]));
		// -1 when the server gives no length.
		entity.setContentLength(connection.getContentLength());
		response.setEntity(entity);
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// HttpURLConnection lists the status line under a null key; it is skipped here.
			if (header.getKey() != null) {
				// Each value of a repeated header is added as a header of its own.
				for (String value : header.getValue()) {
					response.addHeader(new BasicHeader(header.getKey(), value));
				}
			}
		}
		return response;
	}
}
