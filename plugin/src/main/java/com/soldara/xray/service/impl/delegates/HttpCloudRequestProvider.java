/*
 * Supplies the cloud side of HttpRequestProvider: a base address read from a system property, the
 * cloud endpoint constants, and a Bearer header built from the current token. One constructor
 * takes a ready token. The other only stores a client id and secret, and until setToken provides a
 * non-empty token, requests go out without authentication.
 */
package com.soldara.xray.service.impl.delegates;

import com.soldara.xray.model.Endpoint;
import com.soldara.xray.service.impl.delegates.authentication.AuthenticationMethod;
import com.soldara.xray.service.impl.delegates.authentication.BearerTokenAuthentication;

import org.apache.commons.lang3.StringUtils;

/**
 * Requests to the Xray cloud API, with a Bearer token when one is set. The address is taken from
 * the system property xray.cloud.url when it is set.
 */
public class HttpCloudRequestProvider extends HttpRequestProvider {

    private static final String DEFAULT_CLOUD_URL = "https://xray.cloud.soldara.com";
    private static final String CLOUD_URL_PROPERTY = "xray.cloud.url";

    private String token;
    /**
     * Held for the getters and setters; the authentication this class sends uses only the token.
     */
    private String clientId;
    private String clientSecret;

    public HttpCloudRequestProvider(String token, ProxyBean proxy) {
        super(proxy);
        this.token = token;
    }

    public HttpCloudRequestProvider(String clientId, String clientSecret, ProxyBean proxy) {
        super(proxy);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    protected AuthenticationMethod getAuthenticationMethod() {
        // Evaluated for every request, so a token set later through setToken applies to the next
        // request; a null or empty token yields null, meaning no header is added.
        return StringUtils.isNotEmpty(token) ? new BearerTokenAuthentication(token) : null;
    }

    @Override
    public String getBaseUrl() {
        // Read fresh on each call rather than cached, so setting the property (as StandInTest
        // does) redirects later requests; when it is unset the built-in default is used.
        return System.getProperty(CLOUD_URL_PROPERTY, DEFAULT_CLOUD_URL);
    }

    @Override
    public String getEndpointImportPrefix() {
        return Endpoint.CLOUD_IMPORTEXECUTION;
    }

    @Override
    public String getEndpointImportFeaturesPrefix() {
        return Endpoint.CLOUD_IMPORTFEATURES;
    }

    @Override
    public String getEndpointExportPrefix() {
        return Endpoint.CLOUD_EXPORTFEATURES;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
