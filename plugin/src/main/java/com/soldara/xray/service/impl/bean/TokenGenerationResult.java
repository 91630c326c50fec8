/*
 * Pairs a requested token with the ConnectionResult of the request that fetched it. The factories
 * keep the two consistent: a success holds the token and a successful connection, while both
 * failed forms hold a null token and the failed connection. A null token therefore always goes
 * with isSuccessful() being false.
 */
package com.soldara.xray.service.impl.bean;

import org.apache.http.HttpResponse;

/**
 * Outcome of a token request: the token, or the failed connection.
 */
public class TokenGenerationResult {

    private final String token;
    private final ConnectionResult connectionResult;

    private TokenGenerationResult(String token, ConnectionResult connectionResult) {
        this.token = token;
        this.connectionResult = connectionResult;
    }

    public static TokenGenerationResult successful(String token) {
        return new TokenGenerationResult(token, ConnectionResult.connectionSuccessful());
    }

    public static TokenGenerationResult failed(HttpResponse response) {
        return new TokenGenerationResult(null, ConnectionResult.connectionFailed(response));
    }

    public static TokenGenerationResult failed(Exception exception) {
        return new TokenGenerationResult(null, ConnectionResult.connectionFailed(exception));
    }

    public String getToken() {
        return token;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }
}
