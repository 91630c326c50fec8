/*
 * Authenticates against Xray Cloud with either a ready token or a client ID and secret, all held
 * in one HttpCloudRequestProvider. getNewToken posts the ID and secret to the authenticate
 * endpoint and strips quotes from the reply body to get the token. It shuts the provider down
 * afterwards. The ID-and-secret constructor calls it once and stores the token on the provider;
 * testConnection calls it again but keeps only the connection result.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of XrayCloudCredentials interface.
 */
public class XrayCloudClientImpl implements XrayCloudCredentials {

  private static final Logger logger = LogManager.getLogger(XrayCloudClientImpl.class);
  private final HttpCloudRequestProvider httpProvider;

  /**
   * Constructor method to be used in case you have already a token.
   *
   * @param token       the token required to perform operations against the REST API.
   * @param proxyBean not null if proxy detected
   */
  public XrayCloudClientImpl(final String token, final HttpRequestProvider.ProxyBean proxyBean) {
    // No token request is made here, unlike the ID-and-secret constructor.
    this.httpProvider = new HttpCloudRequestProvider(token, proxyBean);
  }

  /**
   * Constructor method to be used in case you have a clientId and clientSecret.
   *
   * @param clientId       the clientId required to generate a token.
   * @param clientSecret   the clientSecret required to generate a token.
   * @param proxyBean not null if proxy detected
   */
  public XrayCloudClientImpl(final String clientId, final String clientSecret,
                        final HttpRequestProvider.ProxyBean proxyBean) {
    // The provider must hold the ID and secret before the next line runs, because getNewToken
    // reads them back from it.
    this.httpProvider = new HttpCloudRequestProvider(clientId, clientSecret, proxyBean);
    // Stores the token carried by the result whether or not generation succeeded, and drops the
    // connection details. A blank ID or secret makes this constructor throw.
    httpProvider.setToken(this.getNewToken().getToken());
  }

  @Override
  public ConnectionResult testConnection() {
    // Each call requests a fresh token but does not store it on the provider.
    return this.getNewToken().getConnectionResult();
  }

  @Override
  public TokenGenerationResult getNewToken() {
    TokenGenerationResult result;
    if (StringUtils.isBlank(this.getClientId()) || StringUtils.isBlank(this.getClientSecret())) {
      // Thrown before any request, so shutdown is not reached on this path; the method has no
      // throws clause, so this exception type is unchecked.
      throw new XrayClientCoreGenericException("No client ID or client secret defined.");
    } else {
      ResponseBodyMessageResolverDelegate resolverDelegate =
              new ResponseBodyMessageResolverDelegate();
      try {
        final StringBuilder builder = new StringBuilder();
        // Builds {"client_id":"<id>","client_secret":"<secret>"} by concatenation, inserting the
        // values as given.
        builder.append("{ \"client_id\": ")
                .append("\"").append(getClientId()).append("\",")
                .append("\"client_secret\":").append("\"").append(getClientSecret()).append("\"}");
        final StringEntity body = new StringEntity(builder.toString(), ContentType.APPLICATION_JSON);
        String authenticateEndPoint = this.httpProvider.getBaseUrl() + "/api/v1/authenticate";

        httpProvider.doPostRequest(authenticateEndPoint, body);

        if (this.getServerResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          // On a 200 reply every double quote is removed from the body; for example, a body of
          // "abc" in quotes becomes abc.
          String token = StringUtils.replace(resolverDelegate.resolveResponseBodyMessage(
                  this.getServerResponse()), "\"", "");
          result = TokenGenerationResult.successful(token);
        } else {
          result = TokenGenerationResult.failed(this.getServerResponse());
        }

      } catch (IOException exception) {
        logger.error("An error occurred while generating a new token", exception);
        // Only IOException is caught; any other runtime error propagates after the finally block
        // runs.
        result = TokenGenerationResult.failed(exception);
      } finally {
        try {
          shutdown();
        } catch (IOException exception) {
          logger.error("An error occurred while shutting down the connection", exception);
          // A close failure replaces even a successful token result.
          result = TokenGenerationResult.failed(exception);
        }
      }

      return result;

    }
  }

  void shutdown() throws IOException {
    this.httpProvider.shutdown();
  }

  @Override
  public String getClientId() {
    return httpProvider.getClientId();
  }

  @Override
  public void setClientId(String clientId) {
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

  /**
   * Returns the response the provider stored from its latest request; getNewToken reads its status
   * and body here.
   */
  CloseableHttpResponse getServerResponse() {
    return httpProvider.getServerResponse();
  }

  public HttpRequestProvider getHttpProvider() {
    return httpProvider;
  }

}
