/*
 * Bamboo task that downloads Cucumber feature files from a Jira server as a zip and unpacks them
 * under the build's working directory. Server address, user and password come from the build's
 * custom data, keyed by plan key, task id and field name. If any of them is blank, the task fails
 * without contacting the server. The downloaded stream is saved to features.zip in the output
 * folder and then read back entry by entry. The result stays failed unless download and extraction
 * both finish without an XrayClientCoreGenericException or IOException.
 */
package com.soldara.xray.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;
import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.service.XrayExporter;
import com.soldara.xray.service.impl.XrayExporterImpl;
import com.soldara.xray.service.impl.delegates.authentication.UsernamePasswordAuthentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

public class ExportCucumberFeaturesTask implements TaskType {
	

	@Override
	public TaskResult execute(TaskContext taskContext) throws TaskException {
		final BuildLogger buildLogger = taskContext.getBuildLogger();
		
		buildLogger.addBuildLogEntry("Export Cucumber features Task started ... version with Client Core");
		buildLogger.addBuildLogEntry("##########################################################");
		buildLogger.addBuildLogEntry("####   Xray for Jira is generating the feature files  ####");
		buildLogger.addBuildLogEntry("##########################################################");
		
		// The builder starts as failed, so every early return below reports failure, and only the
		// end of execute switches it to success.
		final TaskResultBuilder builder = TaskResultBuilder.newBuilder(taskContext).failed();

		// Each key is the plan key, a dash, the task id and the field name; for example plan key
		// PRJ-PLAN and task id 3 give PRJ-PLAN-3serverAddress.
		String taskFullID = taskContext.getBuildContext().getPlanResultKey().getPlanKey() + "-" + taskContext.getId();
		String serverAddress = (String) taskContext.getBuildContext().getBuildResult().getCustomBuildData().get(taskFullID + "serverAddress");
		String username = (String) taskContext.getBuildContext().getBuildResult().getCustomBuildData().get(taskFullID + "user");
		String password = (String) taskContext.getBuildContext().getBuildResult().getCustomBuildData().get(taskFullID + "password");

		if(StringUtils.isBlank(serverAddress) ||  StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			buildLogger.addErrorLogEntry("No valid Jira instance configuration found for this task. Please associate a valid configuration");
			return builder.build();
		}

		XrayExporter client = new XrayExporterImpl(serverAddress, new UsernamePasswordAuthentication(username, password), null);

		buildLogger.addBuildLogEntry("Downloading content from Jira instance: " + serverAddress);

		String inputIssues = (String) taskContext.getConfigurationMap().get("issues");
		// Issues and filter are only echoed to the log when non-empty; they are passed to the
		// download as read, null included.
		if (inputIssues != null && !StringUtils.isEmpty(inputIssues))
			buildLogger.addBuildLogEntry(inputIssues);

		String filterId = (String) taskContext.getConfigurationMap().get("filter");
		if (filterId != null && !StringUtils.isEmpty(filterId))
			buildLogger.addBuildLogEntry(filterId);

		// This try block closes the download stream once unzipping returns or throws.
		try (InputStream file = client.downloadFeatures(inputIssues, filterId, "true")) {
			unzipFeatures(buildLogger, taskContext.getRootDirectory(), (String) taskContext.getConfigurationMap().get("filePath"), file);
		} catch(XrayClientCoreGenericException | IOException e) {
			buildLogger.addErrorLogEntry(e.getMessage());
			e.printStackTrace();
			return builder.build();
		}

		builder.success();
		buildLogger.addBuildLogEntry("Export Cucumber features Task finished successfully.");
		return builder.build();
	}

	/**
	 * Uses features/ as the target folder when none is configured and creates it. Writes the whole
	 * stream to features.zip there, then extracts each entry relative to the same folder.
	 */
	private void unzipFeatures(BuildLogger buildLogger, File root, String filePath, InputStream zip)
			throws IOException {
		if (filePath == null || StringUtils.isEmpty(filePath))
			filePath = "features/";

		File outputFile = new File(root, filePath);
		outputFile.mkdirs();
		// The trailing separator stops the prefix check below from accepting a sibling folder; for
		// example /work/features-old/a.feature does not start with /work/features/.
		String outputDirPath = outputFile.getCanonicalPath() + File.separator;

		// One 4 KB buffer serves both the copy into features.zip and the extraction of each entry.
		byte[] buffer = new byte[4096];
		try (FileOutputStream fos = new FileOutputStream(new File(outputFile, "features.zip"))) {
			int length;
			// The loop stops when read returns -1 at the end of the stream.
			while ((length = zip.read(buffer)) > 0)
				fos.write(buffer, 0, length);
		}

		buildLogger.addBuildLogEntry("###################### Unzipping file ####################");
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(root + "/" + filePath + "/features.zip"))) {
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {

				String fileName = ze.getName();
				File newFile = new File(root, filePath + "/" + fileName);

				// Skip entries that would be written outside the output directory
				if (!newFile.getCanonicalPath().startsWith(outputDirPath)) {
					ze = zis.getNextEntry();
					continue;
				}

				// Parent directories are created for each entry, since a zip need not list its
				// directories before the files inside them; a directory entry becomes a folder.
				new File(newFile.getParent()).mkdirs();
				if (ze.isDirectory()) {
					newFile.mkdirs();
					ze = zis.getNextEntry();
					continue;
				}

				try (FileOutputStream fos = new FileOutputStream(newFile)) {
					int len;
					while ((len = zis.read(buffer)) > 0)
						fos.write(buffer, 0, len);
				}

				ze = zis.getNextEntry();
			}
			zis.closeEntry();
		}

		zip.close();
		buildLogger.addBuildLogEntry("###################### Unzipped file #####################");
	}

}
