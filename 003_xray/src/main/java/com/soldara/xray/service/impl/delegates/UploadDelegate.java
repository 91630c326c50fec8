package com.soldara.xray.service.impl.delegates;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.FilePath;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.StringContent;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.util.StringUtil;
import com.soldara.xray.util.URLConstructor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delegate of the upload service responsible for all results upload logic and upload response resolver.
 */
public class UploadDelegate {

    private static Logger logger = LogManager.getLogger(UploadDelegate.class);

    /**
     * The provider is fixed at construction. Its type decides URLs, part names, body format, and
     * which endpoints are allowed for the whole life of this delegate.
     */
    private final HttpRequestProvider httpProvider;

    /**
     * Delegate for the upload service.
     *
     * @param httpProvider the HTTP request provider used to send the requests
     */
    public UploadDelegate(HttpRequestProvider httpProvider) {
        this.httpProvider = httpProvider;
    }

    /**
     * Uploads results of a specified endpoint to Xray. This method will allow to upload directly
     * the results to an HTTP endpoint and parse the response based on Xray's contract.
     *
     * @param endpoint        the endpoint to which the request shall be sent to
     * @param dataParameters  the contents to be sent, keyed by data parameter
     * @param queryParameters the query parameters of the request, such as the project key,
     *                        test execution key and test plan key
     * @return the import results response from Xray, indicating results such as the IDs of the
     *         imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadResults(Endpoint endpoint, Map<DataParameter, Content> dataParameters, Map<QueryParameter, String> queryParameters) throws XrayClientCoreGenericException {
        UploadResult uploadResult;
        // The dataParameters map must contain a FILEPATH entry, and multipart endpoints also need
        // INFO. A missing key returns null, and the called methods dereference it. TEST_INFO and
        // all query parameters may be absent.
        switch (endpoint) {
            case XRAY:
                uploadResult = uploadXrayResults(dataParameters.get(DataParameter.FILEPATH));
                break;
            case XRAY_MULTIPART:
                uploadResult = uploadXrayMultipartResults(dataParameters.get(DataParameter.FILEPATH), dataParameters.get(DataParameter.INFO));
                break;
            case CUCUMBER:
                uploadResult = uploadCucumberResults(dataParameters.get(DataParameter.FILEPATH));
                break;
            case BEHAVE:
                // The break sits inside the if. On any provider other than the server type,
                // control falls to the throw below, and the call fails with an unchecked
                // NotImplementedException instead of XrayClientCoreGenericException.
                if (isServerInstance()) {
                    uploadResult = uploadBehaveResults(dataParameters.get(DataParameter.FILEPATH));
                    break;
                }
                throw new NotImplementedException("Behave Endpoint is not implemented for Xray Cloud.");
            case CUCUMBER_MULTIPART:
                uploadResult = uploadCucumberMultipartResults(dataParameters.get(DataParameter.FILEPATH),dataParameters.get(DataParameter.INFO));
                break;
            case BEHAVE_MULTIPART:
                // This is the same server-only rule as BEHAVE, applied to the multipart variant.
                if (isServerInstance()) {
                    uploadResult = uploadBehaveMultipartResults(dataParameters.get(DataParameter.FILEPATH), dataParameters.get(DataParameter.INFO));
                    break;
                }
                throw new NotImplementedException("Behave Multipart Endpoint is not implemented for Xray Cloud.");
            case JUNIT:
                uploadResult = uploadJUnitResults(dataParameters.get(DataParameter.FILEPATH), queryParameters.get(QueryParameter.PROJECT_KEY), queryParameters.get(QueryParameter.TEST_EXEC_KEY), queryParameters.get(QueryParameter.TEST_PLAN_KEY), queryParameters.get(QueryParameter.TEST_ENVIRONMENTS), queryParameters.get(QueryParameter.REVISION), queryParameters.get(QueryParameter.FIX_VERSION));
                break;
            case JUNIT_MULTIPART:
                uploadResult = uploadJUnitMultipartResults(dataParameters.get(DataParameter.FILEPATH), dataParameters.get(DataParameter.INFO), dataParameters.get(DataParameter.TEST_INFO));
                break;
            case TESTNG:
                uploadResult = uploadTestNGResults(dataParameters.get(DataParameter.FILEPATH), queryParameters.get(QueryParameter.PROJECT_KEY), queryParameters.get(QueryParameter.TEST_EXEC_KEY), queryParameters.get(QueryParameter.TEST_PLAN_KEY), queryParameters.get(QueryParameter.TEST_ENVIRONMENTS), queryParameters.get(QueryParameter.REVISION), queryParameters.get(QueryParameter.FIX_VERSION));
                break;
            case TESTNG_MULTIPART:
                uploadResult = uploadTestNGMultipartResults(dataParameters.get(DataParameter.FILEPATH), dataParameters.get(DataParameter.INFO), dataParameters.get(DataParameter.TEST_INFO));
                break;
            case NUNIT:
                uploadResult = uploadNUnitResults(dataParameters.get(DataParameter.FILEPATH), queryParameters.get(QueryParameter.PROJECT_KEY), queryParameters.get(QueryParameter.TEST_EXEC_KEY), queryParameters.get(QueryParameter.TEST_PLAN_KEY), queryParameters.get(QueryParameter.TEST_ENVIRONMENTS), queryParameters.get(QueryParameter.REVISION), queryParameters.get(QueryParameter.FIX_VERSION));
                break;
            case NUNIT_MULTIPART:
                uploadResult = uploadNUnitMultipartResults(dataParameters.get(DataParameter.FILEPATH), dataParameters.get(DataParameter.INFO), dataParameters.get(DataParameter.TEST_INFO));
                break;
            case ROBOT:
                uploadResult = uploadRobotResults(dataParameters.get(DataParameter.FILEPATH), queryParameters.get(QueryParameter.PROJECT_KEY), queryParameters.get(QueryParameter.TEST_EXEC_KEY), queryParameters.get(QueryParameter.TEST_PLAN_KEY), queryParameters.get(QueryParameter.TEST_ENVIRONMENTS), queryParameters.get(QueryParameter.REVISION), queryParameters.get(QueryParameter.FIX_VERSION));
                break;
            case ROBOT_MULTIPART:
                uploadResult = uploadRobotMultipartResults(dataParameters.get(DataParameter.FILEPATH), dataParameters.get(DataParameter.INFO), dataParameters.get(DataParameter.TEST_INFO));
                break;
            case BUNDLE:
                // Bundled uploads are accepted only on the server provider. All other providers
                // get NotImplementedException.
                if (isServerInstance()) {
                    uploadResult = uploadBundledResults(dataParameters.get(DataParameter.FILEPATH));
                    break;
                }
                throw new NotImplementedException("Bundle Endpoint is not implemented for Xray Cloud.");
            case XUNIT:
                uploadResult = uploadXUnitResults(dataParameters.get(DataParameter.FILEPATH), queryParameters.get(QueryParameter.PROJECT_KEY), queryParameters.get(QueryParameter.TEST_EXEC_KEY), queryParameters.get(QueryParameter.TEST_PLAN_KEY), queryParameters.get(QueryParameter.TEST_ENVIRONMENTS), queryParameters.get(QueryParameter.REVISION), queryParameters.get(QueryParameter.FIX_VERSION));
                break;
            case XUNIT_MULTIPART:
                uploadResult = uploadXUnitMultipartResults(dataParameters.get(DataParameter.FILEPATH), dataParameters.get(DataParameter.INFO), dataParameters.get(DataParameter.TEST_INFO));
                break;

            // This is reached only for an Endpoint value that has no case above. Adding a new enum
            // constant without a case here makes it fail at runtime.
            default:
                logger.error("Endpoint not recognized by Xray REST API");
                throw new XrayClientCoreGenericException("Endpoint not recognized by Xray REST API");
        }
        return uploadResult;
    }

    /**
     * Import Xray JSON results to Jira.
     *
     * @param results the Xray JSON results to be uploaded
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadXrayResults(Content results) throws XrayClientCoreGenericException {
        Endpoint endpoint = Endpoint.XRAY;
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();
        // An undefined result content is rejected before any request is made. A null content
        // throws on this call instead.
        if (!results.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the execution results";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }

        logger.info("Uploading features to " + endpoint.getName() + " endpoint");
        // The Xray JSON report is always sent as the raw body, on both providers. It carries no
        // query parameters and no multipart wrapping.
        return uploadRawTestResults(url, results);
    }

    /**
     * Import Xray JSON results to Jira using Multipart request.
     *
     * @param results the Xray results to be uploaded
     * @param info the Xray test execution information description
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     */
    public UploadResult uploadXrayMultipartResults(Content results, Content info) {
        return resolveGenericMultipart(Endpoint.XRAY_MULTIPART, results, info);
    }

