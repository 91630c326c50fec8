// Stand-in for the host's API (build server): a task type a plug-in provides.
package com.atlassian.bamboo.task;

public interface TaskType {

    TaskResult execute(TaskContext taskContext) throws TaskException;
}
