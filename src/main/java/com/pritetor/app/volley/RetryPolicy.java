/*
 * Reports the current timeout and retry count; retry may throw a VolleyError.
 */
package com.pritetor.app.volley;

public interface RetryPolicy {

    public int getCurrentTimeout();

    public int getCurrentRetryCount();

    public void retry(VolleyError error) throws VolleyError;
}
