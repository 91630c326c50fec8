/*
 * Catalogues the result formats that can be uploaded: each constant holds a display name, a path
 * suffix, the parameters a user may configure and the media types of its results part and, for
 * multipart formats, its info part. Only XRAY_MULTIPART also carries form-field names, split into
 * server and cloud names. Static lookups resolve a constant from its suffix or its constant name,
 * and string constants hold fixed REST paths for the server (raven) and cloud APIs. toBean hands
 * name, suffix and fields to callers as a FormatBean.
 */
package com.soldara.xray.model;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.http.entity.ContentType;

import static org.apache.http.entity.ContentType.APPLICATION_JSON;
import static org.apache.http.entity.ContentType.APPLICATION_OCTET_STREAM;
import static org.apache.http.entity.ContentType.APPLICATION_XML;

public enum Endpoint {

    /**
     * Plain Xray JSON uses the empty suffix, so lookupBySuffix("") resolves to this constant.
     */
    XRAY("Xray JSON", "", new Parameter[]{DataParameter.FILEPATH},
            APPLICATION_JSON),
    /**
     * The only constant built from Triples, each read as server field name, cloud field name,
     * media type: results go under "result" on server and "results" on cloud, while info uses
     * "info" on both.
     */
    XRAY_MULTIPART("Xray JSON multipart", "/multipart", new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            Triple.of("result", "results", APPLICATION_JSON),
            Triple.of("info", "info", APPLICATION_JSON)),
    CUCUMBER("Cucumber JSON", "/cucumber", new Parameter[]{DataParameter.FILEPATH}, APPLICATION_JSON),
    CUCUMBER_MULTIPART("Cucumber JSON multipart", "/cucumber/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            APPLICATION_JSON, APPLICATION_JSON),
    BEHAVE("Behave JSON", "/behave", new Parameter[]{DataParameter.FILEPATH}, APPLICATION_JSON),
    BEHAVE_MULTIPART("Behave JSON multipart", "/behave/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            APPLICATION_JSON, APPLICATION_JSON),
    /**
     * Single-file XML formats expose the six query parameters beside the file; their multipart
     * variants drop them in favour of an INFO document sent as JSON.
     */
    JUNIT("JUnit XML", "/junit", new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY,
            QueryParameter.TEST_EXEC_KEY, QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION, QueryParameter.FIX_VERSION}, APPLICATION_XML),
    JUNIT_MULTIPART("JUnit XML multipart", "/junit/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            APPLICATION_XML, APPLICATION_JSON),
    NUNIT("NUnit XML", "/nunit", new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY,
            QueryParameter.TEST_EXEC_KEY, QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION, QueryParameter.FIX_VERSION}, APPLICATION_XML),
    NUNIT_MULTIPART("NUnit XML multipart", "/nunit/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            APPLICATION_XML, APPLICATION_JSON),
    ROBOT("Robot XML", "/robot", new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY,
            QueryParameter.TEST_EXEC_KEY, QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION, QueryParameter.FIX_VERSION}, APPLICATION_XML),
    ROBOT_MULTIPART("Robot XML multipart", "/robot/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            APPLICATION_XML, APPLICATION_JSON),
    /**
     * Zip bundles are sent as octet-stream and take only a file path.
     */
    BUNDLE("Compressed .zip file", "/bundle", new Parameter[]{DataParameter.FILEPATH}, APPLICATION_OCTET_STREAM),
    TESTNG("TestNG XML", "/testng", new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY,
            QueryParameter.TEST_EXEC_KEY, QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION, QueryParameter.FIX_VERSION}, APPLICATION_XML),
    TESTNG_MULTIPART("TestNG XML multipart", "/testng/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            APPLICATION_XML, APPLICATION_JSON),
    XUNIT("xUnit XML", "/xunit", new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY,
            QueryParameter.TEST_EXEC_KEY, QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION, QueryParameter.FIX_VERSION}, APPLICATION_XML),
    XUNIT_MULTIPART("xUnit XML multipart", "/xunit/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            APPLICATION_XML, APPLICATION_JSON);

    /**
     * Fixed REST paths for the server API; the CLOUD_ group below holds the cloud paths, including
     * one for authentication.
     */
    public static final String RAVEN_IMPORTEXECUTION = "/rest/raven/1.0/import/execution";
    public static final String RAVEN_EXPORTFEATURES = "/rest/raven/1.0/export/test";
    public static final String RAVEN_IMPORTFEATURES = "/rest/raven/1.0/import/feature";

    public static final String CLOUD_AUTHENTHICATION = "/api/v1/authenticate";
    public static final String CLOUD_IMPORTEXECUTION = "/api/v1/import/execution";
    public static final String CLOUD_EXPORTFEATURES = "/api/v1/export/cucumber";
    public static final String CLOUD_IMPORTFEATURES = "/api/v1/import/feature";

    private String name;
    private String suffix;
    private ContentType resultsMediaType;
    /**
     * Server and cloud field names stay null for every constant except XRAY_MULTIPART, and media
     * types not passed to a constructor stay null too, such as infoMediaType for every single-file
     * format.
     */
    private String resultsFileServerParamName;
    private String resultsFileCloudParamName;
    private ContentType infoMediaType;
    private String infoFileServerParamName;
    private String infoFileCloudParamName;
    private Parameter[] urlFields;


    /**
     * Base constructor sets only name, suffix and fields; every overload chains here and then
     * fills in media types or field names.
     */
    Endpoint(String name, String suffix, Parameter[] urlFields) {
        this.name = name;
        this.suffix = suffix;
        this.urlFields = urlFields;
        this.resultsFileServerParamName = null;
        this.infoFileServerParamName = null;
        this.resultsFileCloudParamName = null;
        this.infoFileCloudParamName = null;
    }

    Endpoint(String name, String suffix, Parameter[] urlFields,
             ContentType resultsMediaType) {
        this(name, suffix, urlFields);
        this.resultsMediaType = resultsMediaType;
    }

    Endpoint(String name, String suffix, Parameter[] urlFields,
             ContentType resultsMediaType, ContentType infoMediaType) {
        this(name, suffix, urlFields);
        this.resultsMediaType = resultsMediaType;
        this.infoMediaType = infoMediaType;
    }

    /**
     * Delegates media types to the two-type constructor first, then overwrites the null field
     * names it set with the Triple's left (server) and middle (cloud) values.
     */
    Endpoint(String name, String suffix, Parameter[] urlFields,
             Triple<String, String, ContentType> resultsTriple,
             Triple<String, String, ContentType> infoTriple) {
        this(name, suffix, urlFields, resultsTriple.getRight(), infoTriple.getRight());
        this.resultsFileServerParamName = resultsTriple.getLeft();
        this.resultsFileCloudParamName = resultsTriple.getMiddle();
        this.infoFileServerParamName = infoTriple.getLeft();
        this.infoFileCloudParamName = infoTriple.getMiddle();
    }

    public String getSuffix() {
        return suffix;
    }

    public String getName() {
        return name;
    }

    public ContentType getResultsMediaType() {
        return resultsMediaType;
    }

    public ContentType getInfoFieldMediaType() {
        return infoMediaType;
    }

    /**
     * Guards against a null field array by returning an empty one; every constant here passes a
     * non-null array, which is returned as is rather than copied, so all callers share it.
     */
    public Parameter[] getConfigurableFields() {
        if (urlFields == null) {
            return new Parameter[0];
        } else {
            return urlFields;
        }
    }

    public String getResultsFileServerParamName() {
        return resultsFileServerParamName;
    }

    public String getInfoFileServerParamName() {
        return infoFileServerParamName;
    }

    /**
     * Linear scan returning the first constant whose suffix equals the argument, else null; for
     * example "/junit" yields JUNIT, and a null argument matches nothing because equals(null) is
     * false.
     */
    public static Endpoint lookupBySuffix(final String suffix) {
        Endpoint result = null;

        for (Endpoint endpoint : values()) {
            if (endpoint.getSuffix().equals(suffix)) {
                result = endpoint;
                break;
            }
        }

        return result;
    }

    /**
     * Matches the enum constant name, not the display name, ignoring case: "junit_multipart"
     * yields JUNIT_MULTIPART while "JUnit XML" yields null; blank or null input returns null
     * without scanning.
     */
    public static Endpoint lookupByName(final String name) {
        if (StringUtils.isNotBlank(name)) {
            for (Endpoint endpoint : values()) {

                if (endpoint.toString().toLowerCase().equals(name.toLowerCase())) {
                    return endpoint;
                }
            }
        }

        return null;
    }

    /**
     * Media types and form-field names are not carried into the bean.
     */
    public FormatBean toBean() {
        return new FormatBean(this.name, this.suffix, this.urlFields);
    }

    /**
     * Builds a new array on each call; it holds suffixes, not constants, so compare it against
     * getSuffix() values.
     */
    public static String[] getExclusiveCloudEndpoints() {
        return new String[]{XUNIT.suffix, XUNIT_MULTIPART.suffix};
    }

    public static String[] getExclusiveServerEndpoints() {
        return new String[]{BEHAVE.suffix, BEHAVE_MULTIPART.suffix, BUNDLE.suffix};
    }

    public String getResultsFileCloudParamName() {
        return resultsFileCloudParamName;
    }

    public String getInfoFileCloudParamName() {
        return infoFileCloudParamName;
    }

}
