/*
 * Contract for a configurable field: its key, display label, required flag and bean form.
 */
package com.soldara.xray.model;

public interface Parameter {
    String getKey();

    String getLabel();

    boolean isRequired();

    ParameterBean toBean();
}
