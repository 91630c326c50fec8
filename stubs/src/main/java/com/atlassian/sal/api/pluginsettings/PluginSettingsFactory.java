// Stand-in for the host's API (shared plug-in services): gives plug-ins their global settings store,
// kept in memory or, with a home folder, in <home>/plugin-settings.json.
package com.atlassian.sal.api.pluginsettings;

import java.io.File;

public class PluginSettingsFactory {

    private final PluginSettings globalSettings;

    public PluginSettingsFactory(File home) {
        this.globalSettings = new PluginSettings(home == null ? null : new File(home, "plugin-settings.json"));
    }

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
