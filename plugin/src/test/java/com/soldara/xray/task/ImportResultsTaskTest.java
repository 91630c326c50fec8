/*
 * Runs ImportResultsTask against the server at standIn.getBaseUrl(). writeReport puts a three-case
 * JUnit report under root/reports before each test. context fills the custom build data for task 5
 * and the task config with the format, file path and project CALC, and execute uploads the file
 * and logs the server's answer. The tests read the BuildLogger entries to check the success path
 * and three ways the task fails.
 */
package com.soldara.xray.task;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldara.xray.StandInTest;
import com.soldara.xray.security.XraySecurityServiceImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImportResultsTaskTest extends StandInTest {

    /**
     * Three test cases, one of them failing; all three are still expected among the imported
     * tests.
     */
    private static final String JUNIT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<testsuite name=\"CalculatorTest\" tests=\"3\" failures=\"1\">\n"
            + "  <testcase classname=\"CalculatorTest\" name=\"adds\" time=\"0.01\"/>\n"
            + "  <testcase classname=\"CalculatorTest\" name=\"subtracts\" time=\"0.01\"/>\n"
            + "  <testcase classname=\"CalculatorTest\" name=\"divides\" time=\"0.01\"><failure message=\"by zero\"/></testcase>\n"
            + "</testsuite>\n";

    private static final XraySecurityServiceImpl SECURITY = new XraySecurityServiceImpl(new EncryptionService(null));


    @TempDir
    Path root;

    @BeforeEach
    void writeReport() throws Exception {
        Files.createDirectories(root.resolve("reports"));
        Files.write(root.resolve("reports/junit.xml"), JUNIT.getBytes(StandardCharsets.UTF_8));
    }

    /** A task context whose custom build data holds what the pre-build action puts there for task 5. */
    private TaskContext context(String password, String filePath) {
        CurrentBuildResult buildResult = new CurrentBuildResult();
        Map<String, String> data = buildResult.getCustomBuildData();
        data.put("PROJ-PLAN-5serverAddress", standIn.getBaseUrl());
        data.put("PROJ-PLAN-5user", "admin");
        // The password is stored encrypted with SECURITY, the same service the task receives;
        // passing "wrong" stores a credential the server is expected to refuse.
        data.put("PROJ-PLAN-5password", SECURITY.encrypt(password));
        BuildContext buildContext = new BuildContext(new PlanResultKey(new PlanKey("PROJ-PLAN"), 1), "Plan #1",
                new BuildDefinition(Collections.emptyList()), buildResult);
        ConfigurationMap config = new ConfigurationMap();
        config.put("importServer", "row-1");
        config.put("format", "/junit");
        config.put("filePath", filePath);
        config.put("projectKey", "CALC");
        // Task id 5 must match the PROJ-PLAN-5 prefix of the data keys above.
        return new TaskContext(5, buildContext, new BuildLogger(), config, root.toFile());
    }

    @Test
    void uploadsResultsAndLogsTheAnswer() throws Exception {
        TaskContext context = context("admin", "reports/junit.xml");

        TaskResult result = new ImportResultsTask(SECURITY).execute(context);

        List<String> log = context.getBuildLogger().getLogEntries();
        assertEquals(TaskState.SUCCESS, result.getTaskState(), log.toString());
        // The task logs the answer after this prefix with the status in brackets, so the rest of
        // the line is the raw JSON body.
        String prefix = "Xray response: (200) ";
        String answer = log.stream().filter(line -> line.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError(log.toString())).substring(prefix.length());
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        // The key must be CALC followed by digits, which shows the project key from the config
        // reached the server.
        assertTrue(json.getAsJsonObject("testExecIssue").get("key").getAsString().matches("CALC-\\d+"), answer);
        assertEquals(3, json.getAsJsonObject("testIssues").getAsJsonArray("success").size(), answer);
        assertTrue(log.contains("Uploading content to Jira instance: " + standIn.getBaseUrl()), log.toString());
    }

    @Test
    void failsWithoutFileCredentialsOrAccess() throws Exception {
        // A nonexistent path gets the same message as a directory and fails the task.
        TaskContext missingFile = context("admin", "reports/none.xml");
        assertEquals(TaskState.FAILED, new ImportResultsTask(SECURITY).execute(missingFile).getTaskState());
        assertTrue(missingFile.getBuildLogger().getLogEntries().contains("ERROR: File path is a directory or the file doesn't exist"),
                missingFile.getBuildLogger().getLogEntries().toString());

        TaskContext noServer = context("admin", "reports/junit.xml");
        // Removing only the address is enough for the task to report no valid Jira instance.
        noServer.getBuildContext().getBuildResult().getCustomBuildData().remove("PROJ-PLAN-5serverAddress");
        assertEquals(TaskState.FAILED, new ImportResultsTask(SECURITY).execute(noServer).getTaskState());
        assertTrue(noServer.getBuildLogger().getLogEntries().stream().anyMatch(line -> line.startsWith("ERROR: No valid Jira instance")));

        // With the wrong password the task must fail and log an ERROR line mentioning the 401
        // status.
        TaskContext wrongPassword = context("wrong", "reports/junit.xml");
        assertEquals(TaskState.FAILED, new ImportResultsTask(SECURITY).execute(wrongPassword).getTaskState());
        assertTrue(wrongPassword.getBuildLogger().getLogEntries().stream().anyMatch(line -> line.startsWith("ERROR: ") && line.contains("401")),
                wrongPassword.getBuildLogger().getLogEntries().toString());
    }
}
