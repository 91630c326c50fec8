// Stand-in for the host's API (build server): builds a task's result, successful unless marked failed.
package com.atlassian.bamboo.task;

public class TaskResultBuilder {

    private TaskState state = TaskState.SUCCESS;

    public static TaskResultBuilder newBuilder(TaskContext taskContext) {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder failed() {
        state = TaskState.FAILED;
        return this;
    }

    public TaskResultBuilder success() {
        state = TaskState.SUCCESS;
        return this;
    }

    public TaskResult build() {
        return new TaskResult(state);
    }
}
