/*
 * Names the two request-body fields a task can configure, each with its stored key, shown label
 * and required flag; toBean turns one into a ParameterBean for the task form.
 */
package com.soldara.xray.model;

/**
 * Contents sent in the request body; the keys are the task configuration keys.
 */
public enum DataParameter implements Parameter {

    FILEPATH("filePath", "File Path", true), INFO("info", "Info", false);

    private String key;
    private String label;
    private boolean required;

    DataParameter(String key, String label, boolean required) {
        this.key = key;
        this.label = label;
        this.required = required;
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
        // Each call returns a new bean with no configuration set, so a value set on it leaves the
        // constant unchanged.
        return new ParameterBean(key, label, required);
    }
}
