/*
 * Round-trips Cucumber features through the Server and Cloud clients. importFeature uploads a
 * generated two-scenario feature and collects the new Test keys from the JSON answer.
 * exportFeatures then downloads those Tests again, once by key list and once by filter, and
 * compares the zip entry names. The static featureImports counter is bumped on every import made
 * by this class, and exportFeatures uses its value as the filter; importFeature is synchronized,
 * so each increment happens together with its upload.
 */
package com.soldara.xray.service.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.soldara.xray.StandInTest;
import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayExporter;
import com.soldara.xray.service.XrayTestImporter;
import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XrayFeatureExportImportTest extends StandInTest {

    /**
     * The %s becomes the feature name, and the two scenarios (one plain, one outline) are why
     * importFeature expects exactly two keys back.
     */
    static final String FEATURE = "Feature: %s\n\n  Scenario: first\n    Given a\n\n  Scenario Outline: second\n    When <b>\n";

    /**
     * Number of feature imports made so far in this class, e.g. 3 when the two imports of
     * importFeatures ran before the EX import; exportFeatures expects the filter with that number
     * to select the Tests of the latest import.
     */
    static int featureImports;

    /** Imports a feature with two scenarios and gives the keys of its new Tests. */
    private static synchronized List<String> importFeature(XrayTestImporter importer, String project, String feature) {
        UploadResult result = importer.importFeatures(project, new FileStream(feature + ".feature",
                new ByteArrayInputStream(String.format(FEATURE, feature).getBytes(StandardCharsets.UTF_8)), ContentType.TEXT_PLAIN));
        featureImports++;
        assertEquals(200, result.getStatusCode());
        List<String> keys = new ArrayList<>();
        // The answer is a JSON array with one object per created Test; only its key field is read,
        // and each key must carry the project prefix, e.g. FS-1 for project FS.
        JsonArray answer = JsonParser.parseString(result.getMessage()).getAsJsonArray();
        answer.forEach(issue -> keys.add(issue.getAsJsonObject().get("key").getAsString()));
        keys.forEach(key -> assertTrue(key.startsWith(project + "-"), key));
        assertEquals(2, keys.size());
        return keys;
    }

    /**
     * Reads the entry names in zip order without reading their contents; closing the
     * ZipInputStream in the try block also closes the given stream.
     */
    private static List<String> entryNames(InputStream zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void importFeatures() {
        // The same helper runs against both importer kinds, each with its own project key, so
        // their Tests stay apart.
        importFeature(new XrayTestImporterImpl(standIn.getBaseUrl(), "admin", "admin", null), "FS", "Server login");
        importFeature(new XrayTestImporterCloudImpl("client-id", "client-secret", null), "FC", "Cloud login");
    }

    @Test
    void exportFeatures() throws Exception {
        List<String> keys = importFeature(new XrayTestImporterImpl(standIn.getBaseUrl(), "admin", "admin", null), "EX", "Checkout");
        // Read right after this test's own import, so the value numbers that import.
        String filter = String.valueOf(featureImports);
        XrayExporter[] exporters = {new XrayExporterImpl(standIn.getBaseUrl(), "admin", "admin", null),
                new XrayExporterCloudImpl("client-id", "client-secret", null)};
        for (XrayExporter exporter : exporters) {
            // Each exporter is asked twice, by the two keys joined with ';' and by the filter, and
            // both zips must hold the same two entries named position_key.feature in key order,
            // e.g. 1_EX-1.feature then 2_EX-2.feature.
            for (InputStream zip : new InputStream[]{exporter.downloadFeatures(keys.get(0) + ";" + keys.get(1), null, "true"),
                    exporter.downloadFeatures(null, filter, "true")}) {
                assertEquals(Arrays.asList("1_" + keys.get(0) + ".feature", "2_" + keys.get(1) + ".feature"), entryNames(zip));
            }
            // An unknown key must raise XrayClientCoreGenericException whose message names both
            // the 404 status and the key, rather than yield an empty zip.
            XrayClientCoreGenericException e = assertThrows(XrayClientCoreGenericException.class,
                    () -> exporter.downloadFeatures("EX-999", null, "true"));
            assertTrue(e.getMessage().contains("404") && e.getMessage().contains("EX-999"), e.getMessage());
        }
    }
}
