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
public class XrayImporterCloudImpl extends XrayCloudClientImpl implements XrayImporter {

  private final UploadDelegate uploadDelegate;

  /**
   * Constructor method to be used in case you have already a token.
   *
   * @param token the token required to perform operations against the REST API.
   * @param proxyBean not null if proxy detected
   */
  public XrayImporterCloudImpl(final String token, final HttpRequestProvider.ProxyBean proxyBean) {
    // No token request is made on this path; the given token is used for every upload.
    super(token, proxyBean);
    // The delegate shares the provider, so uploads carry this client's token and proxy.
    this.uploadDelegate = new UploadDelegate(this.getHttpProvider());
  }

  /**
   * Constructor method to be used in case you have a clientId and clientSecret.
   *
   * @param clientId the clientId required to generate a token.
   * @param clientSecret the clientSecret required to generate a token.
   * @param proxyBean not null if proxy detected
   */
  public XrayImporterCloudImpl(final String clientId, final String clientSecret,
      final HttpRequestProvider.ProxyBean proxyBean) {
    // A token is requested here, before the delegate below is created.
    super(clientId, clientSecret, proxyBean);
    this.uploadDelegate = new UploadDelegate(this.getHttpProvider());
  }

  @Override
  public UploadResult uploadResults(Endpoint endpoint, Map<DataParameter, Content> dataParts,
      Map<QueryParameter, String> queryParams) throws XrayClientCoreGenericException {
    // Supported formats go through the shared delegate; unsupported ones throw before any request
    // is sent.
    return uploadDelegate.uploadResults(endpoint, dataParts, queryParams);
  }

  /***********/
  /* Native  */
  /***********/

  /* Native: Xray JSON */

  @Override
  public UploadResult uploadXrayResults(Content results) throws XrayClientCoreGenericException {
    return uploadDelegate.uploadXrayResults(results);
  }

  @Override
  public UploadResult uploadXrayMultipartResults(Content results, Content info)
      throws XrayClientCoreGenericException {
    return uploadDelegate.uploadXrayMultipartResults(results, info);
  }

  /* Native: Cucumber */

  @Override
  public UploadResult uploadCucumberResults(Content results) throws XrayClientCoreGenericException {
    return uploadDelegate.uploadCucumberResults(results);
  }

  /**
   * Throws the unchecked NotImplementedException, which the throws clause does not list, so
   * callers must catch it separately from XrayClientCoreGenericException.
   */
  @Override
  public UploadResult uploadCucumberMultipartResults(Content results, Content info)
      throws XrayClientCoreGenericException {
    // Cucumber multipart endpoint is not available in Xray Cloud.
    throw new NotImplementedException(
        "Cucumber Multipart Endpoint is not implemented for Xray Cloud.");
  }

  /* Native: Behave */

  @Override
  public UploadResult uploadBehaveResults(Content results) throws XrayClientCoreGenericException {
    // Behave endpoint is not available in Xray Cloud.
    throw new NotImplementedException("Behave Endpoint is not implemented for Xray Cloud.");
  }

  /**
   * Unsupported on Cloud; throws before any request, as the plain Behave upload above does.
   */
  @Override
  public UploadResult uploadBehaveMultipartResults(Content results, Content info)
      throws XrayClientCoreGenericException {
    // Behave Multipart endpoint is not available in Xray Cloud.
    throw new NotImplementedException("Behave Multipart Endpoint is not implemented for Xray Cloud.");
  }

  /**************/
  /* JUnit      */
  /**************/

  @Override
  public UploadResult uploadJUnitResults(Content results, String projectKey,
      String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
      String fixVersion) throws XrayClientCoreGenericException {
    return uploadDelegate.uploadJUnitResults(results, projectKey, testExecutionKey, testPlanKey,
        testEnvironments, revision, fixVersion);
  }

