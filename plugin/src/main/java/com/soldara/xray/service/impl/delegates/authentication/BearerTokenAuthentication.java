/*
 * Implements the authentication hook by adding a fixed bearer token to the Authorization header of
 * each request passed in.
 */
package com.soldara.xray.service.impl.delegates.authentication;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpMessage;

public class BearerTokenAuthentication implements AuthenticationMethod {

    private final String bearerToken;

    public BearerTokenAuthentication(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    @Override
    public void setAuthenticationHeader(HttpMessage request) {
        // setHeader replaces any existing Authorization header instead of adding a second one.
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
    }
}
