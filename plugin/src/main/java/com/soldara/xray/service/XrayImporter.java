/*
 * Declares the operations for uploading test results in many report formats, plus a generic upload
 * that takes an endpoint, form parts and query parameters. Most formats come in two shapes. One
 * takes the results Content alone, or with project, execution, plan, environment, revision and
 * fix-version strings. The multipart shape takes the results plus a separate info Content. The
 * Server and Cloud importers in this package forward supported calls to an upload delegate and
 * throw NotImplementedException for formats their platform lacks, so callers must know which
 * platform they target.
 */
package com.soldara.xray.service;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.UploadResult;

import java.io.IOException;
import java.util.Map;

/**
 * Interface that contains resources of Jira Xray Plugin that must be used to communicate with the
 * java repository.
 */
public interface XrayImporter {

    /**
     * Generic upload: the endpoint selects the target, each DataParameter key names a form part
     * holding its Content, and each QueryParameter key is sent with its string value. The
     * format-specific methods are fixed-shape alternatives to this one.
     */
    UploadResult uploadResults(Endpoint endpoint, Map<DataParameter, Content> dataParts,
                               Map<QueryParameter, String> queryParams)
            throws XrayClientCoreGenericException;

    /* Native */

    /* Native: Xray JSON */
    UploadResult uploadXrayResults(Content content) throws XrayClientCoreGenericException;

    /**
     * In every multipart method, content carries the results and infoContent carries the separate
     * info part, in that order.
     */
    UploadResult uploadXrayMultipartResults(Content content, Content infoContent)
            throws XrayClientCoreGenericException;

    /* Native: Cucumber */
    UploadResult uploadCucumberResults(Content content) throws XrayClientCoreGenericException;

    UploadResult uploadCucumberMultipartResults(Content content, Content infoContent)
            throws XrayClientCoreGenericException;

    /* Native: Behave */
    UploadResult uploadBehaveResults(Content content) throws XrayClientCoreGenericException;

    UploadResult uploadBehaveMultipartResults(Content content, Content infoContent)
            throws XrayClientCoreGenericException;

    /* JUnit */

    UploadResult uploadJUnitResults(Content content, String projectKey,
                                    String testExecKey, String testPlanKey, String testEnvironments,
                                    String revision, String fixVersion)
            throws XrayClientCoreGenericException;

    UploadResult uploadJUnitMultipartResults(Content content, Content infoContent)
            throws XrayClientCoreGenericException;

    /* TestNG */

    UploadResult uploadTestNGResults(Content content, String projectKey,
                                     String testExecKey, String testPlanKey, String testEnvironments,
                                     String revision, String fixVersion)
            throws XrayClientCoreGenericException;

    UploadResult uploadTestNGMultipartResults(Content content, Content infoContent)
            throws XrayClientCoreGenericException;

    /* NUnit */

    UploadResult uploadNUnitResults(Content content, String projectKey, String testExecKey,
                                    String testPlanKey, String testEnvironments, String revision,
                                    String fixVersion) throws XrayClientCoreGenericException;

    UploadResult uploadNUnitMultipartResults(Content content, Content infoContent)
            throws XrayClientCoreGenericException;

    /* Robot */

    UploadResult uploadRobotResults(Content content, String projectKey, String testExecKey,
                                    String testPlanKey, String testEnvironments, String revision,
                                    String fixVersion) throws XrayClientCoreGenericException;

    /**
     * Only the Server importer in this package supports Robot; the Cloud importer throws
     * NotImplementedException for both Robot forms.
     */
    UploadResult uploadRobotMultipartResults(Content content, Content infoContent)
            throws XrayClientCoreGenericException;

    /* Bundled */

    UploadResult uploadBundledResults(Content content) throws XrayClientCoreGenericException;

    /* xUnit */

    UploadResult uploadXUnitResults(Content content, String projectKey, String testExecKey,
                                    String testPlanKey, String testEnvironments, String revision,
                                    String fixVersion) throws XrayClientCoreGenericException;

    /**
     * Only the Cloud importer here supports the xUnit forms; the Server importer throws
     * NotImplementedException for both.
     */
    UploadResult uploadXUnitMultipartResults(Content content, Content infoContent)
            throws XrayClientCoreGenericException;

    /**
     * Declared to throw IOException, so callers must handle a failure while releasing the HTTP
     * resources.
     */
    void shutdown() throws IOException;

}
