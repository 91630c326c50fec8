// Stand-in for the host's API (build server): the error a task throws when it cannot run.
package com.atlassian.bamboo.task;

public class TaskException extends Exception {
}
