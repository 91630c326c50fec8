// Stand-in for the host's API (plug-in framework): the enabled plug-in modules, found by class.
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.List;

public class PluginAccessor {

    private final List<Object> enabledModules = new ArrayList<>();

    public synchronized void addEnabledModule(Object module) {
        enabledModules.add(module);
    }

    public synchronized <M> List<M> getEnabledModulesByClass(Class<M> type) {
        List<M> modules = new ArrayList<>();
        for (Object module : enabledModules) {
            if (type.isInstance(module)) {
                modules.add(type.cast(module));
            }
        }
        return modules;
    }
}
