/*
 * Describes an import format by display name and URI suffix, plus a list of parameter beans built
 * from its parameters in the given order. setFieldsConfiguration then fills each bean's
 * configuration from a map keyed by parameter key.
 */
package com.soldara.xray.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormatBean {

    private String name;
    private String suffix;
    private List<ParameterBean> configurableFields;

    public FormatBean(String name, String suffix, Parameter[] parameters) {
        this.name = name;
        this.suffix = suffix;
        this.configurableFields = new ArrayList<>();
        // Only DataParameter and QueryParameter are handled; any other Parameter type fails the
        // cast in the else branch with a ClassCastException.
        for (Parameter parameter : parameters) {
            if (parameter instanceof DataParameter) {
                configurableFields.add(((DataParameter) parameter).toBean());
            } else
                configurableFields.add(((QueryParameter) parameter).toBean());
        }
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public List<ParameterBean> getConfigurableFields() {
        return configurableFields;
    }

    public void setFieldsConfiguration(Map<String, String> map) {
        for (ParameterBean field : this.getConfigurableFields()) {
            // A key absent from the map sets that field's configuration to null, replacing any
            // earlier value.
            field.setConfiguration(map.get(field.getKey()));
        }
    }
}
