/*
 * Uploads test results to Xray on Jira Server. The parent builds one HTTP provider from the URL,
 * username, password and proxy. An UploadDelegate built on that provider receives every supported
 * call with its arguments unchanged and returns its UploadResult as is. The two xUnit methods are
 * the exceptions: they throw NotImplementedException without sending anything. shutdown closes the
 * shared provider through the parent.
 */
package com.soldara.xray.service.impl;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.Content;
import com.soldara.xray.model.DataParameter;
import com.soldara.xray.model.Endpoint;
import com.soldara.xray.model.QueryParameter;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayImporter;
import com.soldara.xray.service.impl.delegates.HttpRequestProvider;
import com.soldara.xray.service.impl.delegates.UploadDelegate;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Implementation of XrayImporter interface.
 */
public class XrayImporterImpl extends XrayClientImpl implements XrayImporter {

  /**
   * Set once in the constructor; it works through the same provider that the parent's
   * testConnection and isJiraInstance use.
   */
  private final UploadDelegate uploadDelegate;

  public XrayImporterImpl(final String jiraUrl, final String username, final String password,
                          final HttpRequestProvider.ProxyBean proxy) {
    super(jiraUrl, username, password, proxy);
    // getHttpProvider only has a provider after super has run, so the delegate is created second.
    this.uploadDelegate = new UploadDelegate(this.getHttpProvider());
  }

  @Override
  public UploadResult uploadResults(Endpoint endpoint, Map<DataParameter, Content> dataParts,
                                    Map<QueryParameter, String> queryParams)
          throws XrayClientCoreGenericException {
    // Forwards the endpoint, form parts and query parameters unchanged; empty maps and nulls are
    // not checked here and are left to the delegate.
    return uploadDelegate.uploadResults(endpoint, dataParts, queryParams);
  }

  /***********/
  /* Native  */
  /***********/

  /* Native: Xray JSON */

  @Override
  public UploadResult uploadXrayResults(Content results) throws XrayClientCoreGenericException {
    // Xray JSON results are sent alone, with no info part.
    return uploadDelegate.uploadXrayResults(results);
  }

  @Override
  public UploadResult uploadXrayMultipartResults(Content results, Content info)
          throws XrayClientCoreGenericException {
    // Argument order matters: the results come first, then the info Content.
    return uploadDelegate.uploadXrayMultipartResults(results, info);
  }

  /* Native: Cucumber */

  @Override
  public UploadResult uploadCucumberResults(Content results) throws XrayClientCoreGenericException {
    // Cucumber single-part upload is forwarded on both platforms in this package.
    return uploadDelegate.uploadCucumberResults(results);
  }

  @Override
  public UploadResult uploadCucumberMultipartResults(Content results, Content info)
          throws XrayClientCoreGenericException {
    // The Cloud importer throws for this call, but this Server importer forwards the Cucumber
    // multipart upload.
    return uploadDelegate.uploadCucumberMultipartResults(results, info);
  }

  /* Native: Behave */

  @Override
  public UploadResult uploadBehaveResults(Content results) throws XrayClientCoreGenericException {
    // Behave is forwarded here, while the Cloud importer throws for both Behave forms.
    return uploadDelegate.uploadBehaveResults(results);
  }

  @Override
  public UploadResult uploadBehaveMultipartResults(Content results, Content info)
          throws XrayClientCoreGenericException {
    return uploadDelegate.uploadBehaveMultipartResults(results, info);
  }

  /**************/
  /* JUnit      */
  /**************/

  /* JUnit */

  @Override
  public UploadResult uploadJUnitResults(Content results, String projectKey,
                                         String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
                                         String fixVersion) throws XrayClientCoreGenericException {
    // The interface names the third argument testExecKey; here it is testExecutionKey, passed on
    // in the same position.
    return uploadDelegate.uploadJUnitResults(results, projectKey, testExecutionKey, testPlanKey,
            testEnvironments, revision, fixVersion);
  }

