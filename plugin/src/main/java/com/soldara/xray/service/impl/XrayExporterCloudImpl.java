/*
 * Exports features from Xray Cloud. Construction authenticates with the client ID and secret
 * through the parent, which stores the new token on the HTTP provider. An ExporterDelegate is then
 * built on that same provider, and downloadFeatures forwards to it unchanged.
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
public class XrayExporterCloudImpl extends XrayCloudClientImpl implements XrayExporter {

    private final ExporterDelegate exporterDelegate;

    public XrayExporterCloudImpl(final String clientId, final String clientSecret,
                                 final HttpRequestProvider.ProxyBean proxy) {
        super(clientId, clientSecret, proxy);
        // Must follow super, which has already put the generated token on the provider this
        // delegate shares.
        this.exporterDelegate = new ExporterDelegate(this.getHttpProvider());
    }

    @Override
    public InputStream downloadFeatures(String issueKeys, String filterId, String compressFeatures)
            throws XrayClientCoreGenericException {
        return exporterDelegate.downloadFeatures(issueKeys, filterId, compressFeatures);
    }

    /**
     * Made public to satisfy XrayExporter; it runs the parent's package-private shutdown
     * unchanged.
     */
    @Override
    public void shutdown() throws IOException {
        super.shutdown();
    }

}
