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
     * Downloads features for the given project key, test repository and tag filter; failures
     * surface as XrayClientCoreGenericException.
     */
    InputStream downloadFeatures(String projectKey, String testRepository, String tagFilter)
            throws XrayClientCoreGenericException;

    /**
     * Shuts down the HTTP provider behind this exporter.
     */
    void shutdown() throws IOException;

}
