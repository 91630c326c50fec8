package com.soldara.xray.model;

/**
 * A configurable field of a format, with its configured value, as the task form receives it.
 */
public class ParameterBean {

    private String key;
    private String label;
    private boolean required;
    private String configuration;

    public ParameterBean(String key, String label, boolean required) {
        this.key = key;
        this.label = label;
        this.required = required;
    }

    public String getKey() {
        return key;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }
}
