package com.soldara.xray.model;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.http.entity.ContentType;

/**
 * List of available import endpoints.
 */
public enum Endpoint {

    //- Xray JSON (aggregate)
    XRAY("Xray JSON", "", new Parameter[]{DataParameter.FILEPATH}, ContentType.APPLICATION_JSON),

    /**
     * - Xray JSON (aggregate) multipart
     */
    XRAY_MULTIPART("Xray JSON multipart", "/multipart", new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            Triple.of("result", "results", ContentType.APPLICATION_JSON),
            Triple.of("info", "info", ContentType.APPLICATION_JSON)),

    //- Cucumber (single Feature)
    CUCUMBER("Cucumber JSON", "/cucumber", new Parameter[]{DataParameter.FILEPATH}, ContentType.APPLICATION_JSON),
    /**
     * - Cucumber (single feature) multipart
     */
    CUCUMBER_MULTIPART("Cucumber JSON multipart", "/cucumber/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            ContentType.APPLICATION_JSON, ContentType.APPLICATION_JSON),

    //- Behave (single Feature)
    BEHAVE("Behave JSON", "/behave", new Parameter[]{DataParameter.FILEPATH}, ContentType.APPLICATION_JSON),
    /**
     * - Behave (single feature) multipart
     */
    BEHAVE_MULTIPART("Behave JSON multipart", "/behave/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO},
            ContentType.APPLICATION_JSON, ContentType.APPLICATION_JSON),

    //- JUnit (aggregate)
    JUNIT("JUnit XML", "/junit",
            new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY, QueryParameter.TEST_EXEC_KEY,
                    QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION,
                    QueryParameter.FIX_VERSION},
            ContentType.APPLICATION_XML),
    /**
     * - JUnit (aggregate) multipart
     */
    JUNIT_MULTIPART("JUnit XML multipart", "/junit/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO, DataParameter.TEST_INFO},
            ContentType.APPLICATION_XML, ContentType.APPLICATION_JSON, ContentType.APPLICATION_JSON),

