/*
 * Records whether a connection attempt worked and, if it did not, the HTTP status and a message.
 * Instances come only from the static factories. A success carries neither status nor message. A
 * failed response carries both, and a thrown exception carries only its message, so getStatusCode
 * is empty both for success and for exceptions.
 */
package com.soldara.xray.service.impl.bean;

import com.soldara.xray.service.impl.delegates.ResponseBodyMessageResolverDelegate;

import java.io.IOException;
import java.util.Optional;

import org.apache.http.HttpResponse;

/**
 * Outcome of a connection attempt: success, or the status and message of what failed.
 */
public class ConnectionResult {

    private final boolean successful;
    private final Integer statusCode;
    private final String message;

    private ConnectionResult(boolean successful, Integer statusCode, String message) {
        this.successful = successful;
        this.statusCode = statusCode;
        this.message = message;
    }

    public static ConnectionResult connectionSuccessful() {
        return new ConnectionResult(true, null, null);
    }

    /**
     * The message is the response body, or the reason phrase when the body cannot be read.
     */
    public static ConnectionResult connectionFailed(HttpResponse response) {
        String message;
        try {
            // If reading the body throws IOException, the message falls back to whatever reason
            // phrase the server put in the status line, so a failure always has some text when the
            // server sent one.
            message = new ResponseBodyMessageResolverDelegate().resolveResponseBodyMessage(response);
        } catch (IOException e) {
            message = response.getStatusLine().getReasonPhrase();
        }
        return new ConnectionResult(false, response.getStatusLine().getStatusCode(), message);
    }

    public static ConnectionResult connectionFailed(Exception exception) {
        // The message can be null, because Exception.getMessage returns null when the exception
        // was built without one.
        return new ConnectionResult(false, null, exception.getMessage());
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Optional<Integer> getStatusCode() {
        return Optional.ofNullable(statusCode);
    }

    public String getMessage() {
        return message;
    }
}
