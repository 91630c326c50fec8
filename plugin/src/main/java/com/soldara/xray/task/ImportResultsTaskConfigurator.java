/*
 * Turns the Bamboo task form into a stored configuration and validates it. It also fills the
 * create and edit form contexts with the server list and the import formats. Saving copies the
 * server and format choices, any submitted data or query parameter values, and the info switcher
 * value into the config map. Create and edit both build the same list of formats. The list comes
 * from getXrayServerEndpoints, with cloud-only suffixes left out and the rest sorted by name. Edit
 * also prefills the saved format with the stored field values and restores the chosen server,
 * format and switcher.
 */
package com.soldara.xray.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.FormatBean;
import com.soldara.xray.model.QueryParameter;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class ImportResultsTaskConfigurator extends AbstractTaskConfigurator {

    /**
     * These keys name form parameters, stored config entries and template context entries.
     * Changing one breaks configurations that were already saved under the old key.
     */
    public static final String SERVER_PARAM = "importServer";
    public static final String SERVER_MAP_PARAM = "serverMap";
    public static final String FORMAT_PARAM = "format";
    public static final String FORMAT_LIST_PARAM = "formatList";
    public static final String FORMATS = "formats";
    public static final String INFO_SWITCHER = "inputInfoSwitcher";

    private final ServerConfig serverConfig;
    private final I18nResolver i18n;
    /**
     * Shared serializer that turns the per-format bean map into one JSON string for the form
     * context.
     */
    private static Gson gson = new GsonBuilder().create();

    public ImportResultsTaskConfigurator(ServerConfig serverConfig, I18nResolver i18n) {
        this.serverConfig = serverConfig;
        this.i18n = i18n;
    }

    @Override
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition)
    {
        // The base class supplies the common entries. The server, format and switcher keys are
        // then written even when the form sent no value for them.
        Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        config.put(SERVER_PARAM, params.getString(SERVER_PARAM));
        config.put(FORMAT_PARAM, params.getString(FORMAT_PARAM));

        // Data and query parameters are copied only when the form sent them, so a field left out
        // of the form leaves no entry in the config.
        for (DataParameter dp : DataParameter.values()) {
            if (params.getString(dp.getKey()) != null) {
                config.put(dp.getKey(), params.getString(dp.getKey()));
            }
        }

        for (QueryParameter qp : QueryParameter.values()) {
            if(params.getString(qp.getKey()) != null){
                config.put(qp.getKey(), params.getString(qp.getKey()));
            }
        }

        config.put(INFO_SWITCHER, params.getString(INFO_SWITCHER));

        return config;
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        final String filePathValue = params.getString(DataParameter.FILEPATH.getKey());
        // Any path containing "../" is rejected. For example, "results/../x.xml" adds an error on
        // the file path field. A null path passes.
        if ((filePathValue!= null) && (filePathValue.contains("../"))) {
            errorCollection.addError(DataParameter.FILEPATH.getKey(), i18n.getText("import-cucumber-features.filepath-param-error-upperdirectories"));
        }

        final String configID = params.getString(SERVER_PARAM);
        // A server value of "-1" adds an error on the server field. A missing (null) server value
        // is not flagged here.
        if ((configID!= null) && (configID.equals("-1"))) { // no config selected
            errorCollection.addError(SERVER_PARAM, i18n.getText("import-cucumber-features.serverpath-param-error-noconfig"));
        }
    }

    @Override
    public void populateContextForCreate(@NotNull Map<String, Object> context) {
        super.populateContextForCreate(context);

        Map<String, String> servers = serverConfig.getServers();

        Map<String, String> formatList = new LinkedHashMap<>();
        Map<String, Object> formats = new LinkedHashMap<>();

        // The maps are LinkedHashMaps, so they keep the name order of the sorted endpoints.
        // formatList maps each name to its suffix for the dropdown, and formats maps each name to
        // its bean.
        for (Endpoint endpoint : getXrayServerEndpoints()) {
            formatList.put(endpoint.getName(), endpoint.getSuffix());
            formats.put(endpoint.getName(), endpoint.toBean());
        }

        context.put(SERVER_MAP_PARAM, servers);
        context.put(FORMAT_LIST_PARAM, formatList);
        // The formats are passed as a JSON string rather than as objects.
        context.put(FORMATS, gson.toJson(formats));
    }

    @Override
    public void populateContextForEdit(@NotNull Map<String, Object> context, @NotNull TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);

        Map<String, String> servers = serverConfig.getServers();
        Map<String, String> formatList = new LinkedHashMap<>();
        Map<String, Object> formats = new LinkedHashMap<>();
        // Null when the saved configuration has no format; then every format keeps its defaults.
        String formatConfiguration = taskDefinition.getConfiguration().get(FORMAT_PARAM);

        for (Endpoint endpoint : getXrayServerEndpoints()) {
            formatList.put(endpoint.getName(), endpoint.getSuffix());

            FormatBean formatBean = endpoint.toBean();

            // Only the endpoint whose suffix equals the saved format gets the saved field values.
            // Every other format keeps the defaults from toBean.
            if (endpoint.getSuffix().equals(formatConfiguration)) {
                formatBean.setFieldsConfiguration(taskDefinition.getConfiguration());
            }

            formats.put(endpoint.getName(), formatBean);
        }

        context.put(SERVER_MAP_PARAM, servers);
        context.put(FORMAT_LIST_PARAM, formatList);
        context.put(FORMATS, gson.toJson(formats));

        // These entries preselect the saved server, format and switcher when the form is edited.
        context.put(SERVER_PARAM, taskDefinition.getConfiguration().get(SERVER_PARAM));
        context.put(FORMAT_PARAM, formatConfiguration);

        context.put(INFO_SWITCHER, taskDefinition.getConfiguration().get(INFO_SWITCHER));
    }

    @Override
    public void populateContextForView(@NotNull Map<String, Object> context, @NotNull TaskDefinition taskDefinition) {
        // The view adds nothing beyond what the base class puts in the context.
        super.populateContextForView(context, taskDefinition);
    }

    private List<Endpoint> getXrayServerEndpoints() {
        // The cloud-only suffixes go into a set so the filter can test membership. Endpoints are
        // excluded by suffix but sorted by name.
        Set<String> xrayCloudExclusiveEndpointSuffixes = Collections.unmodifiableSet(Sets.newHashSet(Endpoint.getExclusiveCloudEndpoints()));

        return Stream.of(Endpoint.values())
                .filter(endpoint -> !xrayCloudExclusiveEndpointSuffixes.contains(endpoint.getSuffix()))
                .sorted(Comparator.comparing(Endpoint::getName))
                .collect(Collectors.toList());
    }
}
