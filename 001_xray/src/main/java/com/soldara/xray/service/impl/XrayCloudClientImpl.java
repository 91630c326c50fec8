/*
 * Authenticates against a cloud API by exchanging a client ID and secret for a token, kept on an
 * HttpCloudRequestProvider that every request goes through. The credentials constructor fetches a
 * token at once and stores it on the provider. The base-URL constructor fetches none.
 * testConnection repeats the token request and reports only its outcome, while isJiraInstance
 * reports success without any request. The credential accessors read and write the provider
 * directly, so a change is used by the next getNewToken call.
 */
package com.soldara.xray.service.impl;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.service.XrayCloudCredentials;
import com.soldara.xray.service.impl.bean.ConnectionResult;
import com.soldara.xray.service.impl.bean.TokenGenerationResult;
import com.soldara.xray.service.impl.delegates.HttpCloudRequestProvider;
import com.soldara.xray.service.impl.delegates.HttpRequestProvider;
import com.soldara.xray.service.impl.delegates.ResponseBodyMessageResolverDelegate;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class XrayCloudClientImpl implements XrayCloudCredentials {

    private static final Logger logger = LogManager.getLogger(XrayCloudClientImpl.class);
    /**
     * Holds the client ID, secret and current token used for every request.
     */
    private final HttpCloudRequestProvider httpProvider;

    public XrayCloudClientImpl(String baseUrl, HttpRequestProvider.ProxyBean proxyBean) {
        httpProvider = new HttpCloudRequestProvider(baseUrl, proxyBean);
    }

    public XrayCloudClientImpl(String clientId, String clientSecret, HttpRequestProvider.ProxyBean proxyBean) {
        httpProvider = new HttpCloudRequestProvider(clientId, clientSecret, proxyBean);
        // getNewToken throws when the ID or secret is blank, so this constructor fails rather than
        // creating a client without credentials.
        httpProvider.setToken(getNewToken().getToken());
    }

    @Override
    public ConnectionResult testConnection() {
        // Requests a fresh token without storing it on the provider, so a test doesn't replace the
        // token in use.
        return getNewToken().getConnectionResult();
    }

    @Override
    public ConnectionResult isJiraInstance() {
        return ConnectionResult.connectionSuccessful();
    }

    @Override
    public TokenGenerationResult getNewToken() {

        // Blank credentials throw rather than returning a failed result, unlike the I/O failures
        // handled below.
        if (!StringUtils.isBlank(getClientId()) && !StringUtils.isBlank(getClientSecret())) {

            ResponseBodyMessageResolverDelegate delegate = new ResponseBodyMessageResolverDelegate();

            StringBuilder body = new StringBuilder();
            // JSONObject.quote wraps each value in quotes and escapes special characters, so a
            // secret such as a"b is sent as "a\"b" and the body stays valid JSON.
            body.append("{").append(" \"client_id\": ")
                .append(JSONObject.quote(getClientId()))
                .append(",")
                .append("\"client_secret\":")
                .append(JSONObject.quote(getClientSecret()))
                .append("}");

            final StringEntity entity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);

            try(CloseableHttpResponse response = httpProvider.doPostRequest(httpProvider.getBaseUrl() + "/api/v1/authenticate", entity) ) {

                if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // The body is read as text and every double quote is removed, so a JSON string
                    // response "abc" yields the token abc.
                    return TokenGenerationResult.successful(StringUtils.replace(delegate.resolveResponseBodyMessage(response), "\"", ""));
                } else {
                    // A non-200 reply, for example a rejected secret, becomes a failed result
                    // built from the response.
                    return TokenGenerationResult.failed(response);
                }

            } catch (IOException e) {
                logger.error("An error occurred while generating a new token", e);
                // I/O errors are logged and returned as a failed result, so only blank credentials
                // make this method throw.
                return TokenGenerationResult.failed(e);
            }

        } else {
            throw new XrayClientCoreGenericException("No client ID or client secret defined.");
        }

    }

    @Override
    public String getClientId() {
        return httpProvider.getClientId();
    }

    @Override
    public void setClientId(String clientId) {
        // Only updates the provider; no new token is requested, so the stored token stays until
        // one is fetched and set.
        httpProvider.setClientId(clientId);
    }

    @Override
    public String getClientSecret() {
        return httpProvider.getClientSecret();
    }

    @Override
    public void setClientSecret(String clientSecret) {
        httpProvider.setClientSecret(clientSecret);
    }

    public HttpRequestProvider getHttpProvider() {
        return httpProvider;
    }

}
