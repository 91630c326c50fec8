/*
 * Checks whether a configured server URL answers like the expected issue tracker and whether its
 * credentials are accepted, sending every request through one HttpServerRequestProvider built from
 * the base URL, authentication method and proxy settings. testConnection first runs
 * isJiraInstance, which GETs the server-info path and accepts only a 200 whose JSON body carries
 * every expected field. Only after that passes does it GET the session path to confirm the login.
 * Failures from either step come back as ConnectionResult values rather than exceptions, with the
 * HTTP status attached when a response was received.
 */
package com.soldara.xray.service.impl;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.service.XrayServerCredentials;
import com.soldara.xray.service.impl.bean.ConnectionResult;
import com.soldara.xray.service.impl.delegates.HttpRequestProvider;
import com.soldara.xray.service.impl.delegates.HttpServerRequestProvider;
import com.soldara.xray.service.impl.delegates.authentication.AuthenticationMethod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class XrayClientImpl implements XrayServerCredentials {

    /**
     * Appended to the provider's URL; a 200 here with a complete JSON body is the test for the
     * right kind of server.
     */
    private static final String JIRA_SERVER_INFO_PATH = "/rest/api/2/serverInfo";
    /**
     * Session path; a 200 here means the configured authentication was accepted, and any other
     * status is reported as a failure.
     */
    private static final String JIRA_SERVER_CURRENT_USER_PATH = "/rest/auth/1/session";
    private static final Logger logger = LogManager.getLogger(XrayClientImpl.class);
    /**
     * Built once in the constructor and used by every request, so the base URL and authentication
     * are fixed for the life of this client.
     */
    private final HttpServerRequestProvider httpProvider;

    public XrayClientImpl(String baseUrl, AuthenticationMethod authenticationMethod, HttpRequestProvider.ProxyBean proxyBean) {
        httpProvider = new HttpServerRequestProvider(baseUrl, authenticationMethod, proxyBean);
    }

    @Override
    public ConnectionResult testConnection() {
        // Starts as success and is replaced only when a step fails, so a fully passing check
        // returns this value.
        ConnectionResult result = ConnectionResult.connectionSuccessful();

        ConnectionResult jiraInstanceResult = isJiraInstance();
        if(!jiraInstanceResult.isSuccessful()) {
            // The earlier result may hold no status code (for example when its request threw), so
            // orElse(null) passes none on.
            result = ConnectionResult.connectionFailed("URL must be from a Jira instance (check if your /serverInfo endpoint is not blocked)", jiraInstanceResult.getStatusCode().orElse(null));
        } else {

            try(CloseableHttpResponse response = httpProvider.doGetRequest(getJiraURL() + JIRA_SERVER_CURRENT_USER_PATH)) {

                // Any status other than 200, such as 401 for rejected credentials, becomes a
                // failure built from the response itself.
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    result = ConnectionResult.connectionFailed(response);
                }

            } catch (XrayClientCoreGenericException | IOException e) {
                logger.error("An error occurred while connecting to Jira Server", e);
                // Provider and I/O exceptions are turned into a failed result instead of reaching
                // the caller.
                result = ConnectionResult.connectionFailed(e);
            }

        }

        return result;
    }

    @Override
    public ConnectionResult isJiraInstance() {
        try(CloseableHttpResponse response = httpProvider.doGetRequest(getJiraURL() + JIRA_SERVER_INFO_PATH)) {

            int statusCode = response.getStatusLine().getStatusCode();

            // Both checks are needed: a 200 from another kind of web server fails the body check,
            // and a body that isn't JSON throws inside isJiraServerInfoValid.
            if(statusCode == HttpStatus.SC_OK && isJiraServerInfoValid(response)) {
                return ConnectionResult.connectionSuccessful();
            } else {
                return ConnectionResult.connectionFailed("An error occurred while making the connection to Jira Server (isJiraInstance)", statusCode);
            }


        } catch (Exception e) {
            // Catching Exception also covers JSON parse errors from isJiraServerInfoValid, so this
            // method never throws; this failure carries no status code.
            logger.error("An error occurred while making the connection to Jira Server (isJiraInstance)", e);
            return ConnectionResult.connectionFailed("An error occurred while making the connection to Jira Server (isJiraInstance)");
        }
    }

    private boolean isJiraServerInfoValid(CloseableHttpResponse response) {
        try(InputStream content = response.getEntity().getContent()) {

            // Reading consumes the entity stream, which the try block then closes, so the body
            // can't be read a second time from this response.
            String body = IOUtils.toString(content, StandardCharsets.UTF_8.name());
            if(StringUtils.isNotBlank(body)) {

                // Only IOException is caught in this method, so a parse error on a non-JSON body
                // propagates to isJiraInstance.
                JSONObject obj = new JSONObject(body);

                // All serverInfo fields must be present
                return obj.has("baseUrl") && obj.has("version") && obj.has("versionNumbers") && obj.has("deploymentType")
                        && obj.has("buildNumber") && obj.has("buildDate") && obj.has("scmInfo") && obj.has("serverTitle");

            }

        } catch (IOException e) {
            logger.error("An error occurred while parsing response from Jira Server", e);
        }

        return false;
    }

    @Override
    public String getJiraURL() {
        return httpProvider.getJiraURL();
    }

    /**
     * Exposes the shared provider so other code, such as TestImporterDelegate, can send further
     * requests with the same URL and authentication.
     */
    public HttpRequestProvider getHttpProvider() {
        return httpProvider;
    }

}
