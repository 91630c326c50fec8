// Stand-in for the host's API (build server): the key of one build of a plan, e.g. "PROJ-PLAN-7".
package com.atlassian.bamboo.plan;

public class PlanResultKey {

    private final PlanKey planKey;
    private final int buildNumber;

    public PlanResultKey(PlanKey planKey, int buildNumber) {
        this.planKey = planKey;
        this.buildNumber = buildNumber;
    }

    public PlanKey getPlanKey() {
        return planKey;
    }

    @Override
    public String toString() {
        return planKey + "-" + buildNumber;
    }
}
