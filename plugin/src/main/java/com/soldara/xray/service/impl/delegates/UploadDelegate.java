/*
 * Uploads test execution results to an import endpoint whose URL is the provider's base URL, then
 * its import prefix, then the endpoint's suffix. The request shape depends on the endpoint and on
 * whether the injected provider is the cloud or the server variant. uploadResults dispatches on
 * the Endpoint to a per-format method, taking the results and info Content from one map and the
 * query values from another. Those methods validate their inputs and then either send one Content
 * as the raw request body or build a multipart form whose part names depend on endpoint and
 * provider type. Both paths post through the shared provider, read back its server response and
 * turn it into an UploadResult through a fresh UploadResponseResolverDelegate.
 */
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
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each public upload method can be called directly as well as through uploadResults, but the
 * direct methods skip the server or cloud guards that the dispatcher applies, so calling
 * uploadBehaveResults on a cloud provider still builds and posts the request.
 */
public class UploadDelegate {

    /**
     * Static, so every instance logs under this class's name.
     */
    private static Logger logger = LogManager.getLogger(UploadDelegate.class);

    /**
     * Its runtime class selects the cloud or server rules in isCloudInstance and isServerInstance.
     * Each post's reply is read back through getServerResponse after doPostRequest rather than
     * taken from the post call, so those two calls must stay paired for every upload that shares
     * this provider.
     */
    private final HttpRequestProvider httpProvider;

    public UploadDelegate(final HttpRequestProvider httpProvider) {
        this.httpProvider = httpProvider;
    }

