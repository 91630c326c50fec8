/*
 * Parses the command line into a server or cloud connection plus one command, builds the matching
 * importer, exporter or client, makes a single call and prints the outcome. main finds the
 * command's position from the first argument, checks that enough operands follow, and hands off to
 * one command method. Each command method builds its service from args[1] to args[3] and, except
 * for the connection test, shuts it down in a finally block. Unchecked failures from the services
 * exit with status 1; usage errors exit with status 2.
 */
package com.soldara.xray.example;

import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.FilePath;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayClient;
import com.soldara.xray.service.XrayExporter;
import com.soldara.xray.service.XrayImporter;
import com.soldara.xray.service.XrayTestImporter;
import com.soldara.xray.service.impl.XrayClientImpl;
import com.soldara.xray.service.impl.XrayCloudClientImpl;
import com.soldara.xray.service.impl.XrayExporterCloudImpl;
import com.soldara.xray.service.impl.XrayExporterImpl;
import com.soldara.xray.service.impl.XrayImporterCloudImpl;
import com.soldara.xray.service.impl.XrayImporterImpl;
import com.soldara.xray.service.impl.XrayTestImporterCloudImpl;
import com.soldara.xray.service.impl.XrayTestImporterImpl;
import com.soldara.xray.service.impl.bean.ConnectionResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;

/**
 * Calls the client core from the command line against a server (URL, user, password) or the cloud
 * (client id and secret; the cloud address is the system property xray.cloud.url).
 */
public class ClientExample {

    private static final String USAGE = "Usage:\n"
            + "  server <url> <user> <password> <command>\n"
            + "  cloud <clientId> <clientSecret> <command>\n"
            + "commands:\n"
            + "  import-results <format suffix, e.g. /junit or /multipart, or name, e.g. xray> <file> [projectKey]\n"
            + "  import-feature <projectKey> <file.feature or .zip>\n"
            + "  export <keys, e.g. DEMO-1;DEMO-2> <out.zip>\n"
            + "  test-connection";

    public static void main(String[] args) throws Exception {
        String flavor = args.length > 0 ? args[0] : "";
        // The command's index follows from the credentials before it: "server" has url, user and
        // password at 1 to 3, so the command is at 4; "cloud" has id and secret, so it is at 3;
        // any other first word gives -1 and prints the usage.
        int commandAt = flavor.equals("server") ? 4 : flavor.equals("cloud") ? 3 : -1;
        // This is decided before the length check because test-connection needs no operands, while
        // every other command needs at least two.
        boolean testConnection = commandAt > 0 && args.length > commandAt && args[commandAt].equals("test-connection");
        // The minimum length is the command's index plus 1 for test-connection, or plus 3
        // otherwise; for example, "cloud id secret export a.zip" has 5 arguments but needs 6, so
        // the usage is printed.
        if (commandAt < 0 || args.length < commandAt + (testConnection ? 1 : 3)) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // Only the cloud form puts the command at index 3, so that index alone tells the two forms
        // apart.
        boolean cloud = commandAt == 3;
        String command = args[commandAt];
        // rest holds the operands after the command; a third operand for import-results becomes
        // the project key, and null is passed when it is absent.
        List<String> rest = Arrays.asList(args).subList(commandAt + 1, args.length);

        try {
            if (testConnection) {
                testConnection(args, cloud);
            } else if (command.equals("import-results")) {
                importResults(args, cloud, rest.get(0), rest.get(1), rest.size() > 2 ? rest.get(2) : null);
            } else if (command.equals("import-feature")) {
                importFeature(args, cloud, rest.get(0), rest.get(1));
            } else if (command.equals("export")) {
                export(args, cloud, rest.get(0), rest.get(1));
            } else {
                System.err.println(USAGE);
                System.exit(2);
            }
        } catch (RuntimeException e) {
            // the client core reports failures as unchecked exceptions
            System.err.println("Failed: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void importResults(String[] args, boolean cloud, String suffix, String file, String projectKey) throws Exception {
        // a suffix such as /junit, or an endpoint name such as xray (Xray JSON, whose suffix is empty)
        Endpoint endpoint = Endpoint.lookupBySuffix(suffix) != null ? Endpoint.lookupBySuffix(suffix) : Endpoint.lookupByName(suffix);
        if (endpoint == null) {
            throw new IllegalArgumentException("Unknown format: " + suffix);
        }
        Map<DataParameter, Content> data = new HashMap<>();
        data.put(DataParameter.FILEPATH, new FilePath(new File(file).getAbsolutePath(), endpoint.getResultsMediaType()));
        Map<QueryParameter, String> query = new HashMap<>();
        // The key is put into the query map even when it is null, so the map always holds a
        // PROJECT_KEY entry.
        query.put(QueryParameter.PROJECT_KEY, projectKey);

        // The server form passes url, user and password and the cloud form passes id and secret;
        // the trailing null is passed through as it stands.
        XrayImporter importer = cloud ? new XrayImporterCloudImpl(args[1], args[2], null)
                : new XrayImporterImpl(args[1], args[2], args[3], null);
        try {
            print(importer.uploadResults(endpoint, data, query));
        } finally {
            // shutdown runs even when the upload throws, before the exception reaches main.
            importer.shutdown();
        }
    }

    private static void importFeature(String[] args, boolean cloud, String projectKey, String file) throws Exception {
        XrayTestImporter importer = cloud ? new XrayTestImporterCloudImpl(args[1], args[2], null)
                : new XrayTestImporterImpl(args[1], args[2], args[3], null);
        // Only the file extension decides the type: names ending in .zip are sent as
        // application/zip, and everything else as text/plain.
        ContentType type = file.endsWith(".zip") ? ContentType.create("application/zip") : ContentType.TEXT_PLAIN;
        // The file stream is closed before the finally block shuts down the importer.
        try (InputStream in = new FileInputStream(file)) {
            print(importer.importFeatures(projectKey, new FileStream(new File(file).getName(), in, type)));
        } finally {
            importer.shutdown();
        }
    }

    private static void export(String[] args, boolean cloud, String keys, String outFile) throws Exception {
        XrayExporter exporter = cloud ? new XrayExporterCloudImpl(args[1], args[2], null)
                : new XrayExporterImpl(args[1], args[2], args[3], null);
        try (InputStream zip = exporter.downloadFeatures(keys, null, "true")) {
            // REPLACE_EXISTING overwrites an existing output file; the copied byte count is what
            // gets reported.
            long bytes = Files.copy(zip, new File(outFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Wrote " + bytes + " bytes to " + outFile);
        } finally {
            exporter.shutdown();
        }
    }

    private static void testConnection(String[] args, boolean cloud) {
        XrayClient client = cloud ? new XrayCloudClientImpl(args[1], args[2], null)
                : new XrayClientImpl(args[1], args[2], args[3], null);
        ConnectionResult result = client.testConnection();
        // The status code appears in parentheses only when present, for example "Connection
        // failed: (401) message"; with no code, only the message follows the colon.
        System.out.println(result.isSuccessful() ? "Connection successful"
                : "Connection failed: " + result.getStatusCode().map(code -> "(" + code + ") ").orElse("") + result.getMessage());
    }

    private static void print(UploadResult result) {
        System.out.println("(" + result.getStatusCode() + ") " + result.getMessage());
    }
}
