/*
 * Uploads a feature file to an import endpoint for one project as a multipart POST, with optional
 * test-info and precondition parts, and turns the HTTP response into an UploadResult. The injected
 * HttpRequestProvider supplies the base URL and endpoint prefix and sends the request. Its runtime
 * type also picks the name of the precondition part. I/O failures are logged and rethrown wrapped.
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

    /**
     * Shared by every upload; which provider class is passed in decides the cloud or server naming
     * below.
     */
    private final HttpRequestProvider httpProvider;

    public TestImporterDelegate(HttpRequestProvider httpProvider) {
        this.httpProvider = httpProvider;
    }

    /**
     * Only projectKey and featureStream are required; both are checked before any part is built,
     * and a null testInfoStream or preCondStream just leaves that part out.
     */
    public UploadResult importFeatures(String projectKey, FileStream featureStream, FileStream testInfoStream, FileStream preCondStream) {
        UploadResponseResolverDelegate resolver = new UploadResponseResolverDelegate();

        if (projectKey == null) {
            throw new XrayClientCoreGenericException("Project key cannot be null");
        }

        if (featureStream == null) {
            throw new XrayClientCoreGenericException("The fileStream cannot be null");
        }

        // Build the multipart request body
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // File to upload to the HTTP request
        builder.addPart("file", new InputStreamBody(
                featureStream.getContent(),
                featureStream.getMediaType(),
                featureStream.getFileName()));

        // Add testInfo if present
        if (testInfoStream != null) {
            builder.addPart("testInfo", new InputStreamBody(
                    testInfoStream.getContent(),
                    testInfoStream.getMediaType(),
                    testInfoStream.getFileName()));
        }

        // Add precondinfo if present; the cloud API expects a different part name
        if (preCondStream != null) {
            // Only the casing differs: a cloud provider sends "precondInfo", any other provider
            // sends "preCondInfo".
            String partName = "preCondInfo";

            if (isCloudInstance()) {
                partName = "precondInfo";
            }

            builder.addPart(partName, new InputStreamBody(
                    preCondStream.getContent(),
                    preCondStream.getMediaType(),
                    preCondStream.getFileName()));
        }

        // Send the request and resolve the upload response
        try (CloseableHttpResponse response = httpProvider.doPostRequest(getUrl(projectKey), builder.build())) {
            // The response is closed by try-with-resources once this returns, so the resolver must
            // read everything it needs here.
            return resolver.resolveUploadResponse(response);
        } catch (IOException e) {
            // Only the message is logged; the full exception travels on as the cause of the
            // wrapper.
            logger.error(e.getMessage());
            throw new XrayClientCoreGenericException(e);
        }

    }

    private String getUrl(String projectKey) {
        // For example, base "B", prefix "/P" and key "ABC" give "B/P?projectKey=ABC".
        return httpProvider.getBaseUrl() + httpProvider.getEndpointImportFeaturesPrefix() + "?projectKey=" + projectKey;
    }

    private boolean isCloudInstance() {
        return httpProvider instanceof HttpCloudRequestProvider;
    }

    private boolean isServerInstance() {
        return httpProvider instanceof HttpServerRequestProvider;
    }
}
