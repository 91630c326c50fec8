/*
 * Stand-in for a Jira server with the Xray app and for the Xray cloud API: a small HTTP server
 * (Jetty, one servlet) that parses the reports and features it receives and answers from them.
 * Run it by itself (main: port user password clientId clientSecret) or in-process from tests
 * (port 0 picks a free port).
 */
package com.soldara.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class JiraXrayStandIn {
    private static final String RAVEN = "/rest/raven/1.0";
    private static final List<String> SUFFIXES = Arrays.asList("", "/multipart", "/cucumber", "/cucumber/multipart",
            "/behave", "/behave/multipart", "/junit", "/junit/multipart", "/nunit", "/nunit/multipart", "/robot",
            "/robot/multipart", "/bundle", "/testng", "/testng/multipart", "/xunit", "/xunit/multipart");
    private static final String[] TEST_TAGS = {"testcase", "test-case", "test-method", "test"};

    private final int port;
    private final String user;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final String startedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private Server server;

    // State, guarded by this.
    private final Map<String, Integer> counters = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    /**
     * Tests from feature imports live only in memory and are lost when the server stops; execution
     * imports keep nothing but the keys they use up, whereas Xray records the results.
     */
    private final Map<String, StoredTest> tests = new LinkedHashMap<>();
    private final List<List<String>> featureImports = new ArrayList<>();

    public JiraXrayStandIn(int port, String user, String password, String clientId, String clientSecret) {
        this.port = port;
        this.user = user;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        JiraXrayStandIn standIn = new JiraXrayStandIn(port,
                args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "admin",
                args.length > 3 ? args[3] : "client-id", args.length > 4 ? args[4] : "client-secret");
        standIn.start();
        System.out.println("Jira/Xray stand-in at " + standIn.getBaseUrl());
        standIn.server.join();
    }

    public void start() throws Exception {
        server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        ServletHolder holder = new ServletHolder(new StandInServlet());
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    /** A Test made from one scenario of an imported feature. */
    private static class StoredTest {
        final String feature;
        final String scenario;

        StoredTest(String feature, String scenario) {
            this.feature = feature;
            this.scenario = scenario;
        }
    }

    /** A request the stand-in refuses: status and message. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private class StandInServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI();
            String method = req.getMethod();
            try {
                if (method.equals("GET") && (path.equals("/") || path.isEmpty())) {
                    checkBasic(req);
                    resp.setContentType("text/plain; charset=UTF-8");
                    resp.getWriter().print("Jira/Xray stand-in\n");
                } else if (method.equals("GET") && path.equals("/rest/api/2/serverInfo")) {
                    sendJson(resp, serverInfo());
                } else if (method.equals("POST") && path.startsWith(RAVEN + "/import/execution")
                        && SUFFIXES.contains(path.substring((RAVEN + "/import/execution").length()))) {
                    checkBasic(req);
                    sendJson(resp, importExecution(req, path.substring((RAVEN + "/import/execution").length())));
                } else if (method.equals("GET") && path.equals(RAVEN + "/export/test")) {
                    checkBasic(req);
                    sendZip(resp, export(req));
                } else if (method.equals("POST") && path.equals(RAVEN + "/import/feature")) {
                    checkBasic(req);
                    sendJson(resp, importFeature(req));
                } else if (method.equals("POST") && path.equals("/api/v1/authenticate")) {
                    sendJson(resp, authenticate(req));
                } else if (method.equals("POST") && path.startsWith("/api/v1/import/execution")
                        && SUFFIXES.contains(path.substring("/api/v1/import/execution".length()))) {
                    checkBearer(req);
                    sendJson(resp, importExecution(req, path.substring("/api/v1/import/execution".length())));
                } else if (method.equals("GET") && path.equals("/api/v1/export/cucumber")) {
                    checkBearer(req);
                    sendZip(resp, export(req));
                } else if (method.equals("POST") && path.equals("/api/v1/import/feature")) {
                    checkBearer(req);
                    sendJson(resp, importFeature(req));
                } else {
                    throw new Refusal(404, "No route for " + method + " " + path);
                }
            } catch (Refusal refusal) {
                JsonObject error = new JsonObject();
                error.addProperty("error", refusal.getMessage());
                resp.setStatus(refusal.status);
                if (refusal.status == 401) {
                    resp.setHeader("WWW-Authenticate", path.startsWith("/api/") ? "Bearer" : "Basic realm=\"stand-in\"");
                }
                sendJson(resp, error);
            }
        }
    }

    private void sendJson(HttpServletResponse resp, JsonElement json) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().print(gson.toJson(json));
    }

    private void sendZip(HttpServletResponse resp, byte[] zip) throws IOException {
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachment; filename=\"features.zip\"");
        resp.getOutputStream().write(zip);
    }

    // ---- authentication

    private void checkBasic(HttpServletRequest req) throws Refusal {
        String header = req.getHeader("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                if (pair.equals(user + ":" + password)) {
                    return;
                }
            } catch (IllegalArgumentException ignored) {
                // not Base64: refused below
            }
        }
        throw new Refusal(401, "Basic authentication with a valid user is required");
    }

    private void checkBearer(HttpServletRequest req) throws Refusal {
        String header = req.getHeader("Authorization");
        boolean known;
        synchronized (this) {
            known = header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7).trim());
        }
        if (!known) {
            throw new Refusal(401, "A Bearer token from /api/v1/authenticate is required");
        }
    }

    private JsonElement authenticate(HttpServletRequest req) throws IOException, Refusal {
        JsonObject body;
        try {
            body = new JsonParser().parse(new String(readAll(req.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(401, "Client id and secret are required as JSON");
        }
        if (!clientId.equals(string(body, "client_id")) || !clientSecret.equals(string(body, "client_secret"))) {
            throw new Refusal(401, "Unknown client id or wrong client secret");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        // The token is random bytes, kept until the server stops and not a JWT like the tokens
        // Xray cloud issues.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        synchronized (this) {
            tokens.add(token);
        }
        return gson.toJsonTree(token);
    }

    // ---- serverInfo

    private JsonElement serverInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("baseUrl", getBaseUrl());
        // Fixed version numbers; buildDate is when this object was made and scmInfo a hash of its
        // class name, where Jira gives its real build date and source revision.
        info.addProperty("version", "8.20.0");
        JsonArray numbers = new JsonArray();
        numbers.add(8);
        numbers.add(20);
        numbers.add(0);
        info.add("versionNumbers", numbers);
        info.addProperty("deploymentType", "Server");
        info.addProperty("buildNumber", 820000);
        info.addProperty("buildDate", startedAt);
        info.addProperty("scmInfo", Integer.toHexString(JiraXrayStandIn.class.getName().hashCode()));
        info.addProperty("serverTitle", "Jira/Xray stand-in");
        return info;
    }

    // ---- import execution

    private JsonElement importExecution(HttpServletRequest req, String suffix) throws IOException, Refusal {
        boolean multipart = isMultipart(req);
        byte[] report;
        JsonObject info = null;
        if (multipart) {
            // Any of these part names works on both APIs and a testInfo part is ignored, while
            // Xray server expects file and Xray cloud expects results.
            Part part = part(req, "file");
            if (part == null) part = part(req, "result");
            if (part == null) part = part(req, "results");
            if (part == null) {
                throw new Refusal(400, "The multipart request has no results part (file, result or results)");
            }
            report = readAll(part.getInputStream());
            Part infoPart = part(req, "info");
            if (infoPart != null) {
                info = parseObject(readAll(infoPart.getInputStream()), "info");
            }
        } else {
            report = readAll(req.getInputStream());
        }

        String kind = suffix.startsWith("/bundle") ? "zip"
                : suffix.isEmpty() || suffix.equals("/multipart") ? "xray"
                : suffix.startsWith("/cucumber") || suffix.startsWith("/behave") ? "features" : "xml";
        String projectKey = req.getParameter("projectKey");
        String testExecKey = req.getParameter("testExecKey");
        if (kind.equals("xml") && !multipart && blank(projectKey) && blank(testExecKey)) {
            throw new Refusal(400, "projectKey or testExecKey is required for XML results");
        }

        Report parsed = new Report();
        count(kind, report, parsed);

        if (blank(testExecKey)) testExecKey = parsed.testExecutionKey;
        String project = projectKey;
        if (blank(project) && info != null) project = projectOfInfo(info);
        if (blank(project)) project = parsed.project;
        if (blank(project) && !blank(testExecKey)) project = projectOfKey(testExecKey);
        if (blank(project) && !blank(parsed.testKey)) project = projectOfKey(parsed.testKey);
        if (blank(project)) {
            throw new Refusal(400, "No project: give projectKey or testExecKey, an info part with the project,"
                    + " or an Xray JSON report with info.project, testExecutionKey or a testKey in its first test");
        }

        JsonObject answer = new JsonObject();
        JsonArray success = new JsonArray();
        synchronized (this) {
            answer.add("testExecIssue", blank(testExecKey) ? issue(newKey(project)) : issue(testExecKey));
            // Every counted test gets a new key, even one the report names by testKey, where Xray
            // updates the existing Test.
            for (int i = 0; i < parsed.tests; i++) {
                success.add(issue(newKey(project)));
            }
        }
        JsonObject testIssues = new JsonObject();
        testIssues.add("success", success);
        answer.add("testIssues", testIssues);
        return answer;
    }

    /** What a results report holds: its tests and the execution key / project / first test key it names. */
    private static class Report {
        int tests;
        String testExecutionKey;
        String project;
        String testKey;
    }

    private void count(String kind, byte[] data, Report report) throws Refusal {
        if (kind.equals("xray")) {
            JsonObject json = parseObject(data, "Xray JSON");
            if (json.has("tests") && json.get("tests").isJsonArray()) {
                JsonArray tests = json.getAsJsonArray("tests");
                report.tests += tests.size();
                if (blank(report.testKey) && tests.size() > 0 && tests.get(0).isJsonObject()) {
                    report.testKey = string(tests.get(0).getAsJsonObject(), "testKey");
                }
            }
            if (blank(report.testExecutionKey)) report.testExecutionKey = string(json, "testExecutionKey");
            if (blank(report.project) && json.has("info") && json.get("info").isJsonObject()) {
                report.project = string(json.getAsJsonObject("info"), "project");
            }
        } else if (kind.equals("features")) {
            JsonElement json = parseJson(data, "Cucumber/Behave JSON");
            if (!json.isJsonArray()) {
                throw new Refusal(400, "Cucumber/Behave JSON must be an array of features");
            }
            for (JsonElement feature : json.getAsJsonArray()) {
                if (feature.isJsonObject() && feature.getAsJsonObject().has("elements")
                        && feature.getAsJsonObject().get("elements").isJsonArray()) {
                    report.tests += feature.getAsJsonObject().getAsJsonArray("elements").size();
                }
            }
        } else if (kind.equals("xml")) {
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
            } catch (Exception e) {
                throw new Refusal(400, "Unparsable XML report: " + e.getMessage());
            }
            for (String tag : TEST_TAGS) {
                report.tests += document.getElementsByTagName(tag).getLength();
            }
        } else {
            Map<String, byte[]> entries = unzip(data);
            if (entries.isEmpty()) {
                throw new Refusal(400, "Unparsable bundle: not a zip with entries");
            }
            for (byte[] entry : entries.values()) {
                String text = new String(entry, StandardCharsets.UTF_8).trim();
                count(text.startsWith("<") ? "xml" : text.startsWith("[") ? "features" : "xray", entry, report);
            }
        }
    }

    /** The project of an issue key: what comes before its last "-". */
    private static String projectOfKey(String key) {
        return key.contains("-") ? key.substring(0, key.lastIndexOf('-')) : key;
    }

    private String projectOfInfo(JsonObject info) {
        try {
            return info.getAsJsonObject("fields").getAsJsonObject("project").get("key").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- feature import and export

    private JsonElement importFeature(HttpServletRequest req) throws IOException, Refusal {
        String project = req.getParameter("projectKey");
        if (blank(project)) {
            throw new Refusal(400, "projectKey is required");
        }
        Part part = isMultipart(req) ? part(req, "file") : null;
        if (part == null) {
            throw new Refusal(400, "The multipart part \"file\" is required");
        }
        byte[] data = readAll(part.getInputStream());
        List<String> texts = new ArrayList<>();
        if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
            for (Map.Entry<String, byte[]> entry : unzip(data).entrySet()) {
                if (entry.getKey().endsWith(".feature")) {
                    texts.add(new String(entry.getValue(), StandardCharsets.UTF_8));
                }
            }
        } else {
            texts.add(new String(data, StandardCharsets.UTF_8));
        }
        List<StoredTest> found = new ArrayList<>();
        for (String text : texts) {
            parseFeature(text, found);
        }
        if (found.isEmpty()) {
            throw new Refusal(400, "No Scenario found in the uploaded features");
        }

        JsonArray answer = new JsonArray();
        synchronized (this) {
            List<String> keys = new ArrayList<>();
            for (StoredTest test : found) {
                String key = newKey(project);
                tests.put(key, test);
                keys.add(key);
                JsonObject issue = issue(key);
                JsonObject type = new JsonObject();
                type.addProperty("name", "Test");
                issue.add("issueType", type);
                answer.add(issue);
            }
            featureImports.add(keys);
        }
        return answer;
    }

    /** Adds one StoredTest per Scenario / Scenario Outline of a feature's text. */
    private void parseFeature(String text, List<StoredTest> found) {
        String feature = null;
        StringBuilder scenario = null;
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            if (feature == null && trimmed.startsWith("Feature:")) {
                feature = trimmed.substring("Feature:".length()).trim();
            } else if (trimmed.startsWith("Scenario:") || trimmed.startsWith("Scenario Outline:")) {
                if (scenario != null) found.add(new StoredTest(feature, scenario.toString()));
                scenario = new StringBuilder(trimmed);
            } else if (scenario != null && !trimmed.isEmpty() && !trimmed.startsWith("@") && !trimmed.startsWith("#")) {
                scenario.append("\n    ").append(trimmed);
            }
        }
        if (scenario != null) found.add(new StoredTest(feature, scenario.toString()));
    }

    private byte[] export(HttpServletRequest req) throws IOException, Refusal {
        String keys = req.getParameter("keys");
        String filter = req.getParameter("filter");
        List<String> wanted = new ArrayList<>();
        Map<String, StoredTest> chosen = new LinkedHashMap<>();
        synchronized (this) {
            if (!blank(keys)) {
                // Keys may be split by commas as well as by semicolons, the separator Xray
                // documents.
                for (String key : keys.split("[;,]")) {
                    if (!key.trim().isEmpty()) wanted.add(key.trim());
                }
            } else if (!blank(filter)) {
                // The filter is read as the 1-based number of a feature import here, not the id of
                // a saved Jira filter; filter 2 gives the keys of the second import.
                int n;
                try {
                    n = Integer.parseInt(filter.trim());
                } catch (NumberFormatException e) {
                    throw new Refusal(400, "filter must be a number: " + filter);
                }
                if (n < 1 || n > featureImports.size()) {
                    throw new Refusal(404, "Unknown filter " + filter);
                }
                wanted.addAll(featureImports.get(n - 1));
            } else {
                throw new Refusal(400, "keys or filter is required");
            }
            for (String key : wanted) {
                StoredTest test = tests.get(key);
                if (test == null) {
                    throw new Refusal(404, "Unknown Test key " + key);
                }
                chosen.put(key, test);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int n = 0;
            for (Map.Entry<String, StoredTest> entry : chosen.entrySet()) {
                zip.putNextEntry(new ZipEntry(++n + "_" + entry.getKey() + ".feature"));
                String feature = "Feature: " + (entry.getValue().feature == null ? "" : entry.getValue().feature)
                        + "\n\n  @" + entry.getKey() + "\n  " + entry.getValue().scenario + "\n";
                zip.write(feature.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- helpers

    /** Next issue key of a project; callers hold the lock. */
    private String newKey(String project) {
        Integer next = counters.get(project);
        next = next == null ? 1 : next + 1;
        counters.put(project, next);
        return project + "-" + next;
    }

    private JsonObject issue(String key) {
        // The id is the number of the key, so CALC-3 and WEB-3 share id 3, where Jira issue ids
        // are unique and unrelated to key numbers.
        String id = key.substring(key.lastIndexOf('-') + 1);
        JsonObject issue = new JsonObject();
        issue.addProperty("id", id);
        issue.addProperty("key", key);
        issue.addProperty("self", getBaseUrl() + "/rest/api/2/issue/" + id);
        return issue;
    }

    private static boolean isMultipart(HttpServletRequest req) {
        return req.getContentType() != null && req.getContentType().toLowerCase().startsWith("multipart/");
    }

    private static Part part(HttpServletRequest req, String name) throws IOException, Refusal {
        try {
            return req.getPart(name);
        } catch (Exception e) {
            throw new Refusal(400, "Unreadable multipart request: " + e.getMessage());
        }
    }

    private JsonElement parseJson(byte[] data, String what) throws Refusal {
        try {
            JsonElement json = new JsonParser().parse(new String(data, StandardCharsets.UTF_8));
            if (json.isJsonNull()) {
                throw new Refusal(400, "Empty " + what);
            }
            return json;
        } catch (RuntimeException e) {
            throw new Refusal(400, "Unparsable " + what + ": " + e.getMessage());
        }
    }

    private JsonObject parseObject(byte[] data, String what) throws Refusal {
        JsonElement json = parseJson(data, what);
        if (!json.isJsonObject()) {
            throw new Refusal(400, what + " must be a JSON object");
        }
        return json.getAsJsonObject();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static Map<String, byte[]> unzip(byte[] data) throws Refusal {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), readAll(zip));
                }
            }
        } catch (IOException e) {
            throw new Refusal(400, "Unparsable zip: " + e.getMessage());
        }
        return entries;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
