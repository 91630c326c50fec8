// Stand-in for the host's API (build server): the context of a queued or running build.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.plan.PlanResultKey;

/**
 * Holds just four constructor values; Bamboo's BuildContext is an interface with many more
 * methods.
 */
public class BuildContext {

    private final PlanResultKey planResultKey;
    private final String displayName;
    private final BuildDefinition buildDefinition;
    private final CurrentBuildResult buildResult;

    public BuildContext(PlanResultKey planResultKey, String displayName, BuildDefinition buildDefinition, CurrentBuildResult buildResult) {
        this.planResultKey = planResultKey;
        this.displayName = displayName;
        this.buildDefinition = buildDefinition;
        this.buildResult = buildResult;
    }

    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public BuildDefinition getBuildDefinition() {
        return buildDefinition;
    }

    public CurrentBuildResult getBuildResult() {
        return buildResult;
    }
}
