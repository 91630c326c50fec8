package com.soldara.xray.service;

import com.soldara.xray.service.impl.bean.TokenGenerationResult;

/**
 * Interface for getters and setters of cloud credentials.
 */
public interface XrayCloudCredentials extends XrayClient {

  /**
   * Generates a new token.
   */
  TokenGenerationResult getNewToken();

  /**
   * Credentials used to request a token; the cloud implementation throws when either one is blank.
   */
  String getClientId();

  void setClientId(String clientId);

  String getClientSecret();

  void setClientSecret(String clientSecret);
  
}
