package com.soldara.xray.service;

import com.soldara.xray.service.impl.bean.ConnectionResult;

/**
 * Interface that contains resources of Jira that must be used to communicate with the java
 * repository.
 */
public interface XrayClient {

  /**
   * Method used to test the connection with the Jira server.
   *
   * @return a ConnectionResult containing an identifier of the success or failure of the 
   * connection, the http code (if connection may be maintained) and a possible reason of failure
   */
  ConnectionResult testConnection();

}
