/*
 * Turns an HTTP upload response into an UploadResult or an exception. A 429 status returns a
 * result with a retry hint built from the Retry-After header. A 200 or 202 status returns a result
 * with the body read as UTF-8 text, and the response is then closed. A null response, or any other
 * status, throws XrayClientCoreGenericException; for an error status the message carries the
 * status and the body text from the body-message delegate.
 */
package com.soldara.xray.service.impl.delegates;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.UploadResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadResponseResolverDelegate {

    private static Logger logger = LogManager.getLogger(UploadResponseResolverDelegate.class);
    private static final int TOO_MANY_REQUESTS_STATUS_CODE = 429;
    private ResponseBodyMessageResolverDelegate bodyMessageResolverDelegate;

    public UploadResponseResolverDelegate() {
        this.bodyMessageResolverDelegate = new ResponseBodyMessageResolverDelegate();
    }

    public UploadResult resolveUploadResponse(CloseableHttpResponse response) throws IOException {
        String errorPrefix = "Unable to confirm Result of the upload..... ";
        if (response == null) {
            throw new XrayClientCoreGenericException(errorPrefix + "null server response");
        }
        int statusCode = response.getStatusLine().getStatusCode();
        logger.debug("Status Code of Request:" + statusCode);
        // 429 is checked before the success/failure split, so rate limiting comes back as a result
        // instead of an exception, and the response is left open.
        if (statusCode == TOO_MANY_REQUESTS_STATUS_CODE) {
            String message = getRetryAfterMessage(response);
            logger.error(TOO_MANY_REQUESTS_STATUS_CODE + " status code: " + message);
            return new UploadResult(message, statusCode, response);
        }
        // Only 200 and 202 count as success, so a status such as 201 or 204 is treated as a
        // failure and throws.
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_ACCEPTED) {
            String responseBody = bodyMessageResolverDelegate.resolveResponseBodyMessage(response);
            String uploadErrorMessage = "Upload Failed! Status:" + statusCode;
            String details = "Response:" + responseBody;
            logger.error(uploadErrorMessage);
            logger.error(details);
            String message = errorPrefix + uploadErrorMessage + " " + details;
            throw new XrayClientCoreGenericException(message);
        } else {
            logger.info("Upload OK! Status: " + statusCode);
            // The body is read before close() so its content is still available.
            String responseResult = getResponseResult(response.getEntity().getContent());
            response.close();
            logger.debug("Upload OK! result: " + responseResult);
            // The result holds the response object, which is already closed at this point.
            return new UploadResult(responseResult, statusCode, response);
        }
    }

    /**
     * Returns null for a null stream. Otherwise the lines are joined with "\n", so "\r\n" endings
     * become "\n" and a trailing newline is dropped. Closing the readers also closes the stream.
     */
    private String getResponseResult(InputStream stream) throws IOException {
        if (null == stream) {
            return null;
        }
        try (final InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            try (final BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                return bufferedReader.lines().collect(Collectors.joining("\n"));
            }
        }
    }

    /**
     * A missing or blank header gives the generic "in a few moments." wording. A numeric value
     * such as "30" gives "after: 30 seconds.", and any other value, such as an HTTP date, is
     * appended unchanged.
     */
    private String getRetryAfterMessage(CloseableHttpResponse response) {
        String retryAfter = Optional.ofNullable(response.getFirstHeader("Retry-After"))
                .map(NameValuePair::getValue)
                .orElse(null);
        String message = "Too many requests, please retry ";

        if (StringUtils.isBlank(retryAfter)) {
            message += "in a few moments.";
        } else if (NumberUtils.isParsable(retryAfter)) {
            message += "after: " + retryAfter + " seconds.";
        } else {
            message += "after: " + retryAfter;
        }
        return message;
    }
}
