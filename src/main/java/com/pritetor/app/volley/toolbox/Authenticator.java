/*
 * Supplies an auth token and lets a given token be invalidated.
 */
package com.pritetor.app.volley.toolbox;

import com.pritetor.app.volley.AuthFailureError;

public interface Authenticator {

    public String getAuthToken() throws AuthFailureError;

    public void invalidateAuthToken(String authToken);
}
