/*
 * Imports feature files into a project on the cloud side, signed in with a client id and secret.
 * The superclass constructor builds the HTTP provider and owns the connection. The constructor
 * then passes that provider to a TestImporterDelegate, so imports go through the same provider
 * that shutdown closes.
 */
package com.soldara.xray.service.impl;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.UploadResult;
import com.soldara.xray.service.XrayTestImporter;
import com.soldara.xray.service.impl.delegates.HttpRequestProvider;
import com.soldara.xray.service.impl.delegates.TestImporterDelegate;

import java.io.IOException;

/**
 * Implementation of XrayTestImporter interface.
 */
public class XrayTestImporterCloudImpl extends XrayCloudClientImpl implements XrayTestImporter {

  private final TestImporterDelegate testImporterDelegate;

  public XrayTestImporterCloudImpl(final String clientId, final String clientSecret,
                                   final HttpRequestProvider.ProxyBean proxy) {
    super(clientId, clientSecret, proxy);
    // getHttpProvider is read only once the superclass constructor has finished, so the delegate
    // gets the provider the superclass built rather than a second one.
    this.testImporterDelegate = new TestImporterDelegate(this.getHttpProvider());
  }

  @Override
  public UploadResult importFeatures(String projectKey, FileStream fileStream)
          throws XrayClientCoreGenericException {
    // The last two delegate arguments are always null here; only the project key and the file
    // stream vary.
    return testImporterDelegate.importFeatures(projectKey, fileStream, null, null);
  }

  @Override
  public void shutdown() throws IOException {
    super.shutdown();
  }

}