    /**
     * Results always come from the FILEPATH entry and multipart info from INFO, whatever Content
     * subtype they hold, and the plain framework endpoints also read six query values. A missing
     * map entry yields null, which the upload methods call isDefined on without a check, so
     * callers must supply every entry the chosen endpoint reads. Example: JUNIT on a cloud
     * provider reads FILEPATH and the six query values from PROJECT_KEY to FIX_VERSION, then ends
     * in resolveGeneric's raw-body branch.
     */
    public UploadResult uploadResults(final Endpoint endpoint, final Map<DataParameter, Content> dataParameterContentMap,
                                      final Map<QueryParameter, String> queryParameterStringMap) throws XrayClientCoreGenericException {
        switch (endpoint) {
            case XRAY:
                return uploadXrayResults(dataParameterContentMap.get(DataParameter.FILEPATH));
            case XRAY_MULTIPART:
                return uploadXrayMultipartResults(dataParameterContentMap.get(DataParameter.FILEPATH), dataParameterContentMap.get(DataParameter.INFO));
            case CUCUMBER:
                return uploadCucumberResults(dataParameterContentMap.get(DataParameter.FILEPATH));
            case BEHAVE:
                // Behave, Behave multipart and bundle uploads are allowed only for a server
                // provider; any other provider, including one of neither kind, reaches the cloud
                // message below.
                if(isServerInstance()){
                    return uploadBehaveResults(dataParameterContentMap.get(DataParameter.FILEPATH));
                }
                throw new NotImplementedException("Behave Endpoint is not implemented for Xray Cloud.");
            case CUCUMBER_MULTIPART:
                return uploadCucumberMultipartResults(dataParameterContentMap.get(DataParameter.FILEPATH), dataParameterContentMap.get(DataParameter.INFO));
            case BEHAVE_MULTIPART:
                if(isServerInstance()){
                    return uploadBehaveMultipartResults(dataParameterContentMap.get(DataParameter.FILEPATH), dataParameterContentMap.get(DataParameter.INFO));
                }
                throw new NotImplementedException("Behave Multipart Endpoint is not implemented for Xray Cloud.");
            case JUNIT:
                return uploadJUnitResults(dataParameterContentMap.get(DataParameter.FILEPATH), queryParameterStringMap.get(QueryParameter.PROJECT_KEY),
                        queryParameterStringMap.get(QueryParameter.TEST_EXEC_KEY), queryParameterStringMap.get(QueryParameter.TEST_PLAN_KEY),
                        queryParameterStringMap.get(QueryParameter.TEST_ENVIRONMENTS), queryParameterStringMap.get(QueryParameter.REVISION),
                        queryParameterStringMap.get(QueryParameter.FIX_VERSION));
            case JUNIT_MULTIPART:
                return uploadJUnitMultipartResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                        dataParameterContentMap.get(DataParameter.INFO));
            case TESTNG:
                return uploadTestNGResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                        queryParameterStringMap.get(QueryParameter.PROJECT_KEY), queryParameterStringMap.get(QueryParameter.TEST_EXEC_KEY),
                        queryParameterStringMap.get(QueryParameter.TEST_PLAN_KEY),
                        queryParameterStringMap.get(QueryParameter.TEST_ENVIRONMENTS),
                        queryParameterStringMap.get(QueryParameter.REVISION), queryParameterStringMap.get(QueryParameter.FIX_VERSION));
            case TESTNG_MULTIPART:
                return uploadTestNGMultipartResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                        dataParameterContentMap.get(DataParameter.INFO));
            case NUNIT:
                return uploadNUnitResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                        queryParameterStringMap.get(QueryParameter.PROJECT_KEY), queryParameterStringMap.get(QueryParameter.TEST_EXEC_KEY),
                        queryParameterStringMap.get(QueryParameter.TEST_PLAN_KEY),
                        queryParameterStringMap.get(QueryParameter.TEST_ENVIRONMENTS),
                        queryParameterStringMap.get(QueryParameter.REVISION), queryParameterStringMap.get(QueryParameter.FIX_VERSION));
            case NUNIT_MULTIPART:
                return uploadNUnitMultipartResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                        dataParameterContentMap.get(DataParameter.INFO));
            case ROBOT:
                return uploadRobotResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                        queryParameterStringMap.get(QueryParameter.PROJECT_KEY), queryParameterStringMap.get(QueryParameter.TEST_EXEC_KEY),
                        queryParameterStringMap.get(QueryParameter.TEST_PLAN_KEY),
                        queryParameterStringMap.get(QueryParameter.TEST_ENVIRONMENTS),
                        queryParameterStringMap.get(QueryParameter.REVISION), queryParameterStringMap.get(QueryParameter.FIX_VERSION));
            case ROBOT_MULTIPART:
                return uploadRobotMultipartResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                        dataParameterContentMap.get(DataParameter.INFO));
            case BUNDLE:
                if(isServerInstance()){
                    return uploadBundledResults(dataParameterContentMap.get(DataParameter.FILEPATH));
                }
                throw new NotImplementedException("Bundle Endpoint is not implemented for Xray Cloud.");
            case XUNIT:
                // The reverse of the Behave guard: xUnit needs a cloud provider, and any other
                // provider gets the server message.
                if(isCloudInstance()){
                    return uploadXUnitResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                            queryParameterStringMap.get(QueryParameter.PROJECT_KEY), queryParameterStringMap.get(QueryParameter.TEST_EXEC_KEY),
                            queryParameterStringMap.get(QueryParameter.TEST_PLAN_KEY),
                            queryParameterStringMap.get(QueryParameter.TEST_ENVIRONMENTS),
                            queryParameterStringMap.get(QueryParameter.REVISION), queryParameterStringMap.get(QueryParameter.FIX_VERSION));
                } else {
                    throw new NotImplementedException("xUnit Endpoint is not implemented for Xray Server.");
                }
            case XUNIT_MULTIPART:
                if(isCloudInstance()){
                    return uploadXUnitMultipartResults(dataParameterContentMap.get(DataParameter.FILEPATH),
                            dataParameterContentMap.get(DataParameter.INFO));
                } else {
                    throw new NotImplementedException("xUnit Multipart Endpoint is not implemented for Xray Server.");
                }
            // Reached by any Endpoint constant without a case above.
            default:
                logger.error("Endpoint not recognized by Xray REST API");
                throw new XrayClientCoreGenericException("Endpoint not recognized by Xray REST API");
        }
    }

    /**
     * The URL is built first but used only after the results pass the isDefined check. The results
     * then go out as the raw request body for either provider kind.
     */
    public UploadResult uploadXrayResults(final Content results) throws XrayClientCoreGenericException {
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + Endpoint.XRAY.getSuffix();

        if (!results.isDefined()) {
            String message = "Unable to upload " + Endpoint.XRAY.getName() + " results: " +
                    "Please provide the execution results";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }

        logger.info("Uploading features to " + Endpoint.XRAY.getName() + " endpoint");

        return uploadRawTestResults(url, results);
    }

    /**
     * Shares resolveGenericMultipart, so the part names come from the XRAY_MULTIPART constant's
     * configured names, with that method's defaults.
     */
    public UploadResult uploadXrayMultipartResults(final Content results, final Content info) {
        return resolveGenericMultipart(Endpoint.XRAY_MULTIPART, results, info);
    }

    /**
     * Same check and raw-body path as uploadXrayResults, differing only in the endpoint suffix and
     * the name used in messages.
     */
    public UploadResult uploadCucumberResults(final Content results) throws XrayClientCoreGenericException {
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + Endpoint.CUCUMBER.getSuffix();

        if (!results.isDefined()) {
            String message = "Unable to upload " + Endpoint.CUCUMBER.getName() + " results: " +
                    "Please provide the execution results";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }

        logger.info("Uploading features to " + Endpoint.CUCUMBER.getName() + " endpoint");

        return uploadRawTestResults(url, results);
    }

    /**
     * Results are checked before info, so when both are missing only the results message is
     * reported.
     */
    public UploadResult uploadCucumberMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException {
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + Endpoint.CUCUMBER_MULTIPART.getSuffix();

        if (!results.isDefined()) {
            String message = "Unable to upload " + Endpoint.CUCUMBER_MULTIPART.getName() + " results: " +
                    "Please provide the execution results";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }
        if (!info.isDefined()) {
            String message = "Unable to upload " + Endpoint.CUCUMBER_MULTIPART.getName() + " results: " +
                    "Please provide the test execution fields info";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }

        Map<String, Content> dataParameters = new HashMap<>();
        dataParameters.put("info", info);
        // The cloud provider receives the results part as "results" and the server provider as
        // "result", while the info part is "info" for both. The names are fixed here rather than
        // taken from getResultFileParamName.
        if(isCloudInstance()) {
            dataParameters.put("results", results);
        } else {
            dataParameters.put("result", results);
        }

        logger.info("Uploading features to " + Endpoint.CUCUMBER_MULTIPART.getName() + " endpoint");

        return uploadMultipartTestResults(url, dataParameters);
    }

    /**
     * Has no provider check of its own; the server-only rule is enforced only in uploadResults.
     */
    public UploadResult uploadBehaveResults(final Content results) throws XrayClientCoreGenericException {
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + Endpoint.BEHAVE.getSuffix();

        if (!results.isDefined()) {
            String message = "Unable to upload " + Endpoint.BEHAVE.getName() + " results: " +
                    "Please provide the execution results";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }

        logger.info("Uploading features to " + Endpoint.BEHAVE.getName() + " endpoint");

        return uploadRawTestResults(url, results);
    }

    public UploadResult uploadBehaveMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException {
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + Endpoint.BEHAVE_MULTIPART.getSuffix();

        if (!results.isDefined()) {
            String message = "Unable to upload " + Endpoint.BEHAVE_MULTIPART.getName() + " results: " +
                    "Please provide the execution results";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }
        if (!info.isDefined()) {
            String message = "Unable to upload " + Endpoint.BEHAVE_MULTIPART.getName() + " results: " +
                    "Please provide the test execution fields info";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }

        Map<String, Content> dataParameters = new HashMap<>();
        // Uses "result" unconditionally; the dispatcher routes here only for a server provider.
        dataParameters.put("info", info);
        dataParameters.put("result", results);


        logger.info("Uploading features to " + Endpoint.BEHAVE_MULTIPART.getName() + " endpoint");

        return uploadMultipartTestResults(url, dataParameters);
    }

    /**
     * JUnit, TestNG, NUnit, Robot and xUnit all delegate to resolveGeneric and differ only in the
     * Endpoint passed, which supplies the URL suffix and the name in messages.
     */
    public UploadResult uploadJUnitResults(final Content results, final String projectKey, final String executionKey,
                                           final String planKey, final String testEnvironments, final String revision,
                                           final String fixVersion) throws XrayClientCoreGenericException {
        return resolveGeneric(Endpoint.JUNIT, results, projectKey, executionKey, planKey, testEnvironments, revision, fixVersion);
    }

    /**
     * The multipart variants delegate to resolveGenericMultipart, whose part names come from the
     * endpoint's per-provider parameter names.
     */
    public UploadResult uploadJUnitMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(Endpoint.JUNIT_MULTIPART, results, info);
    }

    public UploadResult uploadTestNGResults(final Content results, final String projectKey,
                                            final String executionKey,
                                            final String planKey, final String testEnvironments, final String revision, final String fixVersion) throws XrayClientCoreGenericException {
        return resolveGeneric(Endpoint.TESTNG, results, projectKey, executionKey, planKey, testEnvironments, revision, fixVersion);
    }

    public UploadResult uploadTestNGMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(Endpoint.TESTNG_MULTIPART, results, info);
    }

    public UploadResult uploadNUnitResults(final Content results, final String projectKey, final String executionKey,
                                           final String planKey, final String testEnvironments, final String revision, final String fixVersion) throws XrayClientCoreGenericException {
        return resolveGeneric(Endpoint.NUNIT, results, projectKey, executionKey, planKey, testEnvironments, revision, fixVersion);
    }

    public UploadResult uploadNUnitMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(Endpoint.NUNIT_MULTIPART, results, info);
    }

    public UploadResult uploadRobotResults(final Content results, final String projectKey, final String executionKey,
                                           final String planKey, final String testEnvironments, final String revision, final String fixVersion) throws XrayClientCoreGenericException {
        return resolveGeneric(Endpoint.ROBOT, results, projectKey, executionKey, planKey, testEnvironments, revision, fixVersion);
    }

    public UploadResult uploadRobotMultipartResults(final Content results, final Content info) throws XrayClientCoreGenericException {
        return resolveGenericMultipart(Endpoint.ROBOT_MULTIPART, results, info);
    }

    /**
     * No provider check here; xUnit is limited to cloud only by uploadResults.
     */
    public UploadResult uploadXUnitResults(final Content results, final String projectKey, final String executionKey,
                                           final String planKey, final String testEnvironments, final String revision, final String fixVersion) {
        return resolveGeneric(Endpoint.XUNIT, results, projectKey, executionKey, planKey, testEnvironments, revision, fixVersion);
    }

    public UploadResult uploadXUnitMultipartResults(final Content results, final Content info) {
        return resolveGenericMultipart(Endpoint.XUNIT_MULTIPART, results, info);
    }

    /**
     * Bundled results go as a single multipart part named "file", with no info part and no query
     * parameters, for whichever provider is in use.
     */
    public UploadResult uploadBundledResults(final Content results) throws XrayClientCoreGenericException {
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + Endpoint.BUNDLE.getSuffix();

        if (!results.isDefined()) {
            String message = "Unable to upload " + Endpoint.BUNDLE.getName() + " results: " +
                    "Please provide the bundled execution results";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }

        Map<String, Content> dataParameters = new HashMap<>();
        dataParameters.put("file", results);

        return uploadMultipartTestResults(url, dataParameters);
    }

    /**
     * Checks that results and then info are defined, and only then builds a two-part form. Each
     * part's name comes from the helpers below, which fall back to defaults when the Endpoint
     * constant leaves a name blank. Example: on a server provider whose endpoint has blank server
     * names, the results part is called "file" and the info part "info".
     */
    private UploadResult resolveGenericMultipart(Endpoint endpoint, final Content results, final Content info) throws XrayClientCoreGenericException {
        String url = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();
        Map<String, Content> dataParameters = new HashMap<>();

        if (!results.isDefined()) {
            String message = "Unable to upload " + endpoint.getName() + " results: " +
                    "Please provide the execution results";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }
        if (!info.isDefined()) {
            String message = "Unable to upload " + endpoint.getName() + " results: " +
                    "Please provide the test execution fields info";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }

        dataParameters.put(getResultFileParamName(endpoint), results);
        dataParameters.put(getInfoFileParamName(endpoint), info);

        logger.info("Uploading features to " + endpoint.getName() + " endpoint");

        return uploadMultipartTestResults(url, dataParameters);
    }

    /**
     * Server names are checked before cloud names. A blank configured name, or a provider of
     * neither kind, falls back to "info".
     */
    private String getInfoFileParamName(Endpoint endpoint) {
        if (isServerInstance() && StringUtils.isNotBlank(endpoint.getInfoFileServerParamName())) {
            return endpoint.getInfoFileServerParamName();
        } else if (isCloudInstance() && StringUtils.isNotBlank(endpoint.getInfoFileCloudParamName())){
            return endpoint.getInfoFileCloudParamName();
        }
        return "info";
    }

    /**
     * Unlike the info helper, any provider that is not cloud takes the server branch, so a blank
     * name gives "results" on cloud and "file" on every other provider.
     */
    private String getResultFileParamName(Endpoint endpoint) {
        if(isCloudInstance()) {
            if (StringUtils.isNotBlank(endpoint.getResultsFileCloudParamName())) {
                return endpoint.getResultsFileCloudParamName();
            } else {
                return "results";
            }
        } else {
            if(StringUtils.isNotBlank(endpoint.getResultsFileServerParamName())) {
                return endpoint.getResultsFileServerParamName();
            } else {
                return "file";
            }
        }
    }

    /**
     * Needs defined results and at least one of project key or test execution key, then appends
     * all six values to the URL through URLConstructor. Server providers receive the results as a
     * multipart part named "file", and cloud providers receive them as the raw body.
     */
    private UploadResult resolveGeneric(Endpoint endpoint, final Content results, final String projectKey, final String executionKey,
                                        final String planKey, final String testEnvironments, final String revision, final String fixVersion) throws XrayClientCoreGenericException {
        String baseUrl = httpProvider.getBaseUrl() + httpProvider.getEndpointImportPrefix() + endpoint.getSuffix();
        Map<QueryParameter, String> propertiesMap = new HashMap<>();
        Map<String, Content> fileParameter = new HashMap<>();

        if (!results.isDefined()) {
            String message = "Unable to upload " + endpoint.getName() + " results: " +
                    "Please provide the execution results";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }
        // Rejects only when StringUtil.notBlank is false for both keys. Example: if projectKey
        // passes and executionKey does not, the first operand is already false and the upload
        // continues.
        if (!StringUtil.notBlank(projectKey) && !StringUtil.notBlank(executionKey)) {
            String message = "Unable to upload " + endpoint.getName() + " results: " +
                    "Please provide a project key or test exec key";
            logger.error(message);
            throw new XrayClientCoreGenericException(message);
        }

        // All six entries are put, including ones the caller left empty; how such values appear in
        // the URL is decided by URLConstructor.
        propertiesMap.put(QueryParameter.PROJECT_KEY, projectKey);
        propertiesMap.put(QueryParameter.TEST_EXEC_KEY, executionKey);
        propertiesMap.put(QueryParameter.TEST_PLAN_KEY, planKey);
        propertiesMap.put(QueryParameter.TEST_ENVIRONMENTS, testEnvironments);
        propertiesMap.put(QueryParameter.REVISION, revision);
        propertiesMap.put(QueryParameter.FIX_VERSION, fixVersion);

        try {
            // The only checked exception caught is UnsupportedEncodingException from URL
            // construction. Upload failures from the helpers arrive as
            // XrayClientCoreGenericException and pass through this try unchanged.
            String url = URLConstructor.constructURL(baseUrl, propertiesMap);

            logger.info("Uploading features to " + endpoint.getName() + " endpoint");

            if (isServerInstance()) {
                fileParameter.put("file", results);
                return uploadMultipartTestResults(url, fileParameter);
            } else if (isCloudInstance()) {
                return uploadRawTestResults(url, results);
            } else {
                // Reached only for a provider that is neither the cloud nor the server class.
                throw new XrayClientCoreGenericException("Found new implementation of HttpProvider.");
            }
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            throw new XrayClientCoreGenericException(e);
        }
    }

    /**
     * Somewhat generic upload method: sends the content as the raw request body.
     */
    private UploadResult uploadRawTestResults(final String url, final Content content) throws XrayClientCoreGenericException {
        UploadResult uploadResult;
        // A new resolver is made for each upload; it turns the provider's stored response into the
        // UploadResult.
        UploadResponseResolverDelegate responseResolver = new UploadResponseResolverDelegate();
        AbstractHttpEntity httpEntity;
        // The Content subtype picks the entity: a file path is opened as a stream, a stream is
        // passed through and a string is sent as text. Any other subtype is rejected before
        // anything is posted.
        if (content instanceof FilePath) {
            FilePath fileContent = (FilePath) content;
            // Surrounding whitespace is trimmed from the path before it is checked and opened.
            File file = new File(fileContent.getContent().trim());
            // validateFile has already ruled out a missing path or a directory, so the catch below
            // covers only files that exist but still cannot be opened for reading.
            validateFile(file);
            try {
                httpEntity = new InputStreamEntity(new FileInputStream(file), fileContent.getMediaType());
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage());
                e.printStackTrace();
                throw new XrayClientCoreGenericException("File does not exist");
            }
        } else if (content instanceof FileStream) {
            FileStream fileContent = (FileStream) content;
            // The caller's stream is wrapped, not copied, and is read only when the request is
            // sent.
            httpEntity = new InputStreamEntity(fileContent.getContent(), fileContent.getMediaType());
        } else if (content instanceof StringContent) {
            StringContent fileContent = (StringContent) content;
            // String content is trimmed here, while the multipart path sends the string's bytes as
            // given.
            httpEntity = new StringEntity(fileContent.getContent().trim(), fileContent.getMediaType());
        } else {
            logger.error("Request content is not recognized");
            throw new XrayClientCoreGenericException("Request content is not recognized");
        }

        try {
            logger.info("Uploading to: " + url);
            // The return value of the post is not used; the reply is fetched with
            // getServerResponse right after, so the two calls must keep this order.
            httpProvider.doPostRequest(url, httpEntity);
            uploadResult = responseResolver.resolveUploadResponse(httpProvider.getServerResponse());
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            throw new XrayClientCoreGenericException(e);
        } finally {
            // closes the request's stream, also when the post failed before sending it
            EntityUtils.consumeQuietly(httpEntity);
        }

        return uploadResult;
    }

    /**
     * Builds one form part per map entry, named by the map key. HashMap iteration order is not
     * fixed, so the parts may appear in the body in a different order from their insertion.
     */
    private UploadResult uploadMultipartTestResults(final String url, final Map<String, Content> dataParameter) throws XrayClientCoreGenericException {
        logger.debug("Selected to upload raw results");
        UploadResponseResolverDelegate responseResolver = new UploadResponseResolverDelegate();

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        for (String parameter : dataParameter.keySet()) {
            Content content = dataParameter.get(parameter);

            if (content instanceof FilePath) {
                FilePath fileContent = (FilePath) content;
                File file = new File(fileContent.getContent().trim());
                // Checked before the part is added, so a bad path aborts the whole form before
                // anything is posted.
                validateFile(file);

                // Only the file is passed, so the FilePath's media type is not used for this part;
                // the library supplies the content type and takes the part's file name from the
                // file.
                builder.addPart(parameter, new FileBody(file));
            } else if (content instanceof FileStream) {
                FileStream fileContent = (FileStream) content;
                // Stream parts keep the caller's media type and file name.
                builder.addPart(parameter, new InputStreamBody(fileContent.getContent(),
                        fileContent.getMediaType(), fileContent.getFileName()));
            } else if (content instanceof StringContent) {
                StringContent fileContent = (StringContent) content;
                // Strings are encoded as UTF-8 and always get the file name "info", whatever the
                // part is called; for example, a StringContent stored under "results" is still
                // sent with the file name info.
                builder.addPart(parameter, new InputStreamBody(new ByteArrayInputStream(
                        fileContent.getContent().getBytes(StandardCharsets.UTF_8)),
                        fileContent.getMediaType(), "info"));
            } else {
                logger.error("Request content is not recognized");
                throw new XrayClientCoreGenericException("Request content is not recognized");
            }
        }

        // Built only after every entry has been accepted, so one unrecognized Content aborts the
        // upload before any post.
        HttpEntity entity = builder.build();
        UploadResult uploadResult;

        try {
            logger.info("Uploading to: " + url);
            httpProvider.doPostRequest(url, entity);
            uploadResult = responseResolver.resolveUploadResponse(httpProvider.getServerResponse());
        } catch (IOException e) {
            // Logs the exception with its stack trace, then wraps it so callers see a single
            // exception type.
            logger.error("Failed when uploading File", e);
            throw new XrayClientCoreGenericException(e);
        }

        return uploadResult;
    }

    /**
     * The two checks give distinct messages: a missing path fails the first check, and an existing
     * directory fails the second.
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
     * Based on the provider's runtime class, so a subclass of either provider counts as that kind,
     * and a provider of neither class makes both helpers return false.
     */
    private boolean isCloudInstance() {
        return httpProvider instanceof HttpCloudRequestProvider;
    }

    private boolean isServerInstance() {
        return httpProvider instanceof HttpServerRequestProvider;
    }
}
