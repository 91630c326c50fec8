/*
 * Exports features from Jira Server. The parent builds the HTTP provider from the URL, username,
 * password and proxy, and an ExporterDelegate built on that same provider serves downloadFeatures
 * with its arguments unchanged.
 */
package com.soldara.xray.service.impl;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.service.XrayExporter;
import com.soldara.xray.service.impl.delegates.ExporterDelegate;
import com.soldara.xray.service.impl.delegates.HttpRequestProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of XrayExporter interface.
 */
public class XrayExporterImpl extends XrayClientImpl implements XrayExporter {

  private final ExporterDelegate exporterDelegate;

  public XrayExporterImpl(final String jiraUrl, final String username, final String password,
                     final HttpRequestProvider.ProxyBean proxy) {
    super(jiraUrl, username, password, proxy);
    // Built after super, so the provider it shares already exists.
    this.exporterDelegate = new ExporterDelegate(this.getHttpProvider());
  }

  @Override
  public InputStream downloadFeatures(String issueKeys, String filterId, String compressFeatures)
          throws XrayClientCoreGenericException {
    return exporterDelegate.downloadFeatures(issueKeys, filterId, compressFeatures);
  }

  /**
   * Widens the parent's package-private shutdown to public, as XrayExporter requires.
   */
  @Override
  public void shutdown() throws IOException {
    super.shutdown();
  }

}
