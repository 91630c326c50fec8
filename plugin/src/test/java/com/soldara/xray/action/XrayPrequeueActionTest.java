/*
 * Checks that the prequeue action copies the server details of each enabled import or export task
 * into the build's custom data, under the plan key plus the task id, with the password encrypted.
 * Each test creates a security service and ServerConfig, registers servers, wires them into the
 * action, and runs init and then call. It then compares the whole custom data map after decrypting
 * the password entries.
 */
package com.soldara.xray.action;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.security.XraySecurityServiceImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XrayPrequeueActionTest {

    /**
     * These are the only task keys the action picks up; the test expects a task with any other key
     * to be ignored even when its configuration names a server.
     */
    private static final String IMPORT_KEY = "com.soldara.plugins.xray-bamboo:importResultsTask";
    private static final String EXPORT_KEY = "com.soldara.plugins.xray-bamboo:exportCucumberFeaturesTask";

    /**
     * Saves a server, then finds its generated id by matching the name among getServers entries,
     * which map ids to names; names must therefore be unique within one test.
     */
    private static String addServer(ServerConfig serverConfig, String name, String address, String user, String password) {
        Map<String, String> server = new HashMap<>();
        server.put("name", name);
        server.put("serverAddress", address);
        server.put("user", user);
        server.put("password", password);
        serverConfig.savePluginSettings(server);
        for (Map.Entry<String, String> entry : serverConfig.getServers().entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        // Fails the test at once if saving produced no entry with that name.
        throw new AssertionError("not saved: " + name);
    }

    @Test
    void enabledXrayTasksGetTheirServerInCustomBuildData() {
        XraySecurityServiceImpl security = new XraySecurityServiceImpl(new EncryptionService(null));
        ServerConfig serverConfig = new ServerConfig(new PluginSettingsFactory(null), security);
        String first = addServer(serverConfig, "First", "http://jira-one.local", "alice", "secret-1");
        String second = addServer(serverConfig, "Second", "http://jira-two.local", "bob", "secret-2");

        // Four tasks cover the cases: an import that names its server under importServer, an
        // export that uses server, another plugin's task, and a disabled import. Only tasks 1 and
        // 2 should produce data.
        BuildContext buildContext = new BuildContext(new PlanResultKey(new PlanKey("PROJ-PLAN"), 7), "Project - Plan #7",
                new BuildDefinition(Arrays.asList(
                        new TaskDefinition(1, IMPORT_KEY, "import", true, Collections.singletonMap("importServer", first)),
                        new TaskDefinition(2, EXPORT_KEY, "export", true, Collections.singletonMap("server", second)),
                        new TaskDefinition(3, "com.example.other:script", "script", true, Collections.singletonMap("server", first)),
                        new TaskDefinition(4, IMPORT_KEY, "disabled import", false, Collections.singletonMap("importServer", first)))),
                new CurrentBuildResult());
        BuildLoggerManager loggerManager = new BuildLoggerManager();
        XrayPrequeueAction action = new XrayPrequeueAction();
        action.setServerConfig(serverConfig);
        action.setBuildLoggerManager(loggerManager);
        action.setXraySecurityService(security);

        // init must come before call, and call must return the same context it was given.
        action.init(buildContext);
        assertSame(buildContext, action.call());

        // the passwords are kept encrypted in the build data
        Map<String, String> data = new HashMap<>(buildContext.getBuildResult().getCustomBuildData());
        // Only the first password is checked for not being plain text. Both passwords are then
        // decrypted in place, so one map comparison checks every value.
        assertNotEquals("secret-1", data.get("PROJ-PLAN-1password"));
        data.put("PROJ-PLAN-1password", security.decrypt(data.get("PROJ-PLAN-1password")));
        data.put("PROJ-PLAN-2password", security.decrypt(data.get("PROJ-PLAN-2password")));
        Map<String, String> expected = new HashMap<>();
        expected.put("PROJ-PLAN-1serverAddress", "http://jira-one.local");
        expected.put("PROJ-PLAN-1user", "alice");
        expected.put("PROJ-PLAN-1password", "secret-1");
        expected.put("PROJ-PLAN-2serverAddress", "http://jira-two.local");
        expected.put("PROJ-PLAN-2user", "bob");
        expected.put("PROJ-PLAN-2password", "secret-2");
        // Comparing the full map also proves that tasks 3 and 4 added no keys at all.
        assertEquals(expected, data);
        // The build logger is looked up by plan result key and must contain a line naming the
        // export task's server.
        assertTrue(loggerManager.getLogger(buildContext.getPlanResultKey()).getLogEntries()
                .contains("Jira instance selected: http://jira-two.local"));
    }

    @Test
    void taskOfRemovedServerGetsBlankValues() {
        XraySecurityServiceImpl security = new XraySecurityServiceImpl(new EncryptionService(null));
        ServerConfig serverConfig = new ServerConfig(new PluginSettingsFactory(null), security);
        // The export task refers to a server id that was never saved.
        BuildContext buildContext = new BuildContext(new PlanResultKey(new PlanKey("PROJ-PLAN"), 8), "Project - Plan #8",
                new BuildDefinition(Collections.singletonList(
                        new TaskDefinition(1, EXPORT_KEY, "export", true, Collections.singletonMap("server", "removed-id")))),
                new CurrentBuildResult());
        XrayPrequeueAction action = new XrayPrequeueAction();
        action.setServerConfig(serverConfig);
        action.setBuildLoggerManager(new BuildLoggerManager());
        action.setXraySecurityService(security);

        action.init(buildContext);
        action.call();

        // A missing server still yields all three keys, each empty.
        Map<String, String> expected = new HashMap<>();
        expected.put("PROJ-PLAN-1serverAddress", "");
        expected.put("PROJ-PLAN-1user", "");
        expected.put("PROJ-PLAN-1password", "");
        Map<String, String> data = new HashMap<>(buildContext.getBuildResult().getCustomBuildData());
        // decrypt returns input that is not ciphertext unchanged, so this comparison passes
        // whether or not the empty password was stored encrypted.
        data.put("PROJ-PLAN-1password", security.decrypt(data.get("PROJ-PLAN-1password")));
        assertEquals(expected, data);
    }
}
