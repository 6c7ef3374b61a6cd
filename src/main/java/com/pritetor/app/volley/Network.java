package com.pritetor.app.volley;

/**
 * Implementations return a non-null response or throw a VolleyError, so callers never check for
 * null.
 */
public interface Network {

    /** Performs the specified request.
     *
     * @param request Request to process
     * @return A {@link NetworkResponse} with data and caching metadata; will never be null
     * @throws VolleyError if a non-recoverable error is encountered
     */
    public NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
