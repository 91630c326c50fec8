// Stand-in for the host's API (build server): what a plan's build runs, i.e. its tasks.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.ArrayList;
import java.util.List;

public class BuildDefinition {

    private final List<TaskDefinition> taskDefinitions;

    public BuildDefinition(List<TaskDefinition> taskDefinitions) {
        this.taskDefinitions = taskDefinitions == null ? new ArrayList<TaskDefinition>() : taskDefinitions;
    }

    public List<TaskDefinition> getTaskDefinitions() {
        return taskDefinitions;
    }
}
