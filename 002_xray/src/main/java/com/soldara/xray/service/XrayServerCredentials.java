/*
 * Extends XrayClient with a read-only Jira URL and a settable username and password.
 */
package com.soldara.xray.service;

public interface XrayServerCredentials extends XrayClient {

    String getJiraURL();

    String getUsername();

    void setUsername(String username);

    String getPassword();

    void setPassword(String password);
}
