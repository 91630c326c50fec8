// Stand-in for the host's API (build server): the outcome a task hands back to the host.
package com.atlassian.bamboo.task;

public class TaskResult {

    private final TaskState taskState;

    public TaskResult(TaskState taskState) {
        this.taskState = taskState;
    }

    public TaskState getTaskState() {
        return taskState;
    }
}
