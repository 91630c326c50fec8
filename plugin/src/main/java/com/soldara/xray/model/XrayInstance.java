/*
 * Holds one server's address, user name and password in final fields set once by the constructor;
 * it only carries them and checks nothing, so a null or blank value passes through unchanged.
 */
package com.soldara.xray.model;

/**
 * The address and credentials of a configured Jira server, password decrypted.
 */
public class XrayInstance {

    private final String serverAddress;
    private final String username;
    private final String password;

    public XrayInstance(String serverAddress, String username, String password) {
        this.serverAddress = serverAddress;
        this.username = username;
        this.password = password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
