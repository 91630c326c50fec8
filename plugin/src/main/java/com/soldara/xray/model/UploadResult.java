/*
 * Immutable outcome of an upload: the HTTP status code, a message and the raw response, which is
 * consulted only for header lookups.
 */
package com.soldara.xray.model;

import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class UploadResult {
    private final int statusCode;
    private final String message;
    private final HttpResponse serverResponse;

    public UploadResult(String message, int statusCode, HttpResponse serverResponse) {
        this.message = message;
        this.statusCode = statusCode;
        this.serverResponse = serverResponse;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Empty when the header is absent; if it is repeated, only the first occurrence's value is
     * returned.
     */
    public Optional<String> getHeaderValue(String headerName) {
        return Optional.ofNullable(serverResponse.getFirstHeader(headerName)).map(Header::getValue);
    }

    public boolean isOkStatusCode() {
        // Inclusive 2xx range: 200 and 299 count as success, 300 does not.
        return statusCode >= 200 && statusCode <= 299;
    }

    public boolean isTooManyRequests() {
        return statusCode == 429;
    }
}
