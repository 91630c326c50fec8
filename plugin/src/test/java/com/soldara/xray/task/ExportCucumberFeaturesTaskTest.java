/*
 * Runs ExportCucumberFeaturesTask end to end with hand-built Bamboo context objects. context puts
 * the server address, user and encrypted password into the build's custom data under the plan key
 * plus task id 2, and fills the task config with the issue keys and the target folder. The task
 * downloads the feature zip and unpacks it below the working folder root. One test exports
 * features just imported into the server at standIn.getBaseUrl(); the others serve a hand-made zip
 * from a local HttpServer to check nested folders, an unknown key and an entry whose path leads
 * out of the target folder.
 */
package com.soldara.xray.task;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.soldara.xray.StandInTest;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.security.XraySecurityServiceImpl;
import com.soldara.xray.service.impl.XrayTestImporterImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportCucumberFeaturesTaskTest extends StandInTest {

    private static final String FEATURE = "Feature: Calculator\n\n"
            + "  Scenario: Add two numbers\n    Given 1 and 2\n    Then the sum is 3\n\n"
            + "  Scenario: Divide by zero\n    Given 1 and 0\n    Then an error is shown\n";

    /**
     * One service both encrypts the password placed in the build data and is handed to the task,
     * which reads the stored password back through it.
     */
    private static final XraySecurityServiceImpl SECURITY = new XraySecurityServiceImpl(new EncryptionService(null));


    @TempDir
    Path root;

    private TaskContext context(String serverAddress, String issues, String filePath) {
        CurrentBuildResult buildResult = new CurrentBuildResult();
        // Data keys are the plan key, the task id given to TaskContext below and the field name,
        // e.g. PROJ-PLAN-2user, so the id here must match that task id.
        buildResult.getCustomBuildData().put("PROJ-PLAN-2serverAddress", serverAddress);
        buildResult.getCustomBuildData().put("PROJ-PLAN-2user", "admin");
        buildResult.getCustomBuildData().put("PROJ-PLAN-2password", SECURITY.encrypt("admin"));
        BuildContext buildContext = new BuildContext(new PlanResultKey(new PlanKey("PROJ-PLAN"), 1), "Plan #1",
                new BuildDefinition(Collections.emptyList()), buildResult);
        ConfigurationMap config = new ConfigurationMap();
        config.put("server", "row-1");
        config.put("issues", issues);
        config.put("filter", "");
        config.put("filePath", filePath);
        // root is the working folder that filePath is resolved against.
        return new TaskContext(2, buildContext, new BuildLogger(), config, root.toFile());
    }

    @Test
    void unzipsExportedFeaturesIntoTheWorkFolder() throws Exception {
        XrayTestImporterImpl importer = new XrayTestImporterImpl(standIn.getBaseUrl(), "admin", "admin", null);
        String answer = importer.importFeatures("CALC", new FileStream("calc.feature",
                new ByteArrayInputStream(FEATURE.getBytes(StandardCharsets.UTF_8)), ContentType.TEXT_PLAIN)).getMessage();
        importer.shutdown();
        List<String> keys = new ArrayList<>();
        for (JsonElement test : JsonParser.parseString(answer).getAsJsonArray()) {
            keys.add(test.getAsJsonObject().get("key").getAsString());
        }
        // The two scenarios become two Tests, listed in scenario order; the check below relies on
        // that when it pairs keys[i] with scenarios[i].
        assertEquals(2, keys.size(), answer);

        // Keys are joined with ';' to form the task's issue list, and out/features is relative to
        // root.
        TaskContext context = context(standIn.getBaseUrl(), String.join(";", keys), "out/features");
        assertEquals(TaskState.SUCCESS, new ExportCucumberFeaturesTask(SECURITY).execute(context).getTaskState(),
                context.getBuildLogger().getLogEntries().toString());

        File folder = root.resolve("out/features").toFile();
        String[] scenarios = {"Add two numbers", "Divide by zero"};
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // Only the key suffix is matched because file names start with a position such as 1_,
            // and exactly one file must match each key.
            File[] files = folder.listFiles((dir, name) -> name.endsWith("_" + key + ".feature"));
            assertEquals(1, files.length, key);
            String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains(scenarios[i]), text);
        }
    }

    /** A server whose feature export answers the given zip. */
    private static HttpServer serveExport(ByteArrayOutputStream zip) throws Exception {
        // Port 0 picks a free port, read back later through getAddress; a backlog of 0 leaves the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only the export path answers, and every request there gets the same zip with status 200
        // and its exact length.
        server.createContext("/rest/raven/1.0/export/test", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip.toByteArray());
            }
        });
        server.start();
        return server;
    }

    @Test
    void directoryEntriesBecomeFolders() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Directory entries end in '/' and carry no data; the task must create them as folders
            // so the feature can be written under login/good.
            out.putNextEntry(new ZipEntry("login/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("login/good/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("login/good/1_CALC-1.feature"));
            out.write(FEATURE.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        HttpServer server = serveExport(zip);
        try {
            TaskContext context = context("http://localhost:" + server.getAddress().getPort(), "CALC-1", "features");
            assertEquals(TaskState.SUCCESS, new ExportCucumberFeaturesTask(SECURITY).execute(context).getTaskState(),
                    context.getBuildLogger().getLogEntries().toString());
            // The unpacked file must keep its folder path and match the zipped text exactly.
            assertEquals(FEATURE, new String(Files.readAllBytes(root.resolve("features/login/good/1_CALC-1.feature")), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void failsOnUnknownKeyAndOnAnEntryOutsideTheFolder() throws Exception {
        TaskContext unknown = context(standIn.getBaseUrl(), "NOPE-1", "features");
        // An unknown key must end the task as FAILED, with an ERROR log line that mentions 404,
        // rather than throw.
        assertEquals(TaskState.FAILED, new ExportCucumberFeaturesTask(SECURITY).execute(unknown).getTaskState());
        assertTrue(unknown.getBuildLogger().getLogEntries().stream().anyMatch(line -> line.startsWith("ERROR: ") && line.contains("404")),
                unknown.getBuildLogger().getLogEntries().toString());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry name starts with ../, so unpacking it under features would put it directly
            // in root.
            out.putNextEntry(new ZipEntry("../evil.feature"));
            out.write("Feature: Evil\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        HttpServer server = serveExport(zip);
        try {
            TaskContext escaping = context("http://localhost:" + server.getAddress().getPort(), "CALC-1", "features");
            assertEquals(TaskState.FAILED, new ExportCucumberFeaturesTask(SECURITY).execute(escaping).getTaskState());
            // The task must refuse the entry with exactly this log line and leave no evil.feature
            // in root.
            assertTrue(escaping.getBuildLogger().getLogEntries()
                    .contains("ERROR: Zip entry is outside of the target directory: ../evil.feature"),
                    escaping.getBuildLogger().getLogEntries().toString());
            assertFalse(root.resolve("evil.feature").toFile().exists());
        } finally {
            server.stop(0);
        }
    }
}
