// Stand-in for the host's API (build server): hands out the log of each build, one per result key.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.HashMap;
import java.util.Map;

public class BuildLoggerManager {

    private final Map<String, BuildLogger> loggers = new HashMap<>();

    public synchronized BuildLogger getLogger(PlanResultKey key) {
        BuildLogger logger = loggers.get(key.toString());
        if (logger == null) {
            logger = new BuildLogger();
            loggers.put(key.toString(), logger);
        }
        return logger;
    }
}
