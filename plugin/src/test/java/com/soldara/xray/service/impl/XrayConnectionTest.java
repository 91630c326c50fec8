/*
 * Checks the connection probes of the Xray clients against the server at standIn.getBaseUrl().
 * Each test builds a fresh client, calls testConnection, isJiraInstance or getNewToken, and
 * compares the outcome for good and bad credentials or addresses.
 */
package com.soldara.xray.service.impl;

import com.soldara.xray.StandInTest;
import com.soldara.xray.service.impl.bean.ConnectionResult;
import com.soldara.xray.service.impl.bean.TokenGenerationResult;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XrayConnectionTest extends StandInTest {


    @Test
    void serverConnection() {
        assertTrue(new XrayClientImpl(standIn.getBaseUrl(), "admin", "admin", null).testConnection().isSuccessful());
        // A wrong password must come back as an unsuccessful ConnectionResult that carries the
        // HTTP status, so the failure shows as Optional.of(401) rather than as an exception.
        ConnectionResult wrong = new XrayClientImpl(standIn.getBaseUrl(), "admin", "wrong", null).testConnection();
        assertFalse(wrong.isSuccessful());
        assertEquals(Optional.of(401), wrong.getStatusCode());
    }

    @Test
    void jiraCheck() throws Exception {
        // Binding port 0 lets the system choose a free port, and the socket closes when the try
        // block ends, so isJiraInstance is expected to find nothing listening there.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // the admin page checks the address with a client built from the URL alone
        assertTrue(new XrayClientImpl(standIn.getBaseUrl(), null, null, null).isJiraInstance());
        // An unknown path on the same host and an address with nothing listening must both give
        // false rather than throw.
        assertFalse(new XrayClientImpl(standIn.getBaseUrl() + "/nothing", null, null, null).isJiraInstance());
        assertFalse(new XrayClientImpl("http://localhost:" + closedPort, null, null, null).isJiraInstance());
    }

    @Test
    void cloudTokenAndConnection() {
        XrayCloudClientImpl client = new XrayCloudClientImpl("client-id", "client-secret", null);
        TokenGenerationResult token = client.getNewToken();
        assertTrue(token.getConnectionResult().isSuccessful());
        assertTrue(client.testConnection().isSuccessful());

        // With a wrong secret the token request gives a null token, and testConnection reports the
        // 401 status instead.
        XrayCloudClientImpl wrong = new XrayCloudClientImpl("client-id", "wrong", null);
        assertNull(wrong.getNewToken().getToken());
        ConnectionResult failed = wrong.testConnection();
        assertFalse(failed.isSuccessful());
        assertEquals(Optional.of(401), failed.getStatusCode());
    }
}
