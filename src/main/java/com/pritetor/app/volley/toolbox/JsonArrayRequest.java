/*
 * GET request whose response body is decoded into a JSONArray.
 */
package com.pritetor.app.volley.toolbox;

import com.pritetor.app.volley.NetworkResponse;
import com.pritetor.app.volley.ParseError;
import com.pritetor.app.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayRequest extends JsonRequest<JSONArray> {

    /** Creates a GET request. */
    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null request body is passed on, since a GET sends none.
        super(Method.GET, url, null, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are decoded with the charset named in the response headers, and the cache
            // entry is built from those same headers.
            String jsonString =
                new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONArray(jsonString),
                HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e) {
            // Both decoding and JSON syntax failures become a ParseError, so listeners get one
            // error type for a bad body.
            return Response.error(new ParseError(e));
        }
        catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
