/*
 * Turns the HTTP response of an upload into an UploadResult or an exception, chosen by status
 * code. A null response throws XrayClientCoreGenericException at once. Status 429 is returned, not
 * thrown, with a retry hint built from the Retry-After header. Statuses 200 and 202 return the
 * body text. Any other status throws, with the body message from
 * ResponseBodyMessageResolverDelegate appended.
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
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadResponseResolverDelegate {

    private static Logger logger = LogManager.getLogger(UploadResponseResolverDelegate.class);

    private static final int TOO_MANY_REQUESTS_STATUS_CODE = 429;

    private ResponseBodyMessageResolverDelegate bodyMessageResolverDelegate = new ResponseBodyMessageResolverDelegate();

    public UploadResult resolveUploadResponse(CloseableHttpResponse response) throws IOException {
        String prefix = "Unable to confirm Result of the upload..... ";

        if (response == null) {
            String message = prefix + "null server response";
            throw new XrayClientCoreGenericException(message);
        }

        int statusCode = response.getStatusLine().getStatusCode();
        logger.debug("Status Code of Request:" + statusCode);

        // A 429 is handed back as a result, so the caller still gets the status code and the retry
        // hint without catching an exception.
        if (statusCode == TOO_MANY_REQUESTS_STATUS_CODE) {
            String retryAfterMessage = getRetryAfterMessage(response);
            logger.error("429 status code: " + retryAfterMessage);
            return new UploadResult(retryAfterMessage, statusCode, response);
        } else if (statusCode != 200 && statusCode != 202) {
            String responseBodyMessage = this.bodyMessageResolverDelegate.resolveResponseBodyMessage(response);
            String statusMessage = "Upload Failed! Status:" + statusCode;
            String responseMessage = "Response:" + responseBodyMessage;

            logger.error(statusMessage);
            logger.error(responseMessage);

            String fullMessage = prefix + statusMessage + " " + responseMessage;
            throw new XrayClientCoreGenericException(fullMessage);
        } else {
            logger.info("Upload OK! Status: " + statusCode);
            String responseResult = this.getResponseResult(response.getEntity().getContent());
            // The line above has already read the body in full, so the response can be closed
            // before the result is built.
            response.close();
            logger.debug("Upload OK! result: " + responseResult);
            return new UploadResult(responseResult, statusCode, response);
        }
    }

    /**
     * Returns null for a null stream. Otherwise it decodes UTF-8 and joins the lines with \n, so
     * CRLF endings become \n and a final newline is dropped; for example "a\r\nb\n" becomes
     * "a\nb".
     */
    private String getResponseResult(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }

        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            return bufferedReader.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * Builds the 429 message from the first Retry-After header. A missing or blank value gives
     * "...retry in a few moments.", a number such as 120 gives "...retry after: 120 seconds.", and
     * any other text, such as an HTTP date, is quoted without a unit.
     */
    private String getRetryAfterMessage(CloseableHttpResponse response) {
        final String retryAfter = Optional.ofNullable(response.getFirstHeader(HttpHeaders.RETRY_AFTER))
                .map(NameValuePair::getValue)
                .orElse(null);

        String prefix = "Too many requests, please retry ";
        String message;

        if (StringUtils.isBlank(retryAfter)) {
            message = prefix + "in a few moments.";
        } else if (NumberUtils.isParsable(retryAfter)) {
            message = prefix + "after: " + retryAfter + " seconds.";
        } else {
            message = prefix + "after: " + retryAfter;
        }

        return message;
    }
}
