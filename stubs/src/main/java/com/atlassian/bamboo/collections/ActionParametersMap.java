// Stand-in for the host's API (build server): the parameters a submitted task form carries.
package com.atlassian.bamboo.collections;

import java.util.HashMap;
import java.util.Map;

public class ActionParametersMap extends HashMap<String, Object> {

    public ActionParametersMap() {
    }

    public ActionParametersMap(Map<String, ?> values) {
        super(values);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof String[] && ((String[]) value).length > 0) {
            return ((String[]) value)[0];
        }
        return null;
    }
}
