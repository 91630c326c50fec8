package com.soldara.xray;

import com.soldara.standin.JiraXrayStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the Jira/Xray stand-in on a free port for a test class; the cloud base URL points at it. */
public abstract class StandInTest {

    protected static JiraXrayStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new JiraXrayStandIn(0, "admin", "admin", "client-id", "client-secret");
        standIn.start();
        System.setProperty("xray.cloud.url", standIn.getBaseUrl());
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        System.clearProperty("xray.cloud.url");
        standIn.stop();
    }
}