    /**
     * Import Cucumber JSON results to Jira.
     *
     * @param results the Cucumber JSON file to be uploaded
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadCucumberResults(Content results) throws XrayClientCoreGenericException {
        Endpoint endpoint = Endpoint.CUCUMBER;
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();
        if (!results.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the execution results";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }

        logger.info("Uploading features to " + endpoint.getName() + " endpoint");
        // Cucumber JSON is posted raw, with no query parameters, on both cloud and server.
        return uploadRawTestResults(url, results);
    }

    /**
     * Import Cucumber Multipart JSON results to Jira.
     *
     * @param results the Cucumber multipart JSON results to be uploaded
     * @param info    the Xray test execution information description
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadCucumberMultipartResults(Content results, Content info) throws XrayClientCoreGenericException {
        Endpoint endpoint = Endpoint.CUCUMBER_MULTIPART;

        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();
        // Both results and info must be defined before the parts are assembled. The results check
        // runs first.
        if (!results.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the execution results";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }
        if (!info.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the test execution fields info";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }

        Map<String, Content> parts = new HashMap<>();
        parts.put("info", info);

        // Cloud and server expect different part names for the Cucumber results file: "results" on
        // cloud and "result" on server. Any provider that is not the cloud type falls into the
        // server branch here.
        if (isCloudInstance()) {
            parts.put("results", results);
        } else {
            parts.put("result", results);
        }

        logger.info("Uploading features to " + endpoint.getName() + " endpoint");
        return uploadMultipartTestResults(url, parts);
    }

    /**
     * Import Behave JSON results to Jira.
     *
     * @param results the Behave JSON file to be uploaded
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadBehaveResults(Content results) throws XrayClientCoreGenericException {
        Endpoint endpoint = Endpoint.BEHAVE;
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();
        if (!results.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the execution results";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }

        logger.info("Uploading features to " + endpoint.getName() + " endpoint");
        // Behave JSON is posted raw, with no query parameters. This method is reached from
        // uploadResults only on the server provider.
        return uploadRawTestResults(url, results);
    }

    /**
     * Import Behave Multipart JSON results to Jira.
     *
     * @param results the Behave multipart JSON results to be uploaded
     * @param info    the Xray test execution information description
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadBehaveMultipartResults(Content results, Content info) throws XrayClientCoreGenericException {
        Endpoint endpoint = Endpoint.BEHAVE_MULTIPART;

        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();
        if (!results.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the execution results";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }
        if (!info.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the test execution fields info";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }

        // This endpoint is reachable from uploadResults only on the server provider. So the part
        // name is fixed to the server form "result", with no cloud branch.
        Map<String, Content> parts = new HashMap<>();
        parts.put("info", info);
        parts.put("result", results);

        logger.info("Uploading features to " + endpoint.getName() + " endpoint");
        return uploadMultipartTestResults(url, parts);
    }

    /**
     * Import JUnit XML results to Jira.
     *
     * @param results         the JUnit XML file to be uploaded
     * @param projectKey      the project key where the tests belong to
     * @param testExecKey     reuse a specific test execution, optionally imported test report results
     *                        will be added incrementally
     * @param testPlanKey     reuse a specific test plan, if provided tests missing in the test execution
     *                        will be added to the test plan
     * @param testEnvironment list of environments a test execution will be associated with
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadJUnitResults(Content results, String projectKey,
                                           String testExecKey, String testPlanKey, String testEnvironment, String revision, String fixVersion) throws XrayClientCoreGenericException {
        return resolveGeneric(Endpoint.JUNIT, results, projectKey, testExecKey, testPlanKey, testEnvironment, revision, fixVersion);
    }

    /**
     * Import JUnit results to Jira using Multipart request.
     *
     * @param results the JUnit multipart results to be uploaded
     * @param info    the Xray test execution information description
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadJUnitMultipartResults(Content results, Content info, Content testInfo) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(Endpoint.JUNIT_MULTIPART, results, info, testInfo);
    }

    /**
     * Import TestNG XML results to Jira.
     *
     * @param results         the TestNG XML file to be uploaded
     * @param projectKey      the project key where the tests belong to
     * @param testExecKey     reuse a specific test execution, optionally imported test report results
     *                        will be added incrementally
     * @param testPlanKey     reuse a specific test plan, if provided tests missing in the test execution
     *                        will be added to the test plan
     * @param testEnvironment list of environments a test execution will be associated with
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadTestNGResults(Content results, String projectKey,
                                            String testExecKey, String testPlanKey, String testEnvironment, String revision, String fixVersion) throws XrayClientCoreGenericException {
        return resolveGeneric(Endpoint.TESTNG, results, projectKey, testExecKey, testPlanKey, testEnvironment, revision, fixVersion);
    }

    /**
     * Import TestNG results to Jira using Multipart request.
     *
     * @param results the TestNG multipart results to be uploaded
     * @param info    the Xray test execution information description
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadTestNGMultipartResults(Content results, Content info, Content testInfo) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(Endpoint.TESTNG_MULTIPART, results, info, testInfo);
    }

    /**
     * Import NUnit XML results to Jira.
     *
     * @param results         the NUnit XML file to be uploaded
     * @param projectKey      the project key where the tests belong to
     * @param testExecKey     reuse a specific test execution, optionally imported test report results
     *                        will be added incrementally
     * @param testPlanKey     reuse a specific test plan, if provided tests missing in the test execution
     *                        will be added to the test plan
     * @param testEnvironment list of environments a test execution will be associated with
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadNUnitResults(Content results, String projectKey,
                                           String testExecKey, String testPlanKey, String testEnvironment, String revision, String fixVersion) throws XrayClientCoreGenericException {
        return resolveGeneric(Endpoint.NUNIT, results, projectKey, testExecKey, testPlanKey, testEnvironment, revision, fixVersion);
    }

    /**
     * Import NUnit results to Jira using Multipart request.
     *
     * @param results the NUnit multipart results to be uploaded
     * @param info    the Xray test execution information description
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadNUnitMultipartResults(Content results, Content info, Content testInfo) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(Endpoint.NUNIT_MULTIPART, results, info, testInfo);
    }

    /**
     * Import Robot XML results to Jira.
     *
     * @param results         the Robot XML file to be uploaded
     * @param projectKey      the project key where the tests belong to
     * @param testExecKey     reuse a specific test execution, optionally imported test report results
     *                        will be added incrementally
     * @param testPlanKey     reuse a specific test plan, if provided tests missing in the test execution
     *                        will be added to the test plan
     * @param testEnvironment list of environments a test execution will be associated with
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadRobotResults(Content results, String projectKey,
                                           String testExecKey, String testPlanKey, String testEnvironment, String revision, String fixVersion) throws XrayClientCoreGenericException {
        return resolveGeneric(Endpoint.ROBOT, results, projectKey, testExecKey, testPlanKey, testEnvironment, revision, fixVersion);
    }

    /**
     * Import Robot results to Jira using Multipart.
     *
     * @param results the Robot multipart results to be uploaded
     * @param info    the Xray test execution information description
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadRobotMultipartResults(Content results, Content info, Content testInfo) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(Endpoint.ROBOT_MULTIPART, results, info, testInfo);
    }

    /**
     * Import xUnit XML results to Jira.
     *
     * @param results the xUnit XML file to be uploaded
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     */
    public UploadResult uploadXUnitResults(Content results, String projectKey,
                                           String testExecKey, String testPlanKey, String testEnvironment, String revision, String fixVersion) {
        return resolveGeneric(Endpoint.XUNIT, results, projectKey, testExecKey, testPlanKey, testEnvironment, revision, fixVersion);
    }

