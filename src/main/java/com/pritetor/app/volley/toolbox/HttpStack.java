/*
 * Contract for running a request over HTTP with extra headers, returning the raw Apache
 * HttpResponse or throwing IOException or AuthFailureError.
 */
package com.pritetor.app.volley.toolbox;

import com.pritetor.app.volley.AuthFailureError;
import com.pritetor.app.volley.Request;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

public interface HttpStack {

    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError;
}
