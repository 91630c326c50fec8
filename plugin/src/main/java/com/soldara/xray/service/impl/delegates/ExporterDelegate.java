/*
 * Downloads an export for a set of issue keys or a filter id through a shared HttpRequestProvider.
 * downloadFeatures collects the three query values and builds the URL from the provider's base
 * address and export endpoint. It then sends a GET and reads the whole reply into memory. A status
 * other than 200, or any IOException, becomes an XrayClientCoreGenericException.
 */
package com.soldara.xray.service.impl.delegates;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.util.URLConstructor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Downloads the Cucumber features of the given issues or filter.
 */
public class ExporterDelegate {

    private static Logger logger = LogManager.getLogger(ExporterDelegate.class);

    private final HttpRequestProvider httpProvider;

    public ExporterDelegate(HttpRequestProvider httpProvider) {
        this.httpProvider = httpProvider;
    }

    /**
     * Returns the downloaded zip, read into memory so it stays readable after the client shuts
     * down.
     */
    public InputStream downloadFeatures(String issueKeys, String filterId, String compressFeatures) throws XrayClientCoreGenericException {
        // EnumMap iterates in enum declaration order, so the query string order does not depend on
        // the order of the puts; it also accepts null values, which URLConstructor then drops as
        // blank.
        Map<QueryParameter, String> queryParameters = new EnumMap<>(QueryParameter.class);
        queryParameters.put(QueryParameter.ISSUE_KEYS, issueKeys);
        queryParameters.put(QueryParameter.FILTER, filterId);
        queryParameters.put(QueryParameter.FZ, compressFeatures);

        try {
            // The base address and endpoint both come from the provider, so the same code serves a
            // server provider and a cloud provider.
            String url = URLConstructor.constructURL(httpProvider.getBaseUrl() + httpProvider.getEndpointExportPrefix(), queryParameters);
            logger.info("Downloading features from: " + url);
            // try-with-resources closes the response even when the status check throws, which is
            // why the body is copied into a byte array before it is returned.
            try (CloseableHttpResponse response = httpProvider.doGetRequest(url)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // A reply with no entity counts as an empty body, so a failure message then ends
                // with an empty Response part.
                byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
                if (statusCode != HttpStatus.SC_OK) {
                    String message = "Export Failed! Status:" + statusCode + " Response:" + new String(body, StandardCharsets.UTF_8);
                    logger.error(message);
                    throw new XrayClientCoreGenericException(message);
                }
                return new ByteArrayInputStream(body);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            // Covers both URL-encoding failures and network errors, keeping the original exception
            // as the cause.
            throw new XrayClientCoreGenericException(e);
        }
    }
}
