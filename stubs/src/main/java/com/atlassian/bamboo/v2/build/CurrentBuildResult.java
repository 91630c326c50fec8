// Stand-in for the host's API (build server): the result of the running build, holding the
// custom data that build steps pass to each other.
package com.atlassian.bamboo.v2.build;

import java.util.HashMap;
import java.util.Map;

public class CurrentBuildResult {

    private final Map<String, String> customBuildData = new HashMap<>();

    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }
}
