/*
 * Runs before a build is queued and copies connection details for each enabled task of this plugin
 * into the build result's custom data, under keys prefixed per task. init must run first, because
 * it sets the build context and the logger that call uses. call keeps the enabled tasks whose
 * plugin key matches. For each one that names an instance, it looks the instance up in
 * ServerConfig and stores the address, user and encrypted password. The collaborators are injected
 * through setters and shared by all the methods.
 */
package com.soldara.xray.action;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.model.XrayInstance;
import com.soldara.xray.security.XraySecurityService;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * {@link XrayPrequeueAction} is responsible for check if Xray server was set in the
 * properties of any task that belongs to a build
 */
public class XrayPrequeueAction implements CustomPreBuildQueuedAction {

    /**
     * Set in init; call and resolveServerConfiguration read task definitions from it and write
     * results into it.
     */
    private BuildContext buildContext;
    private ServerConfig serverConfig;
    private BuildLoggerManager buildLoggerManager;
    private XraySecurityService xraySecurityService;
    /**
     * Obtained from buildLoggerManager in init, so setBuildLoggerManager has to be called before
     * init.
     */
    private BuildLogger buildLogger;

    public void init(@NotNull BuildContext buildContext) {
        setBuildContext(buildContext);
        // Uses the plan result key so entries go to this build's log.
        setBuildLogger(buildLoggerManager.getLogger(buildContext.getPlanResultKey()));
    }

    @Override
    @NotNull
    public BuildContext call() {
        final BuildDefinition buildDefinition = buildContext.getBuildDefinition();
        final List<TaskDefinition> xrayBuildTasks = buildDefinition.getTaskDefinitions().stream()
                .filter(this::isActiveXrayTask).collect(Collectors.toList());

        // The header entry is logged only when at least one matching task exists; otherwise the
        // context is returned unchanged.
        if (!xrayBuildTasks.isEmpty()) {
            buildLogger.addBuildLogEntry("Executing Xray Actions for the following build: " + buildContext.getDisplayName());
            xrayBuildTasks.forEach(this::resolveServerConfiguration);
        }

        // Returns the same context object, now holding any added custom data.
        return buildContext;
    }

    private void resolveServerConfiguration(final TaskDefinition td){
        buildLogger.addBuildLogEntry("Resolving context information for task with user description: " + td.getUserDescription());
        // The "server" value wins over "importServer"; when both are absent the task is skipped
        // and nothing is stored for it.
        final String xrayInstanceID = td.getConfiguration().get("server") != null  ? td.getConfiguration().get("server") : td.getConfiguration().get("importServer");

        if(xrayInstanceID == null){
            return;
        }
        final XrayInstance xrayInstance = serverConfig.getXrayInstance(xrayInstanceID);

        // With plan key PROJ-PLAN and task id 3 the prefix is "PROJ-PLAN-3", giving keys such as
        // "PROJ-PLAN-3serverAddress" with no separator before the field name.
        final String taskFullID = buildContext.getPlanResultKey().getPlanKey() + "-" + td.getId();

        // Each task writes under its own prefix, so several Xray tasks in one build don't
        // overwrite each other's values. The password is stored encrypted; the tasks decrypt it.
        buildContext.getBuildResult().getCustomBuildData().put(taskFullID + "serverAddress", xrayInstance.getServerAddress());
        buildContext.getBuildResult().getCustomBuildData().put(taskFullID + "user", xrayInstance.getUsername());
        buildContext.getBuildResult().getCustomBuildData().put(taskFullID + "password", xraySecurityService.encrypt(xrayInstance.getPassword()));

        buildLogger.addBuildLogEntry("Jira instance selected: " + xrayInstance.getServerAddress());
    }

    private boolean isActiveXrayTask(final TaskDefinition td){
        // Matches by substring of the plugin key, and disabled tasks are excluded even when the
        // key matches.
        return td.getPluginKey().contains("xray-bamboo") && td.isEnabled();
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }

    public void setBuildContext(BuildContext buildContext) {
        this.buildContext = buildContext;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public BuildLoggerManager getBuildLoggerManager() {
        return buildLoggerManager;
    }

    public void setBuildLoggerManager(BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;
    }

    public void setXraySecurityService(XraySecurityService xraySecurityService) {
        this.xraySecurityService = xraySecurityService;
    }

    public BuildLogger getBuildLogger() {
        return buildLogger;
    }

    public void setBuildLogger(BuildLogger buildLogger) {
        this.buildLogger = buildLogger;
    }
}
