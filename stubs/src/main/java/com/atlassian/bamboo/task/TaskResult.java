// Stand-in for the host's API (build server): the outcome a task hands back to the host.
package com.atlassian.bamboo.task;

public class TaskResult {

    private final TaskContext taskContext;
    private final TaskState taskState;

    public TaskResult(TaskContext taskContext, TaskState taskState) {
        this.taskContext = taskContext;
        this.taskState = taskState;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public TaskContext getTaskContext() {
        return taskContext;
    }
}
