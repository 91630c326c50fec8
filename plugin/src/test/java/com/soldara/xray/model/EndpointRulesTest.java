/*
 * Pins the Endpoint lookups. By suffix the match is exact and case-sensitive: an empty suffix
 * gives XRAY and null gives null. By name the match ignores case but not spelling, so a display
 * label or a blank gives null.
 */
package com.soldara.xray.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class EndpointRulesTest {

    @Test
    void lookups() {
        assertEquals(Endpoint.XRAY, Endpoint.lookupBySuffix(""));
        assertEquals(Endpoint.JUNIT_MULTIPART, Endpoint.lookupBySuffix("/junit/multipart"));
        assertNull(Endpoint.lookupBySuffix("/JUNIT"));
        assertNull(Endpoint.lookupBySuffix(null));
        assertEquals(Endpoint.JUNIT_MULTIPART, Endpoint.lookupByName("junit_multipart"));
        assertEquals(Endpoint.XUNIT, Endpoint.lookupByName("XUNIT"));
        assertNull(Endpoint.lookupByName("JUnit XML"));
        assertNull(Endpoint.lookupByName(" "));
    }

}
