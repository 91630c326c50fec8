package com.soldara.xray.service;

/**
 * Interface for getters and setters of Server credentials.
 */
public interface XrayServerCredentials extends XrayClient {

  /**
   * The URL has no setter and is fixed at construction; username and password can be replaced.
   */
  String getJiraURL();

  String getUsername();

  void setUsername(String username);

  String getPassword();

  void setPassword(String password);

}
