// Stand-in for the host's API (build server): what a running task gets from the host.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;

public class TaskContext {

    private final long id;
    private final BuildContext buildContext;
    private final BuildLogger buildLogger;
    private final ConfigurationMap configurationMap;
    private final File rootDirectory;

    public TaskContext(long id, BuildContext buildContext, BuildLogger buildLogger, ConfigurationMap configurationMap, File rootDirectory) {
        this.id = id;
        this.buildContext = buildContext;
        this.buildLogger = buildLogger;
        this.configurationMap = configurationMap;
        this.rootDirectory = rootDirectory;
    }

    public long getId() {
        return id;
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }

    public BuildLogger getBuildLogger() {
        return buildLogger;
    }

    public ConfigurationMap getConfigurationMap() {
        return configurationMap;
    }

    public File getRootDirectory() {
        return rootDirectory;
    }
}
