// Stand-in for the host's API (build server): a build's log, collecting its lines in order.
package com.atlassian.bamboo.build.logger;

import java.util.ArrayList;
import java.util.List;

public class BuildLogger {

    private final List<String> entries = new ArrayList<>();

    public synchronized String addBuildLogEntry(String line) {
        entries.add(line);
        return line;
    }

    public synchronized String addErrorLogEntry(String line) {
        String entry = "ERROR: " + line;
        entries.add(entry);
        return entry;
    }

    public synchronized List<String> getLogEntries() {
        return new ArrayList<>(entries);
    }
}
