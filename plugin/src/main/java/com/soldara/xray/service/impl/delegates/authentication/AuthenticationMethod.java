package com.soldara.xray.service.impl.delegates.authentication;

import org.apache.http.HttpMessage;

/**
 * Method to implement before sending a http request.
 */
public interface AuthenticationMethod {

    /**
     * Sets the Authorization header, replacing any value already on the request.
     */
    void setAuthenticationHeader(HttpMessage request);

}
