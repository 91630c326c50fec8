package com.soldara.xray.service;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.UploadResult;

import java.io.IOException;

/**
 * Interface that contains resources of Jira Xray Plugin that must be used to communicate with the
 * java repository.
 */
public interface XrayTestImporter {

    /**
     * Imports the given feature stream into the project identified by projectKey.
     */
    UploadResult importFeatures(String projectKey, FileStream fileStream)
            throws XrayClientCoreGenericException;

    /**
     * Shuts down the HTTP provider behind this importer.
     */
    void shutdown() throws IOException;

}
