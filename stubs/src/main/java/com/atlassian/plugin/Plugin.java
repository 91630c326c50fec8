// Stand-in for the host's API (plug-in framework): an installed plug-in, known by its key.
package com.atlassian.plugin;

public class Plugin {

    private final String key;

    public Plugin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