    /**
     * Import xUnit results to Jira using Multipart request.
     *
     * @param results the xUnit multipart results to be uploaded
     * @param info    the Xray test execution information description
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     */
    public UploadResult uploadXUnitMultipartResults(Content results, Content info, Content testInfo) {
        return resolveGenericMultipart(Endpoint.XUNIT_MULTIPART, results, info, testInfo);
    }

    /**
     * Import bundled results to Jira.
     *
     * @param results the bundled results to be uploaded
     * @return the import results response from Xray, indicating results such as the IDs of the
     * imported tests or a message indicating the failure
     * @throws XrayClientCoreGenericException
     */
    public UploadResult uploadBundledResults(Content results) throws XrayClientCoreGenericException {
        Endpoint endpoint = Endpoint.BUNDLE;

        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();

        if (!results.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the bundled execution results";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }

        // The bundle is sent as a single multipart part named "file". It is not sent as the raw
        // body, and no info part is required.
        Map<String, Content> parts = new HashMap<>();
        parts.put("file", results);

        return uploadMultipartTestResults(url, parts);
    }

    /**
     * This overload is used for endpoints that take no test info. The null test info is skipped
     * later, so only results and info are sent.
     */
    private UploadResult resolveGenericMultipart(Endpoint endpoint, Content results, Content info) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(endpoint, results, info, null);
    }

