/*
 * Turns a JSONObject into the body of a JsonRequest. On a dispatcher thread it decodes the answer
 * bytes with the header charset and parses them into a JSONObject, with cache metadata taken from
 * the response headers.
 */
package com.pritetor.app.volley.toolbox;

import com.pritetor.app.volley.NetworkResponse;
import com.pritetor.app.volley.ParseError;
import com.pritetor.app.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends an optional JSONObject as the body and parses the answer as a JSONObject. */
public class JsonObjectRequest extends JsonRequest<JSONObject> {

	public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null object means the request has no body.
		super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// An unknown charset name throws UnsupportedEncodingException and a malformed body
			// throws JSONException. Both become a ParseError instead of reaching the dispatcher.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
