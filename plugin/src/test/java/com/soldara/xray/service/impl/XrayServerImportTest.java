/*
 * Drives XrayImporterImpl through each result upload format against the server at
 * standIn.getBaseUrl(). file writes a report into the shared temporary folder and wraps it as a
 * FilePath with the endpoint's media type, the importer posts it, and assertAnswer reads the JSON
 * answer for the created Test Execution key and the count of imported tests. The last test checks
 * the input rules that make the importer refuse a call before any request is sent.
 */
package com.soldara.xray.service.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldara.xray.StandInTest;
import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.FilePath;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.StringContent;
import com.soldara.xray.model.UploadResult;
import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XrayServerImportTest extends StandInTest {

    /**
     * Xray JSON report with two tests; %s sets the project, which assertAnswer then expects as the
     * prefix of the Test Execution key.
     */
    static final String XRAY_JSON = "{\"info\":{\"project\":\"%s\"},\"tests\":[{\"testKey\":\"A\"},{\"testKey\":\"B\"}]}";
    /**
     * Three test cases, so each upload of this report expects three imported tests.
     */
    static final String JUNIT_XML = "<testsuite><testcase name=\"a\"/><testcase name=\"b\"/><testcase name=\"c\"/></testsuite>";
    /**
     * Two features with two elements and one element, giving the three tests expected from the
     * Cucumber upload.
     */
    static final String CUCUMBER_JSON = "[{\"name\":\"f1\",\"elements\":[{},{}]},{\"name\":\"f2\",\"elements\":[{}]}]";

    /**
     * Static, so a single folder is shared by every test in the class; each test writes under its
     * own file name, so no test overwrites another's file.
     */
    @TempDir
    static Path dir;

    private XrayImporterImpl importer() {
        return new XrayImporterImpl(standIn.getBaseUrl(), "admin", "admin", null);
    }

    private static FilePath file(String name, String text, Endpoint endpoint) throws Exception {
        // Files.write creates or truncates the file and answers its path, which FilePath receives
        // as a string.
        Path path = Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        return new FilePath(path.toString(), endpoint.getResultsMediaType());
    }

    /** Checks the answer names a Test Execution of the project and the given number of tests. */
    static void assertAnswer(UploadResult result, String project, int tests) {
        assertEquals(200, result.getStatusCode());
        JsonObject answer = JsonParser.parseString(result.getMessage()).getAsJsonObject();
        assertTrue(answer.getAsJsonObject("testExecIssue").get("key").getAsString().startsWith(project + "-"), result.getMessage());
        // success lists the imported tests; e.g. a bundle of the three-case JUnit report and the
        // two-test Xray report expects 5.
        assertEquals(tests, answer.getAsJsonObject("testIssues").getAsJsonArray("success").size());
    }

    @Test
    void xrayJsonRaw() throws Exception {
        // Only the file part is given and the query map is empty, so the expected project XJ can
        // only come from the report's info block.
        Map<DataParameter, Content> parts = new EnumMap<>(DataParameter.class);
        parts.put(DataParameter.FILEPATH, file("xray.json", String.format(XRAY_JSON, "XJ"), Endpoint.XRAY));
        assertAnswer(importer().uploadResults(Endpoint.XRAY, parts, Collections.<QueryParameter, String>emptyMap()), "XJ", 2);
    }

    @Test
    void cucumberMultipartWithInfo() throws Exception {
        // The info part is a Jira issue JSON naming project CU, sent with the media type that
        // CUCUMBER_MULTIPART defines for that field.
        Content info = new StringContent("{\"fields\":{\"project\":{\"key\":\"CU\"}}}", Endpoint.CUCUMBER_MULTIPART.getInfoFieldMediaType());
        UploadResult result = importer().uploadCucumberMultipartResults(
                file("cucumber.json", CUCUMBER_JSON, Endpoint.CUCUMBER_MULTIPART), info);
        assertAnswer(result, "CU", 3);
    }

    @Test
    void junitWithProjectKey() throws Exception {
        // Only the project key JU and one further argument, a value containing a space, are set;
        // all the others are null.
        UploadResult result = importer().uploadJUnitResults(file("junit.xml", JUNIT_XML, Endpoint.JUNIT),
                "JU", null, null, null, "1.0 rc", null);
        assertAnswer(result, "JU", 3);
    }

    @Test
    void bundle() throws Exception {
        Path zip = dir.resolve("bundle.zip");
        // The try block closes the stream before the upload so the zip is complete on disk; each
        // putNextEntry call closes the previous entry itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("junit.xml"));
            out.write(JUNIT_XML.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("xray.json"));
            out.write(String.format(XRAY_JSON, "BU").getBytes(StandardCharsets.UTF_8));
        }
        // Five tests are expected, three from junit.xml and two from xray.json, with the Test
        // Execution in BU, the project named in the Xray JSON.
        assertAnswer(importer().uploadBundledResults(new FilePath(zip.toString(), Endpoint.BUNDLE.getResultsMediaType())), "BU", 5);
    }

    @Test
    void refusedBeforeAnyRequest() throws Exception {
        // an address where nothing listens: any request would fail with a connection error instead
        XrayImporterImpl nowhere = new XrayImporterImpl("http://localhost:1", "admin", "admin", null);
        // The report file exists, so the refusal below must come from the key check and not from a
        // file check.
        FilePath junit = file("refused.xml", JUNIT_XML, Endpoint.JUNIT);
        XrayClientCoreGenericException e = assertThrows(XrayClientCoreGenericException.class,
                () -> nowhere.uploadJUnitResults(junit, " ", "", null, null, null, null));
        assertTrue(e.getMessage().contains("Please provide a project key or test exec key"), e.getMessage());
        // uploadXUnitResults throws NotImplementedException even though a project key is given.
        assertThrows(NotImplementedException.class, () -> nowhere.uploadXUnitResults(junit, "XU", null, null, null, null, null));
    }
}
