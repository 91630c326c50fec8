/*
 * Enumerates query fields, each with a key, a display label and a required flag, and turns them
 * into ParameterBean objects for configuration.
 */
package com.soldara.xray.model;

public enum QueryParameter implements Parameter {

    PROJECT_KEY("projectKey", "Project Key"), TEST_EXEC_KEY("testExecKey", "Test Execution Key"),
    TEST_PLAN_KEY("testPlanKey", "Test Plan Key"), TEST_ENVIRONMENTS("testEnvironments", "Test Environments"),
    REVISION("revision", "Revision"), FIX_VERSION("fixVersion", "Fix Version"),
    ISSUE_KEYS("keys", "Issue Keys"), FILTER("filter", "Filter ID"),
    FZ("fz", "Compress Features");

    private String key;
    private String label;
    private boolean required;

    QueryParameter(String key, String label, boolean required) {
        this.key = key;
        this.label = label;
        this.required = required;
    }

    /**
     * The two-argument form marks the field optional; every constant above uses it, so none of
     * them is required.
     */
    QueryParameter(String key, String label) {
        this(key, label, false);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public ParameterBean toBean() {
        // Builds a new bean on each call, so each caller gets a separate instance to configure.
        return new ParameterBean(key, label, required);
    }
}
