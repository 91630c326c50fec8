/*
 * Runs cloud imports against the server started by StandInTest, after writing each result file
 * into a temporary folder. One test signs in with client id and secret, and another uses a token
 * fetched separately through XrayCloudClientImpl. The third expects three upload kinds to throw
 * NotImplementedException in the cloud importer. Answers are checked with the helper and sample
 * JUnit XML shared from XrayServerImportTest.
 */
package com.soldara.xray.service.impl;

import com.soldara.xray.StandInTest;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.FilePath;
import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.soldara.xray.service.impl.XrayServerImportTest.JUNIT_XML;
import static com.soldara.xray.service.impl.XrayServerImportTest.assertAnswer;
import static org.junit.jupiter.api.Assertions.assertThrows;

class XrayCloudImportTest extends StandInTest {

    /**
     * Static so the static file helper can use it; JUnit fills it once for the whole class.
     */
    @TempDir
    static Path dir;

    private static FilePath file(String name, String text) throws Exception {
        Path path = Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        // Every file gets the JUnit results media type, whatever its content.
        return new FilePath(path.toString(), Endpoint.JUNIT.getResultsMediaType());
    }

    @Test
    void junitWithClientIdAndSecret() throws Exception {
        // raw body: the stand-in refuses XML without projectKey in the query
        XrayImporterCloudImpl importer = new XrayImporterCloudImpl("client-id", "client-secret", null);
        assertAnswer(importer.uploadJUnitResults(file("junit.xml", JUNIT_XML), "CJ", null, null, null, null, null), "CJ", 3);
    }

    @Test
    void xunitWithToken() throws Exception {
        // A separate client fetches the token first, so this test also covers the token request on
        // its own.
        String token = new XrayCloudClientImpl("client-id", "client-secret", null).getNewToken().getToken();
        XrayImporterCloudImpl importer = new XrayImporterCloudImpl(token, null);
        String xunit = "<assemblies><assembly><collection><test name=\"a\"/><test name=\"b\"/></collection></assembly></assemblies>";
        // The sample xUnit document holds two test elements, and 2 is the count passed to
        // assertAnswer.
        assertAnswer(importer.uploadXUnitResults(file("xunit.xml", xunit), "CX", null, null, null, null, null), "CX", 2);
    }

    @Test
    void behaveAndBundleRefused() throws Exception {
        XrayImporterCloudImpl importer = new XrayImporterCloudImpl("client-id", "client-secret", null);
        FilePath results = file("refused.json", "[]");
        assertThrows(NotImplementedException.class, () -> importer.uploadBehaveResults(results));
        assertThrows(NotImplementedException.class, () -> importer.uploadBehaveMultipartResults(results, results));
        assertThrows(NotImplementedException.class, () -> importer.uploadBundledResults(results));
    }
}
