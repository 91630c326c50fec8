// Stand-in for the host's API (build server): the key of a build plan, e.g. "PROJ-PLAN".
package com.atlassian.bamboo.plan;

public class PlanKey {

    private final String key;

    public PlanKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
