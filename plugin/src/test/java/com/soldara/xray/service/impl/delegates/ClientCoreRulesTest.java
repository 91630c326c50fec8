/*
 * Tests client rules that need no server: building URL queries, turning HTTP responses into an
 * UploadResult or an exception, and checking files before an upload. The response helper builds
 * Mockito mocks with a given status, body and optional Retry-After header. The importer in
 * missingFileOrDirectory points at a port where nothing is expected to listen, so the messages it
 * checks must come from the local file checks.
 */
package com.soldara.xray.service.impl.delegates;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.FilePath;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.impl.XrayImporterImpl;
import com.soldara.xray.util.URLConstructor;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ClientCoreRulesTest {

    @TempDir
    Path dir;

    @Test
    void urlConstructor() throws Exception {
        // The expected URL assumes the parameters come out in map order, and EnumMap iterates in
        // the declaration order of QueryParameter.
        Map<QueryParameter, String> query = new EnumMap<>(QueryParameter.class);
        query.put(QueryParameter.PROJECT_KEY, "A B&C");
        // A blank value and a null value must both be left out of the URL.
        query.put(QueryParameter.TEST_EXEC_KEY, " ");
        query.put(QueryParameter.REVISION, null);
        query.put(QueryParameter.FIX_VERSION, "1.0/ü");
        // Values are form-encoded as UTF-8: a space becomes +, & becomes %26, / becomes %2F and ü
        // becomes its two UTF-8 bytes %C3%BC.
        assertEquals("http://x/i?projectKey=A+B%26C&fixVersion=1.0%2F%C3%BC", URLConstructor.constructURL("http://x/i", query));
        query.remove(QueryParameter.PROJECT_KEY);
        query.remove(QueryParameter.FIX_VERSION);
        // When only blank and null values remain, not even a ? is appended.
        assertEquals("http://x/i", URLConstructor.constructURL("http://x/i", query));
    }

    private static CloseableHttpResponse response(int status, String body, String retryAfter) throws Exception {
        CloseableHttpResponse response = mock(CloseableHttpResponse.class);
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(HttpVersion.HTTP_1_1, status, "reason"));
        when(response.getEntity()).thenReturn(new StringEntity(body));
        // Only the Retry-After lookup is stubbed; other header lookups on the mock return
        // Mockito's default of null.
        when(response.getFirstHeader("Retry-After")).thenReturn(retryAfter == null ? null : new BasicHeader("Retry-After", retryAfter));
        return response;
    }

    @Test
    void uploadResponses() throws Exception {
        UploadResponseResolverDelegate resolver = new UploadResponseResolverDelegate();
        // A 200 passes the body through unchanged as the message.
        UploadResult ok = resolver.resolveUploadResponse(response(200, "{\"testExecIssue\":{}}", null));
        assertEquals(200, ok.getStatusCode());
        assertEquals("{\"testExecIssue\":{}}", ok.getMessage());
        // A 429 gives a result flagged isTooManyRequests instead of an exception; with a
        // Retry-After of 120 the message becomes "retry after: 120 seconds".
        UploadResult busy = resolver.resolveUploadResponse(response(429, "", null));
        assertTrue(busy.isTooManyRequests());
        assertEquals("Too many requests, please retry in a few moments.", busy.getMessage());
        assertEquals("Too many requests, please retry after: 120 seconds.",
                resolver.resolveUploadResponse(response(429, "", "120")).getMessage());
        // Other error statuses, e.g. 400, throw with the status and the body text in the message.
        XrayClientCoreGenericException e = assertThrows(XrayClientCoreGenericException.class,
                () -> resolver.resolveUploadResponse(response(400, "{\"error\":\"bad report\"}", null)));
        assertTrue(e.getMessage().contains("Status:400") && e.getMessage().contains("bad report"), e.getMessage());
    }

    @Test
    void missingFileOrDirectory() {
        XrayImporterImpl importer = new XrayImporterImpl("http://localhost:1", "admin", "admin", null);
        FilePath missing = new FilePath(dir.resolve("missing.json").toString(), Endpoint.XRAY.getResultsMediaType());
        // A path that exists but is a directory must be refused as not a file, a different message
        // from the nonexistent path above.
        FilePath directory = new FilePath(dir.toString(), Endpoint.JUNIT.getResultsMediaType());
        assertEquals("Location does not exist",
                assertThrows(XrayClientCoreGenericException.class, () -> importer.uploadXrayResults(missing)).getMessage());
        assertEquals("Location not a File", assertThrows(XrayClientCoreGenericException.class,
                () -> importer.uploadJUnitResults(directory, "P", null, null, null, null, null)).getMessage());
    }
}
