// Stand-in for the host's API (build server): a task configured in a plan, with its saved settings.
package com.atlassian.bamboo.task;

import java.util.HashMap;
import java.util.Map;

public class TaskDefinition {

    private final long id;
    private final String pluginKey;
    private final String userDescription;
    private final boolean enabled;
    private Map<String, String> configuration;

    public TaskDefinition(long id, String pluginKey, String userDescription, boolean enabled, Map<String, String> configuration) {
        this.id = id;
        this.pluginKey = pluginKey;
        this.userDescription = userDescription;
        this.enabled = enabled;
        setConfiguration(configuration);
    }

    public long getId() {
        return id;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration == null ? new HashMap<String, String>() : new HashMap<>(configuration);
    }
}