  @Override
  public UploadResult uploadJUnitMultipartResults(Content results, Content info)
          throws XrayClientCoreGenericException {
    // JUnit multipart is Server-only in this package; the Cloud importer throws for it.
    return uploadDelegate.uploadJUnitMultipartResults(results, info);
  }

  /**************/
  /* TestNG     */
  /**************/

  /* TestNG */

  @Override
  public UploadResult uploadTestNGResults(Content results, String projectKey,
                                          String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
                                          String fixVersion) throws XrayClientCoreGenericException {
    // The seven arguments go to the delegate in declaration order, so the key strings must stay in
    // project, execution, plan order.
    return uploadDelegate.uploadTestNGResults(results, projectKey, testExecutionKey, testPlanKey,
            testEnvironments, revision, fixVersion);
  }

  @Override
  public UploadResult uploadTestNGMultipartResults(Content results, Content info)
          throws XrayClientCoreGenericException {
    // TestNG multipart, like most multipart forms, is Server-only here.
    return uploadDelegate.uploadTestNGMultipartResults(results, info);
  }

  /**************/
  /* NUnit      */
  /**************/

  /* NUnit */

  @Override
  public UploadResult uploadNUnitResults(Content results, String projectKey,
                                         String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
                                         String fixVersion) throws XrayClientCoreGenericException {
    // The NUnit single-file upload is forwarded on both platforms.
    return uploadDelegate.uploadNUnitResults(results, projectKey, testExecutionKey, testPlanKey,
            testEnvironments, revision, fixVersion);
  }

  @Override
  public UploadResult uploadNUnitMultipartResults(Content results, Content info)
          throws XrayClientCoreGenericException {
    return uploadDelegate.uploadNUnitMultipartResults(results, info);
  }

  /**************/
  /* Robot      */
  /**************/

  /* Robot */

  @Override
  public UploadResult uploadRobotResults(Content results, String projectKey,
                                         String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
                                         String fixVersion) throws XrayClientCoreGenericException {
    // Only this Server importer supports Robot results; the Cloud importer throws for both Robot
    // forms.
    return uploadDelegate.uploadRobotResults(results, projectKey, testExecutionKey, testPlanKey,
            testEnvironments, revision, fixVersion);
  }

  @Override
  public UploadResult uploadRobotMultipartResults(Content results, Content info)
          throws XrayClientCoreGenericException {
    return uploadDelegate.uploadRobotMultipartResults(results, info);
  }

  /**************/
  /* Bundled    */
  /**************/

  /* Bundled */

  @Override
  public UploadResult uploadBundledResults(Content results) throws XrayClientCoreGenericException {
    // Bundled upload is Server-only here and takes no project or execution values.
    return uploadDelegate.uploadBundledResults(results);
  }

  /**************/
  /* xUnit      */
  /**************/

  /* xUnit */

  @Override
  public UploadResult uploadXUnitResults(Content results, String projectKey, String testExecKey,
                                         String testPlanKey, String testEnvironments, String revision,
                                         String fixVersion) throws XrayClientCoreGenericException {
    // xUnit endpoint is not available in Xray Server.
    throw new NotImplementedException("xUnit Endpoint is not implemented for Xray Server.");
  }

  /**
   * NotImplementedException is unchecked and is not an XrayClientCoreGenericException, so callers
   * that catch only the latter will see it propagate.
   */
  @Override
  public UploadResult uploadXUnitMultipartResults(Content results, Content info)
          throws XrayClientCoreGenericException {
    // xUnit multipart endpoint is not available in Xray Server.
    throw new NotImplementedException("xUnit Multipart Endpoint is not implemented for Xray Server.");
  }

  /**
   * Public override of the parent's package-private shutdown, needed to satisfy XrayImporter.
   */
  @Override
  public void shutdown() throws IOException {
    super.shutdown();
  }

}
