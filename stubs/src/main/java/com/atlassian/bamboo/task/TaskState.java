// Stand-in for the host's API (build server): how a task ended.
package com.atlassian.bamboo.task;

public enum TaskState {
    SUCCESS,
    FAILED
}
