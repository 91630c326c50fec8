// Stand-in for the host's API (build server): the error a task throws when it cannot run.
package com.atlassian.bamboo.task;

public class TaskException extends Exception {

    public TaskException(String message) {
        super(message);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