  /**
   * Unsupported on Cloud, although plain JUnit upload is supported; throws before any request.
   */
  @Override
  public UploadResult uploadJUnitMultipartResults(Content results, Content info)
      throws XrayClientCoreGenericException {
    // JUnit multipart endpoint is not available in Xray Cloud.
    throw new NotImplementedException("JUnit Multipart Endpoint is not implemented for Xray Cloud.");
  }

  /**************/
  /* TestNG     */
  /**************/

  @Override
  public UploadResult uploadTestNGResults(Content results, String projectKey,
      String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
      String fixVersion) throws XrayClientCoreGenericException {
    return uploadDelegate.uploadTestNGResults(results, projectKey, testExecutionKey, testPlanKey,
        testEnvironments, revision, fixVersion);
  }

  /**
   * Unsupported on Cloud, although plain TestNG upload is supported; throws before any request.
   */
  @Override
  public UploadResult uploadTestNGMultipartResults(Content results, Content info)
      throws XrayClientCoreGenericException {
    // TestNG multipart endpoint is not available in Xray Cloud.
    throw new NotImplementedException("TestNG Multipart Endpoint is not implemented for Xray Cloud.");
  }

  /**************/
  /* NUnit      */
  /**************/

  /* NUnit */

  @Override
  public UploadResult uploadNUnitResults(Content results, String projectKey,
      String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
      String fixVersion) throws XrayClientCoreGenericException {
    return uploadDelegate.uploadNUnitResults(results, projectKey, testExecutionKey, testPlanKey,
        testEnvironments, revision, fixVersion);
  }

  /**
   * Unsupported on Cloud, although plain NUnit upload is supported; throws before any request.
   */
  @Override
  public UploadResult uploadNUnitMultipartResults(Content results, Content info)
      throws XrayClientCoreGenericException {
    // NUnit multipart endpoint is not available in Xray Cloud.
    throw new NotImplementedException("NUnit Multipart Endpoint is not implemented for Xray Cloud.");
  }

  /**************/
  /* Robot      */
  /**************/

  /* Robot */

  @Override
  public UploadResult uploadRobotResults(Content results, String projectKey,
      String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
      String fixVersion) throws XrayClientCoreGenericException {
    // Robot endpoint is not available in Xray Cloud.
    throw new NotImplementedException("Robot Endpoint is not implemented for Xray Cloud.");
  }

  /**
   * Unsupported on Cloud, as is plain Robot upload; throws before any request.
   */
  @Override
  public UploadResult uploadRobotMultipartResults(Content results, Content info)
      throws XrayClientCoreGenericException {
    // Robot multipart endpoint is not available in Xray Cloud.
    throw new NotImplementedException("Robot Multipart Endpoint is not implemented for Xray Cloud.");
  }

  /**************/
  /* Bundled    */
  /**************/

  /* Bundled */

  @Override
  public UploadResult uploadBundledResults(Content results) throws XrayClientCoreGenericException {
    // Bundled endpoint is not available in Xray Cloud.
    throw new NotImplementedException("Bundled Endpoint is not implemented for Xray Cloud.");
  }

  /**************/
  /* xUnit      */
  /**************/

  /* xUnit */

  @Override
  public UploadResult uploadXUnitResults(Content results, String projectKey,
      String testExecutionKey, String testPlanKey, String testEnvironments, String revision,
      String fixVersion) throws XrayClientCoreGenericException {
    // xUnit is supported here but throws in the Server importer, so the two importers are not
    // interchangeable for this format.
    return uploadDelegate.uploadXUnitResults(results, projectKey, testExecutionKey, testPlanKey,
        testEnvironments, revision, fixVersion);
  }

  /**
   * One of only two multipart forms this class supports, the other being Xray JSON.
   */
  @Override
  public UploadResult uploadXUnitMultipartResults(Content results, Content info)
      throws XrayClientCoreGenericException {
    return uploadDelegate.uploadXUnitMultipartResults(results, info);
  }

  @Override
  public void shutdown() throws IOException {
    // Public override required by XrayImporter.
    super.shutdown();
  }

}
