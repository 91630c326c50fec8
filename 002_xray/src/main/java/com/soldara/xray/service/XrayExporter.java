/*
 * Contract for streaming features from an export URL, selected by JQL or filter id, plus resource
 * shutdown.
 */
package com.soldara.xray.service;

import com.soldara.xray.exception.XrayClientCoreGenericException;

import java.io.IOException;
import java.io.InputStream;

public interface XrayExporter {
    InputStream downloadFeatures(String exportUrl, String jql, String filterId) throws XrayClientCoreGenericException;

    void shutdown() throws IOException;
}
