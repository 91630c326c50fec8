// Stand-in for the host's API (build server): a task's configuration as the running task sees it.
package com.atlassian.bamboo.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationMap extends HashMap<String, String> {

    public ConfigurationMap() {
    }

    public ConfigurationMap(Map<String, String> values) {
        super(values);
    }
}
