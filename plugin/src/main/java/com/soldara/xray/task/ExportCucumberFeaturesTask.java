/*
 * Runs as a Bamboo task that downloads Cucumber feature files from a Jira instance with Xray and
 * unpacks them into the build's working directory. Server address, user and password are read from
 * the build's custom data under keys prefixed with the plan key and task id, and the password is
 * decrypted through XraySecurityService. The issues and filter values from the task configuration
 * go to XrayExporterImpl.downloadFeatures. The returned zip stream is written to disk and
 * extracted by unzipFeatures. The result builder starts as failed and is switched to success only
 * after download and extraction finish without an exception.
 */
package com.soldara.xray.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;
import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.security.XraySecurityService;
import com.soldara.xray.service.XrayExporter;
import com.soldara.xray.service.impl.XrayExporterImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

/** Export the Selected Cucumber Features from XRAY*/
public class ExportCucumberFeaturesTask implements TaskType {

    private final XraySecurityService xraySecurityService;

    public ExportCucumberFeaturesTask(XraySecurityService xraySecurityService) {
        this.xraySecurityService = xraySecurityService;
    }

    public TaskResult execute(final TaskContext taskContext) throws TaskException {

		final BuildLogger buildLogger = taskContext.getBuildLogger();
		buildLogger.addBuildLogEntry("Export Cucumber features Task started ... version with Client Core");
		buildLogger.addBuildLogEntry("##########################################################");
		buildLogger.addBuildLogEntry("####   Xray for Jira is generating the feature files  ####");
		buildLogger.addBuildLogEntry("##########################################################");
		// Starting from failed means every early return below reports a failed task.
		final TaskResultBuilder builder = TaskResultBuilder.newBuilder(taskContext).failed();

		// get the build details required for task information
		String taskFullID =  taskContext.getBuildContext().getPlanResultKey().getPlanKey()+"-"+taskContext.getId();

		// get the custom build data for Jira instance
		String serverAddress = taskContext.getBuildContext().getBuildResult().getCustomBuildData()
			.get(taskFullID + "serverAddress");

		// Each key is the plan key, a dash, the task id and a field name. For plan key PROJ-PLAN
		// and task id 3, the user is read from PROJ-PLAN-3user.
		String username = taskContext.getBuildContext().getBuildResult().getCustomBuildData()
			.get(taskFullID + "user");

		// stored encrypted by the pre-build action
		String password = xraySecurityService.decrypt(taskContext.getBuildContext().getBuildResult().getCustomBuildData()
			.get(taskFullID + "password"));

		// If any of the three values is missing or only whitespace, the task ends as failed before
		// a client is created.
		if (StringUtils.isBlank(serverAddress) || StringUtils.isBlank(username) || StringUtils.isBlank(password)){
			buildLogger.addErrorLogEntry("No valid Jira instance configuration found for this task. Please associate a valid configuration");
			return builder.build();
		}

		// start the client
		XrayExporter client = new XrayExporterImpl(serverAddress, username, password, null);

		// export the features
		buildLogger.addBuildLogEntry("Downloading content from Jira instance: " + serverAddress);
		InputStream featuresZip;

		// get issues or PKey
		String inputIssues = taskContext.getConfigurationMap().get("issues");
		// The issues and filter values are only logged here; either may still be null or empty
		// when passed to downloadFeatures.
		if (inputIssues != null && !StringUtils.isEmpty(inputIssues)) {
			buildLogger.addBuildLogEntry(inputIssues);
		}

		// get filter
		String filterId = taskContext.getConfigurationMap().get("filter");
		if (filterId != null && !StringUtils.isEmpty(filterId)) {
			buildLogger.addBuildLogEntry(filterId);
		}

		try {
			// The downloaded stream is handed to unzipFeatures, which writes it under the build
			// root at filePath (default features/).
			featuresZip = client.downloadFeatures(inputIssues , filterId , "true");
			unzipFeatures(buildLogger, taskContext.getRootDirectory(), taskContext.getConfigurationMap().get("filePath"), featuresZip);
		} catch (XrayClientCoreGenericException | IOException e) {
			buildLogger.addErrorLogEntry(e.getMessage());
			e.printStackTrace();
			return builder.build();
		} finally {
			try {
				// The finally block runs both on success and after the catch's return, so the
				// client is shut down in either case. A shutdown failure is only logged and does
				// not change the result.
				client.shutdown();
			} catch (IOException e) {
				buildLogger.addErrorLogEntry("Failed to shut down client");
			}
		}

		builder.success();
		buildLogger.addBuildLogEntry("Export Cucumber features Task finished successfully.");
		return builder.build();
	}

    /**
     * Writes the whole stream to features.zip inside root/filePath. It then reads that file back
     * and extracts each entry beneath the same directory, creating parent folders as needed.
     */
    private void unzipFeatures(BuildLogger buildLogger, File root, String filePath, InputStream zip) throws IOException{

		// create directory and zip
		if(filePath == null || StringUtils.isEmpty(filePath)){
			// A null or empty path falls back to features/ under the build root.
			filePath = "features/";
		}

		File outputFile = new File(root, filePath);
		outputFile.mkdirs();

		byte[] buffer = new byte[4096];
		try (FileOutputStream fos = new FileOutputStream(new File(outputFile, "features.zip") )) {
			int length;
			// read returns -1 at end of stream, which ends the loop. The stream stays open here
			// and is closed after extraction.
			while ((length = zip.read(buffer)) > 0) {
				fos.write(buffer,0,length);
			}
		}

		// unzip
		buildLogger.addBuildLogEntry("###################### Unzipping file ####################");
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(root + "/" + filePath + "/features.zip"))) {
			ZipEntry ze = zis.getNextEntry();
			// The trailing separator makes the prefix check exact. With output directory
			// /b/features/, an entry resolving to /b/features2/x does not match, and neither does
			// ../x, which resolves to /b/x.
			String outputDirPath = outputFile.getCanonicalPath() + File.separator;

			while(ze != null){
				String fileName = ze.getName();
				File newFile = new File(root, filePath + "/"+ fileName);
				// reject entries that would be written outside the output directory
				if (!newFile.getCanonicalPath().startsWith(outputDirPath)) {
					zip.close();
					throw new IOException("Zip entry is outside of the target directory: " + fileName);
				}
				// Parent folders are created first, so an entry like a/b/c.feature is written even
				// when the zip has no directory entries for a or a/b.
				new File(newFile.getParent()).mkdirs();
				// A directory entry becomes a folder, not a file.
				if (ze.isDirectory()) {
					newFile.mkdirs();
					ze = zis.getNextEntry();
					continue;
				}
				try (FileOutputStream fos = new FileOutputStream(newFile)) {
					int len;
					// Reads only the current entry; zis.read returns -1 at that entry's end.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
		}
		zip.close();

		buildLogger.addBuildLogEntry("###################### Unzipped file #####################");
	}
}
