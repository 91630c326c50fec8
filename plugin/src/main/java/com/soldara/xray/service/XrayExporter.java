package com.soldara.xray.service;

import com.soldara.xray.exception.XrayClientCoreGenericException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface that contains resources of Jira Xray Plugin that must be used to communicate with the
 * java repository.
 */
public interface XrayExporter {

    /**
     * Downloads the features of the given issue keys or filter, compressed when compressFeatures
     * is "true"; failures surface as XrayClientCoreGenericException.
     */
    InputStream downloadFeatures(String issueKeys, String filterId, String compressFeatures)
            throws XrayClientCoreGenericException;

    /**
     * Shuts down the HTTP provider behind this exporter.
     */
    void shutdown() throws IOException;

}
