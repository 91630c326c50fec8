/*
 * Runs as a Bamboo task that uploads a test result file, and optionally an info field, to a Jira
 * instance with Xray. Connection details come from the build's custom data under keys prefixed
 * with the plan key and task id, and the password is decrypted through XraySecurityService. Query
 * parameters are copied from the task configuration, and the format value picks an Endpoint by
 * suffix. The report and info contents are wrapped as Content with that endpoint's media types
 * before XrayImporterImpl.uploadResults sends them. The builder starts as failed and becomes
 * success only if the upload returns without an exception; the server's status and message are
 * logged when a result comes back.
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
import com.soldara.xray.security.XraySecurityService;
import com.soldara.xray.service.XrayImporter;
import com.soldara.xray.service.impl.XrayImporterImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Import Results task
 */
public class ImportResultsTask implements TaskType {

    private final XraySecurityService xraySecurityService;

    public ImportResultsTask(XraySecurityService xraySecurityService) {
        this.xraySecurityService = xraySecurityService;
    }

    public TaskResult execute(final TaskContext taskContext) throws TaskException {

		final BuildLogger buildLogger = taskContext.getBuildLogger();
		buildLogger.addBuildLogEntry("Import test result files Task started...");
		buildLogger.addBuildLogEntry("##########################################################");
		buildLogger.addBuildLogEntry("####   Xray for Jira is importing test result files ####");
		buildLogger.addBuildLogEntry("##########################################################");
		// Because of this starting state, every return before the final success call reports
		// failure.
		final TaskResultBuilder builder = TaskResultBuilder.newBuilder(taskContext).failed();

        // get the build details required for task information
		String taskFullID =  taskContext.getBuildContext().getPlanResultKey().getPlanKey()+"-"+taskContext.getId();

		// get the custom build data for Jira instance
		String serverAddress = taskContext.getBuildContext().getBuildResult().getCustomBuildData()
			.get(taskFullID + "serverAddress");

		// Each key is planKey-taskId followed by the field name, e.g. PROJ-PLAN-2serverAddress for
		// plan key PROJ-PLAN and task id 2.
		String username = taskContext.getBuildContext().getBuildResult().getCustomBuildData()
			.get(taskFullID + "user");

		// stored encrypted by the pre-build action
		String password = xraySecurityService.decrypt(taskContext.getBuildContext().getBuildResult().getCustomBuildData()
			.get(taskFullID + "password"));

		// If any of the three values is blank, the task ends as failed before any file is read.
		if (StringUtils.isBlank(serverAddress) || StringUtils.isBlank(username) || StringUtils.isBlank(password)){
			buildLogger.addErrorLogEntry("No valid Jira instance configuration found for this task. Please associate a valid configuration");
			return builder.build();
		}

		buildLogger.addBuildLogEntry("Uploading content to Jira instance: " + serverAddress);

        // Only non-blank report and info entries are added, so either may be absent from the map
        // sent to the importer.
        Map<DataParameter, Content> data = new HashMap<>();

        // get query parameters
        Map<QueryParameter, String> queryParams = new HashMap<>();

        // The format value is the suffix later resolved to an Endpoint. It is logged before the
        // lookup so the value used shows up in the build log.
        String formatSuffix = taskContext.getConfigurationMap().get("format");
        buildLogger.addBuildLogEntry("format endpoint: " + formatSuffix);

        String filePath = taskContext.getConfigurationMap().get(DataParameter.FILEPATH.getKey());
        String infoFieldValue = taskContext.getConfigurationMap().get(DataParameter.INFO.getKey());
        String projectKey = taskContext.getConfigurationMap().get(QueryParameter.PROJECT_KEY.getKey());
        // Each of the six query keys is put even when its configured value is null, so the map
        // always has six entries.
        queryParams.put(QueryParameter.PROJECT_KEY, projectKey);
        String testExecKey = taskContext.getConfigurationMap().get(QueryParameter.TEST_EXEC_KEY.getKey());
        queryParams.put(QueryParameter.TEST_EXEC_KEY, testExecKey);
        String testPlanKey = taskContext.getConfigurationMap().get(QueryParameter.TEST_PLAN_KEY.getKey());
        queryParams.put(QueryParameter.TEST_PLAN_KEY, testPlanKey);
        String environments = taskContext.getConfigurationMap().get(QueryParameter.TEST_ENVIRONMENTS.getKey());
        queryParams.put(QueryParameter.TEST_ENVIRONMENTS, environments);
        String revision = taskContext.getConfigurationMap().get(QueryParameter.REVISION.getKey());
        queryParams.put(QueryParameter.REVISION, revision);
        String fixVersion = taskContext.getConfigurationMap().get(QueryParameter.FIX_VERSION.getKey());
        queryParams.put(QueryParameter.FIX_VERSION, fixVersion);

		// uploading content
		XrayImporter client = new XrayImporterImpl(serverAddress, username, password, null);

		// The endpoint decides the media types used for the report and info contents below.
		Endpoint endpoint = Endpoint.lookupBySuffix(formatSuffix);

		try {
			// report
			if(StringUtils.isNotBlank(filePath)){
                // The path is resolved against the build root, and an IOException is thrown if the
                // file is missing or is a directory. That exception lands in the catch and fails
                // the task.
                Content results = new FilePath(getReportFile(builder, taskContext, filePath).getAbsolutePath(), endpoint.getResultsMediaType());
                data.put(DataParameter.FILEPATH, results);
			}
            // Info
			if(StringUtils.isNotBlank(infoFieldValue)){
                String selectedInputType = taskContext.getConfigurationMap().get("inputInfoSwitcher");
                // A switcher value of filePath makes the info field a path to a file under the
                // build root; any other value sends the field's text itself.
                Content info = selectedInputType.equals("filePath") ?
                        new FilePath(getFile(builder, taskContext, infoFieldValue).getAbsolutePath(), endpoint.getInfoFieldMediaType()) :
                        new StringContent(infoFieldValue, endpoint.getInfoFieldMediaType());
                data.put(DataParameter.INFO, info);
			}
            // upload
            UploadResult uploadResult = client.uploadResults(endpoint, data, queryParams);

            // A null upload result skips logging but still counts as success.
            Optional.ofNullable(uploadResult).ifPresent(r -> logUploadResult(buildLogger, r));
		} catch (XrayClientCoreGenericException | IOException e) {
			buildLogger.addErrorLogEntry(e.getMessage());
			e.printStackTrace();
			return builder.build();

		} finally {
			try {
				// Runs after the catch's return as well, so the client is shut down whether the
				// upload succeeded or not.
				client.shutdown();
			} catch (IOException e) {
				buildLogger.addErrorLogEntry("Failed to shut down client");
			}
		}

		builder.success();
		buildLogger.addBuildLogEntry("Import Test Results Task finished successfully.");
		return builder.build();
	}

