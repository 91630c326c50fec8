/*
 * Bamboo task that uploads test result files, plus optional info and test-info content, to a Jira
 * server for Xray. Credentials come from the build's custom data under the plan key, task id and
 * field name, and a blank value fails the task at once. Task configuration supplies the format
 * suffix, which picks the Endpoint and therefore the media types. It also supplies the file fields
 * for the data map and six query parameters. XrayImporterImpl.uploadResults sends these, and its
 * status and message are logged. The result stays failed unless the upload finishes without
 * XrayClientCoreGenericException or IOException, including the one thrown when a named file is
 * missing.
 */
package com.soldara.xray.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;
import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.FilePath;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.StringContent;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayImporter;
import com.soldara.xray.service.impl.XrayImporterImpl;
import com.soldara.xray.service.impl.delegates.authentication.UsernamePasswordAuthentication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ImportResultsTask implements TaskType {

    @Override
    public TaskResult execute(TaskContext taskContext) throws TaskException {
        final BuildLogger buildLogger = taskContext.getBuildLogger();

		buildLogger.addBuildLogEntry("Import test result files Task started...");
        buildLogger.addBuildLogEntry("##########################################################");
		buildLogger.addBuildLogEntry("####   Xray for Jira is importing test result files ####");
        buildLogger.addBuildLogEntry("##########################################################");

        // Because the builder starts as failed, the credential check and the catch block can just
        // build it and return.
        final TaskResultBuilder builder = TaskResultBuilder.newBuilder(taskContext).failed();

        String taskFullID = taskContext.getBuildContext().getPlanResultKey().getPlanKey() + "-" + taskContext.getId();
        String serverAddress = (String) taskContext.getBuildContext().getBuildResult().getCustomBuildData().get(taskFullID + "serverAddress");
        String username = (String) taskContext.getBuildContext().getBuildResult().getCustomBuildData().get(taskFullID + "user");
        String password = (String) taskContext.getBuildContext().getBuildResult().getCustomBuildData().get(taskFullID + "password");

        if (StringUtils.isBlank(serverAddress) || StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            buildLogger.addErrorLogEntry("No valid Jira instance configuration found for this task. Please associate a valid configuration");
            return builder.build();
        }

        buildLogger.addBuildLogEntry("Uploading content to Jira instance: " + serverAddress);
        // Only fields with a non-blank configured value get an entry, so absent parts are not
        // sent.
        Map<DataParameter, Content> data = new HashMap<>();
        Map<QueryParameter, String> queryParams = new HashMap<>();
        UploadResult uploadResult;

        String formatSuffix = (String) taskContext.getConfigurationMap().get("format");
        buildLogger.addBuildLogEntry("format endpoint: " + formatSuffix);

        String filePath = (String) taskContext.getConfigurationMap().get(DataParameter.FILEPATH.getKey());
        String infoFieldValue = (String) taskContext.getConfigurationMap().get(DataParameter.INFO.getKey());
        String testInfoFieldValue = (String) taskContext.getConfigurationMap().get(DataParameter.TEST_INFO.getKey());
        String projectKey = (String) taskContext.getConfigurationMap().get(QueryParameter.PROJECT_KEY.getKey());
        // All six query parameters are put even when their configured value is null, so the map
        // can hold null for those keys.
        queryParams.put(QueryParameter.PROJECT_KEY, projectKey);
        String testExecKey = (String) taskContext.getConfigurationMap().get(QueryParameter.TEST_EXEC_KEY.getKey());
        queryParams.put(QueryParameter.TEST_EXEC_KEY, testExecKey);
        String testPlanKey = (String) taskContext.getConfigurationMap().get(QueryParameter.TEST_PLAN_KEY.getKey());
        queryParams.put(QueryParameter.TEST_PLAN_KEY, testPlanKey);
        String environments = (String) taskContext.getConfigurationMap().get(QueryParameter.TEST_ENVIRONMENTS.getKey());
        queryParams.put(QueryParameter.TEST_ENVIRONMENTS, environments);
        String revision = (String) taskContext.getConfigurationMap().get(QueryParameter.REVISION.getKey());
        queryParams.put(QueryParameter.REVISION, revision);
        String fixVersion = (String) taskContext.getConfigurationMap().get(QueryParameter.FIX_VERSION.getKey());
        queryParams.put(QueryParameter.FIX_VERSION, fixVersion);

        XrayImporter client = new XrayImporterImpl(serverAddress, new UsernamePasswordAuthentication(username, password), null);

        // The format suffix chosen in the task configuration decides which Endpoint is used and
        // which media types label the results and info parts.
        Endpoint endpoint = Endpoint.lookupBySuffix(formatSuffix);

        try {
            if(StringUtils.isNotBlank(filePath)) {
                // Paths are resolved against the task's root directory; a missing file or a
                // directory throws from getFile before any upload.
                Content<?> results = new FilePath(getReportFile(builder, taskContext, filePath).getAbsolutePath(), endpoint.getResultsMediaType());
                data.put(DataParameter.FILEPATH, results);
            }

            if(StringUtils.isNotBlank(infoFieldValue)) {
                // A switcher value of filePath means the info field names a file; any other value
                // sends the field text itself as content.
                String selectedInputType = (String) taskContext.getConfigurationMap().get("inputInfoSwitcher");

                Content<?> info = selectedInputType.equals("filePath")
                        ? new FilePath(getFile(builder, taskContext, infoFieldValue).getAbsolutePath(), endpoint.getInfoFieldMediaType())
                        : new StringContent(infoFieldValue, endpoint.getInfoFieldMediaType());
                data.put(DataParameter.INFO, info);
            }

            if(StringUtils.isNotBlank(testInfoFieldValue)) {
                // Test info is always read as a file and is labelled with the info field's media
                // type.
                Content<?> testInfo = new FilePath(getFile(builder, taskContext, testInfoFieldValue).getAbsolutePath(), endpoint.getInfoFieldMediaType());
                data.put(DataParameter.TEST_INFO, testInfo);
            }

            uploadResult = client.uploadResults(endpoint, data, queryParams);

            // A null UploadResult is skipped rather than logged.
            Optional.ofNullable(uploadResult).ifPresent(result -> logUploadResult(buildLogger, result));
        } catch (XrayClientCoreGenericException | IOException e) {
            buildLogger.addErrorLogEntry(e.getMessage());

            e.printStackTrace();
            return builder.build();
        }

        builder.success();
        buildLogger.addBuildLogEntry("Import Test Results Task finished successfully.");
        return builder.build();

    }

    /**
     * Logs the status and server message; for example status 200 with a null message gives "Xray
     * response: (200) ", because defaultString turns null into an empty string.
     */
    private void logUploadResult(BuildLogger buildLogger, UploadResult uploadResult) {
        int statusCode = uploadResult.getStatusCode();
        String serverResponse = StringUtils.defaultString(uploadResult.getMessage());
        String logMessage = String.format("Xray response: (%d) %s", statusCode, serverResponse);

        buildLogger.addBuildLogEntry(logMessage);
    }

    private File getReportFile(TaskResultBuilder builder, TaskContext taskContext, String filePath) throws IOException {
        // Falls back to features/result.json for a null or empty path before resolving it.
        if (filePath == null || StringUtils.isEmpty(filePath))
            filePath = "features/result.json";

        return getFile(builder, taskContext, filePath);
    }

    /**
     * Accepts only an existing path under the root that is not a directory. Otherwise it marks the
     * builder failed, logs a failure line and throws IOException, which execute catches to end the
     * task as failed.
     */
    private File getFile(TaskResultBuilder builder, TaskContext taskContext, String filePath) throws IOException {
        File file = new File(taskContext.getRootDirectory(), filePath);
        if (!file.isDirectory() && file.exists())
            return file;

        builder.failed();
        taskContext.getBuildLogger().addBuildLogEntry("Import Test Results Task failed.");
        throw new IOException("File path is a directory or the file doesn't exist");
    }

}
