package com.soldara.xray.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

    @Test
    void formatFieldsConfiguration() {
        FormatBean format = Endpoint.JUNIT.toBean();
        Map<String, String> config = new HashMap<>();
        config.put("filePath", "reports/junit.xml");
        config.put("projectKey", "DEMO");
        config.put("unrelated", "x");
        format.setFieldsConfiguration(config);
        // the task form reads the fields as Gson makes them
        JsonArray fields = new Gson().toJsonTree(format).getAsJsonObject().getAsJsonArray("configurableFields");
        assertEquals(7, fields.size());
        JsonObject filePath = fields.get(0).getAsJsonObject();
        assertEquals("filePath", filePath.get("key").getAsString());
        assertEquals("reports/junit.xml", filePath.get("configuration").getAsString());
        assertEquals("DEMO", fields.get(1).getAsJsonObject().get("configuration").getAsString());
        assertFalse(fields.get(2).getAsJsonObject().has("configuration"));
    }
}
