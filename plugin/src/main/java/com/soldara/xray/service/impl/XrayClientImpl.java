/*
 * Talks to a Jira Server instance through one HttpServerRequestProvider built from the URL,
 * username, password and proxy, and delegates every credential getter and setter to it.
 * testConnection and isJiraInstance each send one GET and judge the reply. Each then shuts the
 * provider down in a finally block, so a shutdown error can still turn the outcome into a failure.
 * The exporter and importer subclasses reuse the same provider through getHttpProvider.
 */
package com.soldara.xray.service.impl;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.service.XrayServerCredentials;
import com.soldara.xray.service.impl.bean.ConnectionResult;
import com.soldara.xray.service.impl.delegates.HttpRequestProvider;
import com.soldara.xray.service.impl.delegates.HttpServerRequestProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Implementation of XrayClient interface.
 */
public class XrayClientImpl implements XrayServerCredentials  {

  /**
   * Appended to the Jira URL by isJiraInstance to request the server metadata.
   */
  private static final String JIRA_SERVER_INFO_PATH = "/rest/api/2/serverInfo";
  private static final Logger logger = LogManager.getLogger(XrayClientImpl.class);
  private final HttpServerRequestProvider httpProvider;

  public XrayClientImpl(final String jiraUrl, final String username, final String password,
                        final HttpRequestProvider.ProxyBean proxy) {
    httpProvider = new HttpServerRequestProvider(jiraUrl, username, password, proxy);
  }

  @Override
  public ConnectionResult testConnection() {
    // Starts as success and is overwritten only by a non-200 status, a request error or a shutdown
    // error.
    ConnectionResult result = ConnectionResult.connectionSuccessful();

    try {
      // The returned response is ignored; the status check below reads the response the provider
      // kept from this request.
      httpProvider.doGetRequest(this.getJiraURL());
      if (this.getServerResponse().getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        result = ConnectionResult.connectionFailed(this.getServerResponse());
      }
    } catch (XrayClientCoreGenericException | IOException exception) {
      logger.error("An error occurred while connecting to Jira Server", exception);
      result = ConnectionResult.connectionFailed(exception);
    } finally {
      try {
        shutdown();
      } catch (IOException exc) {
        logger.error("An error occurred while closing the connection to Jira Server", exc);
        // Replaces even a successful result, so a failure to close reports the connection as
        // failed.
        result = ConnectionResult.connectionFailed(exc);
      }
    }

    return result;
  }

  /**
   * True when the address answers the serverInfo request with Jira's serverInfo; false on any
   * other answer or error.
   */
  public boolean isJiraInstance() {
    // Try-with-resources closes this response before the finally block shuts the provider down.
    try (CloseableHttpResponse response = httpProvider.doGetRequest(getJiraURL() + JIRA_SERVER_INFO_PATH)) {
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
        return false;
      }
      String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      if (StringUtils.isBlank(body)) {
        return false;
      }
      // A body that is not JSON makes this constructor throw, and the catch below turns that into
      // false.
      JSONObject obj = new JSONObject(body);
      // All serverInfo fields must be present
      return obj.has("baseUrl") && obj.has("version") && obj.has("versionNumbers") && obj.has("deploymentType")
              && obj.has("buildNumber") && obj.has("buildDate") && obj.has("scmInfo") && obj.has("serverTitle");
    } catch (Exception e) {
      logger.error("An error occurred while making the connection to Jira Server (isJiraInstance)", e);
      // Catches any Exception, so network, entity and parse errors all yield false instead of
      // propagating; a close failure in finally is only logged.
      return false;
    } finally {
      try {
        shutdown();
      } catch (IOException exc) {
        logger.error("An error occurred while closing the connection to Jira Server", exc);
      }
    }
  }

  void shutdown() throws IOException {
    httpProvider.shutdown();
  }

  @Override
  public String getJiraURL() {
    return httpProvider.getJiraURL();
  }

  @Override
  public String getUsername() {
    return  httpProvider.getUsername();
  }

  @Override
  public void setUsername(String username) {
    httpProvider.setUsername(username);
  }

  @Override
  public String getPassword() {
    return  httpProvider.getPassword();
  }

  @Override
  public void setPassword(String password) {
    httpProvider.setPassword(password);
  }

  /**
   * Returns the response the provider stored from its latest request; testConnection reads the
   * status code from here.
   */
  CloseableHttpResponse getServerResponse() {
    return httpProvider.getServerResponse();
  }

  /**
   * Replaces the stored response that getServerResponse, and through it testConnection, reads.
   */
  void setServerResponse(CloseableHttpResponse serverResponse) {
    httpProvider.setServerResponse(serverResponse);
  }

  public HttpRequestProvider getHttpProvider() {
    return httpProvider;
  }

}
