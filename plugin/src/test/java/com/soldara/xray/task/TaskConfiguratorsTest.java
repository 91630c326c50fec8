/*
 * Tests the import-results and export-Cucumber-features task configurators: the context maps they
 * fill for the create and edit forms, the task config they build from submitted form parameters,
 * and the field errors their validate methods report. Before every test, setUp saves one server
 * through ServerConfig and keeps the row id that ServerConfig assigned. The tests then pass that
 * id as the server value and expect it as the key of serverMap. The params and map helpers build
 * inputs from alternating key/value arguments, and fields reads each format's field configuration
 * out of the "formats" JSON string.
 */
package com.soldara.xray.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.security.XraySecurityServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskConfiguratorsTest {

    /**
     * One resolver is shared by all tests, and several expected error texts are looked up through
     * it, so those assertions follow whatever text it returns for each key.
     */
    private final I18nResolver i18n = new I18nResolver("xray-bamboo");
    private ServerConfig serverConfig;
    /**
     * ServerConfig generates this id when it saves the server, so setUp reads it back instead of
     * predicting it.
     */
    private String rowId;

    @BeforeEach
    void setUp() {
        // Each test gets a fresh config. In this shown EncryptionService a null home means no key
        // file, so the key lives only in memory for this instance.
        serverConfig = new ServerConfig(new PluginSettingsFactory(null), new XraySecurityServiceImpl(new EncryptionService(null)));
        Map<String, String> server = new HashMap<>();
        server.put("name", "Local");
        server.put("serverAddress", "http://jira.local");
        server.put("user", "admin");
        server.put("password", "admin");
        serverConfig.savePluginSettings(server);
        // Only one server has been saved, so the first key of getServers is its row id.
        rowId = serverConfig.getServers().keySet().iterator().next();
    }

    /**
     * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. Each value is wrapped in a one-element String[], the shape that
     * ActionParametersMap.getString unwraps.
     */
    private static ActionParametersMap params(String... fields) {
        ActionParametersMap params = new ActionParametersMap();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], new String[]{fields[i + 1]});
        }
        return params;
    }

    /**
     * Arguments alternate key and value; a repeated key keeps its last value.
     */
    private static Map<String, String> map(String... fields) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return map;
    }

    /** key -> configuration of each field of one format in the "formats" JSON (JSON null when unset). */
    private static Map<String, JsonElement> fields(JsonObject formats, String format) {
        Map<String, JsonElement> fields = new HashMap<>();
        // getAsJsonObject yields null for a format name that is not present, so a misspelled name
        // fails here with a NullPointerException rather than returning an empty map.
        for (JsonElement field : formats.getAsJsonObject(format).getAsJsonArray("configurableFields")) {
            JsonObject f = field.getAsJsonObject();
            fields.put(f.get("key").getAsString(), f.get("configuration"));
        }
        return fields;
    }

    @Test
    void importCreateAndEditContexts() {
        ImportResultsTaskConfigurator configurator = new ImportResultsTaskConfigurator(serverConfig, i18n);

        Map<String, Object> create = new HashMap<>();
        configurator.populateContextForCreate(create);
        // serverMap maps row id to display name, so the form lists names but submits ids.
        assertEquals(map(rowId, "Local"), create.get("serverMap"));
        @SuppressWarnings("unchecked")
        Map<String, String> formatList = (Map<String, String>) create.get("formatList");
        // formatList maps display name to the value stored as "format" in the task config; one
        // format maps to the empty string.
        assertEquals("/junit", formatList.get("JUnit XML"));
        assertEquals("", formatList.get("Xray JSON"));
        assertFalse(formatList.containsKey("xUnit XML") || formatList.containsKey("xUnit XML multipart"), formatList.toString());
        // Exactly 15 formats are expected once the two xUnit entries are left out.
        assertEquals(15, formatList.size());
        List<String> names = new ArrayList<>(formatList.keySet());
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(null);
        // The keys must already iterate in natural String order, so the form lists formats
        // alphabetically.
        assertEquals(sorted, names);
        JsonObject formats = JsonParser.parseString((String) create.get("formats")).getAsJsonObject();
        // "formats" is a JSON string keyed by the same display names as formatList.
        assertEquals(formatList.keySet(), formats.keySet());
        assertEquals("/junit", formats.getAsJsonObject("JUnit XML").get("suffix").getAsString());
        JsonArray junitFields = formats.getAsJsonObject("JUnit XML").getAsJsonArray("configurableFields");
        // The first configurable field of JUnit XML is expected to be the required filePath field
        // with the label "File Path".
        assertEquals("filePath", junitFields.get(0).getAsJsonObject().get("key").getAsString());
        assertTrue(junitFields.get(0).getAsJsonObject().get("required").getAsBoolean());
        assertEquals("File Path", junitFields.get(0).getAsJsonObject().get("label").getAsString());
        // The keys are sorted before comparing, so only the set of the multipart format's fields
        // is checked, not their order.
        assertEquals(Arrays.asList("filePath", "info"), sortedKeys(fields(formats, "JUnit XML multipart")));

        TaskDefinition saved = new TaskDefinition(3, "com.soldara.plugins.xray-bamboo:importResultsTask", "import", true,
                map("importServer", rowId, "format", "/junit", "filePath", "reports/junit.xml", "projectKey", "CALC",
                        "inputInfoSwitcher", "filePath"));
        Map<String, Object> edit = new HashMap<>();
        // The edit context is built from the saved task's configuration map.
        configurator.populateContextForEdit(edit, saved);
        assertEquals(map(rowId, "Local"), edit.get("serverMap"));
        assertEquals(formatList, edit.get("formatList"));
        assertEquals(rowId, edit.get("importServer"));
        assertEquals("/junit", edit.get("format"));
        assertEquals("filePath", edit.get("inputInfoSwitcher"));
        formats = JsonParser.parseString((String) edit.get("formats")).getAsJsonObject();
        Map<String, JsonElement> junit = fields(formats, "JUnit XML");
        // Saved values end up in the configuration of the format whose suffix equals the saved
        // format, here "/junit".
        assertEquals("reports/junit.xml", junit.get("filePath").getAsString());
        assertEquals("CALC", junit.get("projectKey").getAsString());
        // testExecKey was never saved, so its configuration stays null.
        assertNull(junit.get("testExecKey"));
        // other formats keep their defaults
        assertNull(fields(formats, "NUnit XML").get("filePath"));
        // The multipart format also has a filePath field, yet it is not filled, so saved values go
        // only to the selected format.
        assertNull(fields(formats, "JUnit XML multipart").get("filePath"));

        // a task saved without a format still opens for editing, every format with its defaults
        edit = new HashMap<>();
        configurator.populateContextForEdit(edit, new TaskDefinition(5, "com.soldara.plugins.xray-bamboo:importResultsTask", "import",
                true, map("importServer", rowId, "filePath", "reports/junit.xml")));
        // With no format saved, the context has no format value and no default is chosen for it.
        assertNull(edit.get("format"));
        // The saved filePath is then applied to no format at all.
        assertNull(fields(JsonParser.parseString((String) edit.get("formats")).getAsJsonObject(), "JUnit XML").get("filePath"));
    }

    private static List<String> sortedKeys(Map<String, JsonElement> fields) {
        List<String> keys = new ArrayList<>(fields.keySet());
        keys.sort(null);
        return keys;
    }

    @Test
    void exportCreateAndEditContexts() {
        ExportCucumberFeaturesTaskConfigurator configurator = new ExportCucumberFeaturesTaskConfigurator(serverConfig, i18n);

        Map<String, Object> create = new HashMap<>();
        configurator.populateContextForCreate(create);
        assertEquals(map(rowId, "Local"), create.get("serverMap"));

        Map<String, Object> edit = new HashMap<>();
        configurator.populateContextForEdit(edit, new TaskDefinition(4, "com.soldara.plugins.xray-bamboo:exportCucumberFeaturesTask",
                "export", true, map("server", rowId, "issues", "CALC-1;CALC-2", "filePath", "features")));
        assertEquals(map(rowId, "Local"), edit.get("serverMap"));
        // The export configurator copies the saved config keys into the context as they are.
        assertEquals(rowId, edit.get("server"));
        assertEquals("CALC-1;CALC-2", edit.get("issues"));
        // filter was never saved, so the context holds no value for it.
        assertNull(edit.get("filter"));
        assertEquals("features", edit.get("filePath"));
    }

    @Test
    void generateTaskConfigMaps() {
        // The "unrelated" parameter must not reach the result, so only known task fields are
        // copied.
        Map<String, String> importConfig = new ImportResultsTaskConfigurator(serverConfig, i18n).generateTaskConfigMap(
                params("importServer", rowId, "format", "/junit", "filePath", "reports/junit.xml", "projectKey", "CALC",
                        "inputInfoSwitcher", "filePath", "unrelated", "x"), null);
        Map<String, String> expected = map("importServer", rowId, "format", "/junit", "filePath", "reports/junit.xml",
                "projectKey", "CALC", "inputInfoSwitcher", "filePath");
        assertEquals(expected, importConfig);

        Map<String, String> exportConfig = new ExportCucumberFeaturesTaskConfigurator(serverConfig, i18n).generateTaskConfigMap(
                params("server", rowId, "issues", "CALC-1", "filter", "", "filePath", "features"), null);
        // An empty filter is kept as an empty string rather than dropped.
        assertEquals(map("server", rowId, "issues", "CALC-1", "filter", "", "filePath", "features"), exportConfig);
    }

    @Test
    void validateRefusesUpperPathsNoServerAndNoIssuesOrFilter() {
        ImportResultsTaskConfigurator importConfigurator = new ImportResultsTaskConfigurator(serverConfig, i18n);
        ErrorCollection errors = new ErrorCollection();
        // A server value of "-1" counts as no server chosen, and a path starting with ../ is
        // rejected.
        importConfigurator.validate(params("importServer", "-1", "format", "/junit", "filePath", "../junit.xml"), errors);
        // The whole error map is compared, so no other field, such as format, may get an error.
        assertEquals(map("importServer", i18n.getText("import-cucumber-features.serverpath-param-error-noconfig"),
                "filePath", i18n.getText("import-cucumber-features.filepath-param-error-upperdirectories")), errors.getErrors());
        // The message itself is expected to mention "../".
        assertTrue(errors.getErrors().get("filePath").contains("../"));
        errors = new ErrorCollection();
        importConfigurator.validate(params("importServer", rowId, "format", "/junit", "filePath", "reports/junit.xml"), errors);
        // The error map is passed as the failure message, so a failing run shows which field was
        // rejected.
        assertFalse(errors.hasAnyErrors(), errors.getErrors().toString());

        ExportCucumberFeaturesTaskConfigurator exportConfigurator = new ExportCucumberFeaturesTaskConfigurator(serverConfig, i18n);
        errors = new ErrorCollection();
        // a/../../x climbs above its start even though it begins with a subfolder. Empty issues
        // together with an empty filter is reported on the issues field.
        exportConfigurator.validate(params("server", "-1", "issues", "", "filter", "", "filePath", "a/../../x"), errors);
        // The server and issues messages are compared as literal text, while filePath goes through
        // the resolver.
        assertEquals(map("server", "Select a server configuration.", "issues", "Enter issue keys or a filter ID.",
                "filePath", i18n.getText("export-cucumber-features.filepath-param-error")), errors.getErrors());
        errors = new ErrorCollection();
        // Issue keys alone are enough without a filter, and an empty filePath is accepted.
        exportConfigurator.validate(params("server", rowId, "issues", "CALC-1", "filter", "", "filePath", ""), errors);
        assertFalse(errors.hasAnyErrors(), errors.getErrors().toString());
    }
}
