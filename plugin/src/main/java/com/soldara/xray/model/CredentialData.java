package com.soldara.xray.model;

/**
 * A stored server configuration as the admin page lists it; the password is not shown.
 */
public class CredentialData {

    private final String id;
    private final String name;
    private final String serverAddress;
    private final String user;

    public CredentialData(String id, String name, String serverAddress, String user) {
        this.id = id;
        this.name = name;
        this.serverAddress = serverAddress;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getUser() {
        return user;
    }
}
