/*
 * Backs the Bamboo create, edit and view screens for a task whose configuration holds a server,
 * issues, filter and file path. It copies those submitted fields into the task's stored
 * configuration, validates them and fills the template context. The create and edit screens also
 * get the map of configured servers from ServerConfig so a server can be chosen. The edit and view
 * screens get the stored values back from the TaskDefinition configuration.
 */
package com.soldara.xray.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.xray.configuration.ServerConfig;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ExportCucumberFeaturesTaskConfigurator extends AbstractTaskConfigurator {

	/**
	 * These strings are used as keys in the form parameters, the stored configuration and the
	 * template context. The export task reads issues, filter and filePath under the same strings.
	 */
	public static final String SERVER_PARAM = "server";
	public static final String SERVER_MAP_PARAM = "serverMap";
	public static final String ISSUES_PARAM = "issues";
	public static final String FILTER_PARAM = "filter";
	public static final String FILEPATH_PARAM = "filePath";

	private final ServerConfig serverConfig;
	private final I18nResolver i18n;
	
	public ExportCucumberFeaturesTaskConfigurator(ServerConfig serverConfig, I18nResolver i18n) {
		this.serverConfig = serverConfig;
		this.i18n = i18n;
	}

	@Override
    public Map<String,String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition)
    {
        // The four fields are added on top of the map the superclass builds and overwrite any
        // entries it has under the same keys.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        
        // add post parameters to bamboo's task configuration map
        config.put(SERVER_PARAM, params.getString(SERVER_PARAM));
        config.put(ISSUES_PARAM, params.getString(ISSUES_PARAM));
        config.put(FILTER_PARAM, params.getString(FILTER_PARAM));
        config.put(FILEPATH_PARAM, params.getString(FILEPATH_PARAM));

        return config;
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params, final @NotNull ErrorCollection errorCollection) {

		super.validate(params, errorCollection);

        // get post parameters
		String issuesValue = params.getString(ISSUES_PARAM);
		String filterValue = params.getString(FILTER_PARAM);
		String filePathValue = params.getString(FILEPATH_PARAM);

		// validate if not empty
		if(issuesValue != null && StringUtils.isEmpty(issuesValue)
				&& StringUtils.isEmpty(filterValue)){
			errorCollection.addError(ISSUES_PARAM, i18n.getText("export-cucumber-features.issues-filter-param-required"));
		}

		// validate filepath param
		if(filePathValue != null && filePathValue.contains( "../" ) ){
			errorCollection.addError(FILEPATH_PARAM, i18n.getText("export-cucumber-features.filepath-param-error"));
		}

		// validate server param
		String configID = params.getString(SERVER_PARAM);
		// A server value of -1 is reported as no configuration chosen; a null server passes this
		// check.
		if(configID != null && configID.equals("-1")) {
			errorCollection.addError(SERVER_PARAM, i18n.getText("export-cucumber-features.serverpath-param-error-noconfig"));
		}
    }

    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {

        super.populateContextForCreate(context);

        // add map of Servers to context
		Map<String,String> servers = serverConfig.getServers();
        context.put(SERVER_MAP_PARAM, servers);

    }

    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {

        // The stored configuration values are put back so the edit form shows the current server,
        // issues, filter and path.
        super.populateContextForEdit(context, taskDefinition);

        // add map of Servers to context
		Map<String,String> servers = serverConfig.getServers();
        context.put(SERVER_MAP_PARAM, servers);

        // add task info to context
        context.put(SERVER_PARAM, taskDefinition.getConfiguration().get(SERVER_PARAM));
        context.put(ISSUES_PARAM, taskDefinition.getConfiguration().get(ISSUES_PARAM));
        context.put(FILTER_PARAM, taskDefinition.getConfiguration().get(FILTER_PARAM));
        context.put(FILEPATH_PARAM, taskDefinition.getConfiguration().get(FILEPATH_PARAM));
    }

    @Override
    public void populateContextForView(@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition) {
        // The view context gets issues, filter and path, but neither the server id nor the server
        // map.
        super.populateContextForView(context, taskDefinition);

        // add task info to context
        context.put(ISSUES_PARAM, taskDefinition.getConfiguration().get(ISSUES_PARAM));
        context.put(FILTER_PARAM, taskDefinition.getConfiguration().get(FILTER_PARAM));
        context.put(FILEPATH_PARAM, taskDefinition.getConfiguration().get(FILEPATH_PARAM));
    }
}
