package com.pritetor.app.volley;

/** Delivers responses and errors. */
public interface ResponseDelivery {
    /** Parses a response and posts it to listeners. */
    public void postResponse(Request<?> request, Response<?> response);

    /** Parses a response and posts it to listeners. The given runnable will be
     * executed after the response is delivered. */
    public void postResponse(Request<?> request, Response<?> response, Runnable runnable);

    /** Posts an error for the given request. */
    public void postError(Request<?> request, VolleyError error);
}
