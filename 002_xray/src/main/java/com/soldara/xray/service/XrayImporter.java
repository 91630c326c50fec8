/*
 * Contract for uploading test results to Xray: one generic upload keyed by an Endpoint, plus a
 * convenience method per report format, most in a single-file and a multipart variant. Every
 * upload returns an UploadResult and declares XrayClientCoreGenericException, and shutdown
 * releases held resources.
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

public interface XrayImporter {

    /**
     * Generic form: the endpoint selects the format, fields carries file contents keyed by data
     * parameter such as FILEPATH or INFO, and parameters carries query values keyed by the query
     * parameters an Endpoint lists as configurable.
     */
    UploadResult uploadResults(final Endpoint endpoint, final Map<DataParameter, Content> fields,
                               final Map<QueryParameter, String> parameters) throws XrayClientCoreGenericException;

    UploadResult uploadXrayResults(final Content results) throws XrayClientCoreGenericException;

    /**
     * Multipart variants take the results file and a separate info document, matching the FILEPATH
     * and INFO parameters of the multipart Endpoint constants.
     */
    UploadResult uploadXrayMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException;

    UploadResult uploadCucumberResults(final Content results) throws XrayClientCoreGenericException;

    UploadResult uploadCucumberMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException;

    UploadResult uploadBehaveResults(final Content results) throws XrayClientCoreGenericException;

    UploadResult uploadBehaveMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException;

    /**
     * The six string arguments match the query parameters Endpoint.JUNIT lists: project key, test
     * execution key, test plan key, test environments, revision and fix version.
     */
    UploadResult uploadJUnitResults(final Content results, String projectKey, String testExecKey,
                                    String testPlanKey, String testEnvironments, String revision, String fixVersion)
            throws XrayClientCoreGenericException;

    UploadResult uploadJUnitMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException;

    UploadResult uploadTestNGResults(final Content results, String projectKey, String testExecKey,
                                     String testPlanKey, String testEnvironments, String revision, String fixVersion)
            throws XrayClientCoreGenericException;

    UploadResult uploadTestNGMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException;

    UploadResult uploadNUnitResults(final Content results, String projectKey, String testExecKey,
                                    String testPlanKey, String testEnvironments, String revision, String fixVersion)
            throws XrayClientCoreGenericException;

    UploadResult uploadNUnitMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException;

    UploadResult uploadRobotResults(final Content results, String projectKey, String testExecKey,
                                    String testPlanKey, String testEnvironments, String revision, String fixVersion)
            throws XrayClientCoreGenericException;

    UploadResult uploadRobotMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException;

    /**
     * Bundled results take no info or query values, matching Endpoint.BUNDLE, whose only
     * configurable field is FILEPATH.
     */
    UploadResult uploadBundledResults(final Content results) throws XrayClientCoreGenericException;

    UploadResult uploadXUnitResults(final Content results, String projectKey, String testExecKey,
                                    String testPlanKey, String testEnvironments, String revision, String fixVersion)
            throws XrayClientCoreGenericException;

    UploadResult uploadXUnitMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException;

    void shutdown() throws IOException;
}