    /**
     * Formats the response: status 200 with message ok gives "Xray response: (200) ok". A null
     * message is logged as empty text.
     */
    private void logUploadResult(BuildLogger buildLogger, UploadResult uploadResult) {
        int statusCode = uploadResult.getStatusCode();
        String serverResponse = StringUtils.defaultString(uploadResult.getMessage());
        String logMessage = String.format("Xray response: (%d) %s", statusCode, serverResponse);

        buildLogger.addBuildLogEntry(logMessage);
    }

	private File getReportFile(TaskResultBuilder builder, TaskContext taskContext, String filePath)
			throws IOException {

		// A null or empty path falls back to features/result.json under the build root.
		if(filePath == null || StringUtils.isEmpty(filePath)){
			filePath = "features/result.json";
		}

		return getFile(builder, taskContext, filePath);
	}

	private File getFile(TaskResultBuilder builder, TaskContext taskContext, String filePath)
			throws IOException {

		File file = new File(taskContext.getRootDirectory(), filePath);

		// The builder is marked failed here as well as by the caller's catch, and the log entry is
		// written before the exception propagates.
		if(file.isDirectory() || !file.exists()){
			builder.failed();
			taskContext.getBuildLogger().addBuildLogEntry("Import Test Results Task failed.");
			throw new IOException("File path is a directory or the file doesn't exist");
		}
		return file;
	}
}
