/*
 * Implements the authentication hook with HTTP Basic credentials, rebuilding the encoded username
 * and password pair on every call and writing it into the Authorization header.
 */
package com.soldara.xray.service.impl.delegates.authentication;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpMessage;

public class UsernamePasswordAuthentication implements AuthenticationMethod {

    private final String username;
    private final String password;

    public UsernamePasswordAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void setAuthenticationHeader(HttpMessage request) {
        // getBytes() uses the platform default charset; for example, username u and password p
        // join to u:p, which encodes as dTpw.
        String authHeader = Base64.encodeBase64String((username + ":" + password).getBytes());
        request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + authHeader);
    }
}
