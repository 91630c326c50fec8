package com.soldara.xray.exception;

import java.io.IOException;

/**
 * Default Exception for Xray Client Core
 */
public class XrayClientCoreGenericException extends RuntimeException {
    /**
     * Initialize the exception with the given message
     *
     * @param message the exception message
     */
    public XrayClientCoreGenericException(String message) {
        super(message);
    }

    /**
     * Initialize the exception with an IOException
     *
     * @param cause the exception that originated this exception
     */
    public XrayClientCoreGenericException(IOException cause) {
        // Throwable's cause constructor sets the message to cause.toString(), so getMessage()
        // shows the IOException's class and message.
        super(cause);
    }
}
