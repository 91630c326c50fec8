/*
 * Uploads feature files to an import endpoint as one multipart POST through whichever
 * HttpRequestProvider it is given. importFeatures rejects a missing project key or feature file.
 * It then adds the feature file and the optional test-info and precondition files as parts and
 * passes the response to UploadResponseResolverDelegate for the result. The provider's concrete
 * type decides the precondition part name, and the provider also supplies the base URL and
 * endpoint prefix.
 */
package com.soldara.xray.service.impl.delegates;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.UploadResult;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestImporterDelegate {

    private static Logger logger = LogManager.getLogger(TestImporterDelegate.class);
    private final HttpRequestProvider httpProvider;

    public TestImporterDelegate(HttpRequestProvider httpProvider) {
        this.httpProvider = httpProvider;
    }

    /**
     * projectKey and fileStream are required; testInfoStream and preCondStream may be null, in
     * which case their parts are left out.
     */
    public UploadResult importFeatures(String projectKey, FileStream fileStream, FileStream testInfoStream, FileStream preCondStream) {
        UploadResponseResolverDelegate uploadResponseResolver = new UploadResponseResolverDelegate();

        // Both checks run before any part is built, so invalid input sends no request.
        if(projectKey == null) {
            throw new XrayClientCoreGenericException("Project key cannot be null");
        }

        if(fileStream == null) {
            throw new XrayClientCoreGenericException("The fileStream cannot be null");
        }

        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // InputStreamBody wraps the stream without reading it; the content is read when the
        // request is written.
        final InputStreamBody is = new InputStreamBody(fileStream.getContent(), fileStream.getMediaType(), fileStream.getFileName());
        builder.addPart("file", is);

        if(testInfoStream != null) {
            final InputStreamBody ts = new InputStreamBody(testInfoStream.getContent(), testInfoStream.getMediaType(), testInfoStream.getFileName());
            builder.addPart("testInfo", ts);
        }

        if(preCondStream != null) {
            // Cloud expects the part name in lower case
            String propertyJiraImportPrecond = isCloudInstance() ? "precondInfo" : "preCondInfo";
            // The same builder collects all parts, so the request carries at most three: file,
            // testInfo and the precondition part.
            final InputStreamBody ts = new InputStreamBody(preCondStream.getContent(), preCondStream.getMediaType(), preCondStream.getFileName());
            builder.addPart(propertyJiraImportPrecond, ts);
        }

        // The response is closed when this block ends, so the resolver must read everything it
        // needs before returning.
        try(CloseableHttpResponse response = httpProvider.doPostRequest( getUrl(projectKey), builder.build() )) {
            return uploadResponseResolver.resolveUploadResponse(response);
        } catch (IOException e) {
            logger.error(e.getMessage());
            // I/O failures are logged by message only and rethrown wrapped, so the caller gets an
            // exception instead of an UploadResult.
            throw new XrayClientCoreGenericException(e);
        }
    }

    private String getUrl(String projectKey) {
        // With base B, prefix P and key ABC the URL is B + P + "?projectKey=ABC"; the key is
        // appended as given.
        return httpProvider.getBaseUrl() + httpProvider.getEndpointImportFeaturesPrefix() + "?projectKey=" + projectKey;
    }

    private boolean isCloudInstance() {
        // Decided by the provider's concrete type; any provider that isn't
        // HttpCloudRequestProvider gets the mixed-case part name.
        return httpProvider instanceof HttpCloudRequestProvider;
    }

    private boolean isServerInstance() {
        return httpProvider instanceof HttpServerRequestProvider;
    }

}