    //- NUnit (aggregate)
    NUNIT("NUnit XML", "/nunit",
            new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY, QueryParameter.TEST_EXEC_KEY,
                    QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION,
                    QueryParameter.FIX_VERSION},
            ContentType.APPLICATION_XML),
    /**
     * - NUnit (aggregate) multipart
     */
    NUNIT_MULTIPART("NUnit XML multipart", "/nunit/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO, DataParameter.TEST_INFO},
            ContentType.APPLICATION_XML, ContentType.APPLICATION_JSON, ContentType.APPLICATION_JSON),

    //- Robot (aggregate)
    ROBOT("Robot XML", "/robot",
            new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY, QueryParameter.TEST_EXEC_KEY,
                    QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION,
                    QueryParameter.FIX_VERSION},
            ContentType.APPLICATION_XML),
    /**
     * - Robot multipart
     */
    ROBOT_MULTIPART("Robot XML multipart", "/robot/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO, DataParameter.TEST_INFO},
            ContentType.APPLICATION_XML, ContentType.APPLICATION_JSON, ContentType.APPLICATION_JSON),

    /**
     * - Bundle
     */
    BUNDLE("Compressed .zip file", "/bundle", new Parameter[]{DataParameter.FILEPATH},
            ContentType.APPLICATION_OCTET_STREAM),
    /**
     * - TestNG XML
     */
    TESTNG("TestNG XML", "/testng",
            new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY, QueryParameter.TEST_EXEC_KEY,
                    QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION,
                    QueryParameter.FIX_VERSION},
            ContentType.APPLICATION_XML),
    /**
     * - TestNG XML multipart
     */
    TESTNG_MULTIPART("TestNG XML multipart", "/testng/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO, DataParameter.TEST_INFO},
            ContentType.APPLICATION_XML, ContentType.APPLICATION_JSON, ContentType.APPLICATION_JSON),

    /**
     * - xUnit XML
     */
    XUNIT("xUnit XML", "/xunit",
            new Parameter[]{DataParameter.FILEPATH, QueryParameter.PROJECT_KEY, QueryParameter.TEST_EXEC_KEY,
                    QueryParameter.TEST_PLAN_KEY, QueryParameter.TEST_ENVIRONMENTS, QueryParameter.REVISION,
                    QueryParameter.FIX_VERSION},
            ContentType.APPLICATION_XML),

    /**
     * - xUnit XML multipart
     */
    XUNIT_MULTIPART("xUnit XML multipart", "/xunit/multipart",
            new Parameter[]{DataParameter.FILEPATH, DataParameter.INFO, DataParameter.TEST_INFO},
            ContentType.APPLICATION_XML, ContentType.APPLICATION_JSON, ContentType.APPLICATION_JSON);

    /**
     * Raven endpoints are fixed and not included in the Endpoint enumerator
     */
    public static final String RAVEN_IMPORTEXECUTION      = "/rest/raven/1.0/import/execution";
    public static final String RAVEN_EXPORTFEATURES       = "/rest/raven/1.0/export/test";
    public static final String RAVEN_IMPORTFEATURES       = "/rest/raven/1.0/import/feature";

    /**
     * Cloud endpoints are fixed and not included in the Endpoint enumerator
     */
    public static final String CLOUD_AUTHENTHICATION      = "/api/v1/authenticate";
    public static final String CLOUD_IMPORTEXECUTION      = "/api/v1/import/execution";
    public static final String CLOUD_EXPORTFEATURES       = "/api/v1/export/cucumber";
    public static final String CLOUD_IMPORTFEATURES       = "/api/v1/import/feature";

    /**
     * Endpoint name
     */
    private String name;
    /**
     * Endpoint URI suffix
     */
    private String suffix;
    /**
     * Results MIME type
     */
    private ContentType resultsMediaType;
    /**
     * Results parameter name used in multipart requests in the server flavor
     */
    private String resultsFileServerParamName;
    /**
     * Results parameter name used in multipart requests in the cloud flavor
     */
    private String resultsFileCloudParamName;
    /**
     * Info MIME type
     */
    private ContentType infoMediaType;
    /**
     * Info parameter name used in multipart requests in the server flavor
     */
    private String infoFileServerParamName;
    /**
     * Test Info MIME type
     */
    private ContentType testInfoMediaType;
    /**
     * Test Info parameter name used in multipart requests in the server flavor
     */
    private String testInfoFileServerParamName;
    /**
     * Info parameter name used in multipart requests in the cloud flavor
     */
    private String infoFileCloudParamName;
    /**
     * Test Info parameter name used in multipart requests in the cloud flavor
     */
    private String testInfoFileCloudParamName;

    /**
     * Array of URL fields
     */
    private Parameter[] urlFields;


    /**
     * Every constructor chain starts here. urlFields is stored as given, not copied, and is later
     * exposed through getConfigurableFields and toBean.
     */
    Endpoint(String name, String suffix, Parameter[] urlFields) {
        this.name = name;
        this.suffix = suffix;
        this.urlFields = urlFields;
        //file parameter is unnamed on single part requests while no named parameter is used for the file itself on the cloud
        this.resultsFileServerParamName = null;
        this.infoFileServerParamName = null;
        this.testInfoFileServerParamName = null;
        this.resultsFileCloudParamName = null;
        this.infoFileCloudParamName = null;
        this.testInfoFileCloudParamName = null;
    }

    Endpoint(String name, String suffix, Parameter[] parameters, ContentType resultsMediaType) {
        // The media type is set only after the base constructor has nulled every part name.
        this(name, suffix, parameters);
        this.resultsMediaType = resultsMediaType;
    }

    Endpoint(String name, String suffix, Parameter[] parameters, ContentType resultsMediaType, ContentType infoMediaType) {
        this(name, suffix, parameters);
        this.resultsMediaType = resultsMediaType;
        this.infoMediaType = infoMediaType;
    }

    /**
     * The JUnit, NUnit, Robot, TestNG and xUnit multipart endpoints use this form. Their part
     * names stay null because no Triple is given.
     */
    Endpoint(String name, String suffix, Parameter[] parameters, ContentType resultsMediaType, ContentType infoMediaType, ContentType testInfoMediaType) {
        this(name, suffix, parameters);
        this.resultsMediaType = resultsMediaType;
        this.infoMediaType = infoMediaType;
        this.testInfoMediaType = testInfoMediaType;
    }

    /**
     * Each Triple holds (server part name, cloud part name, media type). For XRAY_MULTIPART the
     * results part is "result" on server and "results" on cloud.
     */
    Endpoint(String name, String suffix, Parameter[] parameters, Triple<String, String, ContentType> resultsTriple, Triple<String, String, ContentType> infoTriple) {
        this(name, suffix, parameters, resultsTriple.getRight(), infoTriple.getRight());
        // Names must be assigned after the this(...) call, because the base constructor resets
        // them to null.
        this.resultsFileServerParamName = resultsTriple.getLeft();
        this.resultsFileCloudParamName = resultsTriple.getMiddle();
        this.infoFileServerParamName = infoTriple.getLeft();
        this. infoFileCloudParamName = infoTriple.getMiddle();
    }

    Endpoint(String name, String suffix, Parameter[] parameters, Triple<String, String, ContentType> resultsTriple, Triple<String, String, ContentType> infoTriple, Triple<String, String, ContentType> testInfoTriple) {
        this(name, suffix, parameters, resultsTriple.getRight(), infoTriple.getRight(), testInfoTriple.getRight());
        this.resultsFileServerParamName = resultsTriple.getLeft();
        this.resultsFileCloudParamName = resultsTriple.getMiddle();
        this.infoFileServerParamName = infoTriple.getLeft();
        this. infoFileCloudParamName = infoTriple.getMiddle();
        this. testInfoFileServerParamName = testInfoTriple.getLeft();
        this. testInfoFileCloudParamName = testInfoTriple.getMiddle();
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

    /**
     * Null for endpoints declared without an info type, such as XRAY or JUNIT.
     */
    public ContentType getInfoFieldMediaType() {
        return infoMediaType;
    }
    /**
     * Null unless the six-ContentType constructor was used, as for JUNIT_MULTIPART.
     */
    public ContentType getTestInfoFieldMediaType() {
        return testInfoMediaType;
    }

    /**
     * Never returns null: a missing list becomes an empty array. Otherwise the enum's own array is
     * returned, so callers must not modify it.
     */
    public Parameter[] getConfigurableFields() {
        if(urlFields == null)
            return new Parameter[]{};
        else
            return urlFields;
    }

    /**
     * Null for single-part endpoints and for multipart endpoints declared with bare ContentTypes.
     * Of the constants here, only XRAY_MULTIPART sets names ("result" and "info").
     */
    public String getResultsFileServerParamName() {
        return resultsFileServerParamName;
    }

    public String getInfoFileServerParamName() {
        return infoFileServerParamName;
    }
    public String getTestInfoFileServerParamName() {
        return testInfoFileServerParamName;
    }
    public String getTestInfoFileCloudParamName() {return testInfoFileCloudParamName;}

    /**
     * Lookup endpoint by suffix
     *
     * @param suffix the endpoint's suffix
     * @return the endpoint
     */
    public static Endpoint lookupBySuffix(String suffix) {
        // Exact, case-sensitive match. Returns null when nothing matches or the suffix is null.
        // Suffixes must stay unique, since the first constant in declaration order wins.
        Endpoint endpoint = null;
        for (Endpoint value : values()) {
            if (value.getSuffix().equals(suffix)) {
                endpoint = value;
                break;
            }
        }
        return endpoint;
    }

    /**
     * Lookup endpoint by name
     *
     * @param name the endpoint's name
     * @return the endpoint
     */
    public static Endpoint lookupByName(String name) {
        // Matches the constant identifier, not the display name, ignoring case. "junit_multipart"
        // finds JUNIT_MULTIPART, but "JUnit XML" returns null. Null or blank input returns null.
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
     * Uses the display name and suffix. FormatBean turns each field into a ParameterBean.
     */
    public FormatBean toBean() {
        return new FormatBean(name, suffix, urlFields);
    }

    /**
     * Returns the list of endpoints that just exist on the Cloud
     *
     * @return Array of endpoints that are exclusive Xray Cloud
     */
    public static String[] getExclusiveCloudEndpoints() {
        // Returns an empty array rather than null, so callers can iterate without a check.
        return new String[]{};
    }

    public static String[] getExclusiveServerEndpoints() {
        // Returns suffixes, not constants. Compare them against getSuffix(), for example
        // "/behave".
        return new String[]{BEHAVE.suffix, BEHAVE_MULTIPART.suffix, BUNDLE.suffix};
    }

    public String getResultsFileCloudParamName() {
        return resultsFileCloudParamName;
    }

    public String getInfoFileCloudParamName() {
        return infoFileCloudParamName;
    }
}