    /**
     * Results are checked before info. When both are missing, the error reports the missing
     * results. The URL is the base URL, then the import prefix, then the endpoint suffix, joined
     * with no separator.
     */
    private UploadResult resolveGenericMultipart(Endpoint endpoint, Content results, Content info, Content testInfo) throws XrayClientCoreGenericException {
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();

        Map<String, Content> parts = new HashMap<>();
        // This check and the ones below run before any file is opened or any request is built. A
        // failed check therefore sends nothing.
        if (!results.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the execution results";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }
        if (!info.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the test execution fields info";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }

        // The part names depend on both the endpoint and the provider type. So the same call can
        // produce differently named parts against cloud and against server.
        parts.put(getResultFileParamName(endpoint), results);
        parts.put(getInfoFileParamName(endpoint), info);
        // The test info part is optional. When it is null or not defined, it is left out of the
        // request instead of failing, unlike results and info.
        if (testInfo != null && testInfo.isDefined()) {
            parts.put(getTestInfoFileParamName(endpoint), testInfo);
        }

        logger.info("Uploading features to " + endpoint.getName() + " endpoint");
        return uploadMultipartTestResults(url, parts);
    }

    /**
     * A per-endpoint name is used only when it is non-blank for the current provider type.
     * Otherwise the part is called "info". The same rule holds when the provider is neither cloud
     * nor server.
     */
    private String getInfoFileParamName(Endpoint endpoint) {
        if (isServerInstance() && StringUtils.isNotBlank(endpoint.getInfoFileServerParamName())) {
            return endpoint.getInfoFileServerParamName();
        }
        if (isCloudInstance() && StringUtils.isNotBlank(endpoint.getInfoFileCloudParamName())) {
            return endpoint.getInfoFileCloudParamName();
        }
        return "info";
    }

    /**
     * This follows the same rule as the info name, with "testInfo" as the fallback.
     */
    private String getTestInfoFileParamName(Endpoint endpoint) {
        if (isServerInstance() && StringUtils.isNotBlank(endpoint.getTestInfoFileServerParamName())) {
            return endpoint.getTestInfoFileServerParamName();
        }
        if (isCloudInstance() && StringUtils.isNotBlank(endpoint.getTestInfoFileCloudParamName())) {
            return endpoint.getTestInfoFileCloudParamName();
        }
        return "testInfo";
    }

    /**
     * Only the results part name has a fallback for a provider that is neither type. Such a
     * provider gets the server name or "file". By contrast, the info and test info names fall back
     * to the fixed defaults.
     */
    private String getResultFileParamName(Endpoint endpoint) {
        if (isCloudInstance()) {
            return StringUtils.isNotBlank(endpoint.getResultsFileCloudParamName()) ? endpoint.getResultsFileCloudParamName() : "results";
        }
        return StringUtils.isNotBlank(endpoint.getResultsFileServerParamName()) ? endpoint.getResultsFileServerParamName() : "file";
    }

    private UploadResult resolveGeneric(Endpoint endpoint, Content results, String projectKey, String testExecKey, String testPlanKey, String testEnvironments, String revision, String fixVersion) throws XrayClientCoreGenericException {
        String baseUrl = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();
        Map<QueryParameter, String> queryParameter = new HashMap<>();
        Map<String, Content> parts = new HashMap<>();
        String url;

        if (!results.isDefined()) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide the execution results";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }
        // At least one of the two keys must be non-blank. For example, a blank project key with
        // test execution key "EXEC-1" passes this check, and so does the reverse. Only when both
        // are blank does it fail. The test plan key, environments, revision and fix version are
        // never checked.
        if (!StringUtil.notBlank(projectKey) && !StringUtil.notBlank(testExecKey)) {
            String errorMsg = "Unable to upload " + endpoint.getName() + " results: Please provide a project key or test exec key";
            logger.error(errorMsg);
            throw new XrayClientCoreGenericException(errorMsg);
        }
        // Every key is put into the map even when its value is null or blank. Any filtering of
        // empty values is left to URLConstructor.
        queryParameter.put(QueryParameter.PROJECT_KEY, projectKey);
        queryParameter.put(QueryParameter.TEST_EXEC_KEY, testExecKey);
        queryParameter.put(QueryParameter.TEST_PLAN_KEY, testPlanKey);
        queryParameter.put(QueryParameter.TEST_ENVIRONMENTS, testEnvironments);
        queryParameter.put(QueryParameter.REVISION, revision);
        queryParameter.put(QueryParameter.FIX_VERSION, fixVersion);
        try {
            url = URLConstructor.constructURL(baseUrl, queryParameter);
            logger.info("Uploading features to " + endpoint.getName() + " endpoint");
            // Server imports send the report as a multipart part named "file". Cloud imports send
            // the report as the raw request body. In both cases the same query string is used. The
            // provider type alone picks the body format, not the endpoint.
            if (isServerInstance()) {
                parts.put("file", results);
                return uploadMultipartTestResults(url, parts);
            }
            if (isCloudInstance()) {
                return uploadRawTestResults(url, results);
            }
            // This is reached only when the provider is neither the cloud nor the server type. The
            // URL has already been built and the log line written, but nothing has been sent.
            throw new XrayClientCoreGenericException("Found new implementation of HttpProvider.");
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            throw new XrayClientCoreGenericException(e);
        }
    }

    /**
     * This sends a single unwrapped entity as the POST body. The body is built from the content's
     * own media type.
     */
    private UploadResult uploadRawTestResults(String url, Content content) throws XrayClientCoreGenericException {

        // A new resolver is created per call, so no response state is shared between uploads.
        UploadResponseResolverDelegate uploadResponseList = new UploadResponseResolverDelegate();
        HttpEntity requestEntity;
        if (content instanceof FilePath) {

            FilePath filePath = (FilePath) content;
            // Surrounding whitespace in the path is removed before the file is opened. A path
            // padded with spaces or a trailing newline still resolves.
            File file = new File(filePath.getContent().trim());
            // Validation runs first, so a missing path or a directory produces a "Location" error.
            // The FileNotFoundException branch below covers a file that passes the check but still
            // cannot be opened.
            validateFile(file);
            try {
                requestEntity = new InputStreamEntity(new FileInputStream(file), filePath.getMediaType());
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage());
                e.printStackTrace();
                throw new XrayClientCoreGenericException("File does not exist");
            }

        } else if (content instanceof FileStream) {
            FileStream fileStream = (FileStream) content;
            // The stream is sent as the whole request body with the given media type. It is
            // consumed by this single request.
            requestEntity = new InputStreamEntity(fileStream.getContent(), fileStream.getMediaType());

        } else if (content instanceof StringContent) {

            StringContent stringContent = (StringContent) content;
            // String content is trimmed before sending. This differs from the multipart path,
            // which sends it untrimmed.
            requestEntity = new StringEntity(stringContent.getContent().trim(), stringContent.getMediaType());
        } else {
            logger.error("Request content is not recognized");
            throw new XrayClientCoreGenericException("Request content is not recognized");
        }

        // The response is closed by try-with-resources after it has been resolved. Any I/O
        // failure, including during resolution, is wrapped in XrayClientCoreGenericException.
        try (CloseableHttpResponse response = httpProvider.doPostRequest(url, requestEntity)) {
            logger.info("Uploading to: " + url);
            return uploadResponseList.resolveUploadResponse(response);
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            throw new XrayClientCoreGenericException(e);
        } finally {
            // closes the request's stream, also when the post failed before sending it
            EntityUtils.consumeQuietly(requestEntity);
        }
    }

    /**
     * This builds one multipart entity from all parts and posts it in a single request.
     */
    private UploadResult uploadMultipartTestResults(String url, Map<String, Content> parts) throws XrayClientCoreGenericException {
        logger.debug("Selected to upload raw results");
        UploadResponseResolverDelegate uploadResponseList = new UploadResponseResolverDelegate();
        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        // Parts are added in HashMap iteration order. The part order in the request body is
        // therefore not the order in which the callers put them.
        for (String paramName : parts.keySet()) {
            Content content = parts.get(paramName);
            if (content instanceof FilePath) {

                FilePath filePath = (FilePath) content;

                File file = new File(filePath.getContent().trim());
                validateFile(file);
                // The file is checked for existence and type before the request is built. A bad
                // path in any part aborts the whole upload before anything is sent.
                multipartEntity.addPart(paramName, new FileBody(file));

            } else if (content instanceof FileStream) {

                FileStream fileStream = (FileStream) content;
                // The caller's stream is passed on as is. It is read when the request is written,
                // so it must still be open and unread at that point.
                multipartEntity.addPart(paramName, new InputStreamBody(fileStream.getContent(), fileStream.getMediaType(), fileStream.getFileName()));

            } else if (content instanceof StringContent) {

                StringContent stringContent = (StringContent) content;
                // String parts are encoded as UTF-8 and always carry the file name "info",
                // whatever the part name is. Unlike the raw upload, the text is not trimmed here.
                multipartEntity.addPart(paramName, new InputStreamBody(new ByteArrayInputStream(stringContent.getContent().getBytes(StandardCharsets.UTF_8)), stringContent.getMediaType(), "info"));
            } else {
                logger.error("Request content is not recognized");
                throw new XrayClientCoreGenericException("Request content is not recognized");
            }
        }

        // The response is closed when this block exits. It must therefore be fully resolved inside
        // the try.
        try (CloseableHttpResponse response = httpProvider.doPostRequest(url, multipartEntity.build())) {
            logger.info("Uploading to: " + url);
            return uploadResponseList.resolveUploadResponse(response);
        } catch (IOException e) {
            logger.error("Failed when uploading File", e);
            throw new XrayClientCoreGenericException(e);
        }
    }

    /**
     * The location must exist and must be a regular file. Directories are rejected with their own
     * message, and both messages log the absolute path.
     */
    private void validateFile(File file) throws XrayClientCoreGenericException {
        if (!file.exists()) {
            logger.error("Location does not exist:" + file.getAbsolutePath());
            throw new XrayClientCoreGenericException("Location does not exist");
        }
        if (!file.isFile()) {
            logger.error("Location is not a file:" + file.getAbsolutePath());
            throw new XrayClientCoreGenericException("Location not a File");
        }
    }

    /**
     * Cloud and server are decided by the provider's concrete class. A provider of neither type
     * makes both checks false.
     */
    private boolean isCloudInstance() {
        return this.httpProvider instanceof HttpCloudRequestProvider;
    }

    private boolean isServerInstance() {
        return this.httpProvider instanceof HttpServerRequestProvider;
    }
}
