/*
 * Imports feature content from a FileStream into a project key, returning an UploadResult;
 * shutdown releases held resources.
 */
package com.soldara.xray.service;

import com.soldara.xray.exception.XrayClientCoreGenericException;
import com.soldara.xray.model.FileStream;
import com.soldara.xray.model.UploadResult;

import java.io.IOException;

public interface XrayTestImporter {

    UploadResult importFeatures(final String projectKey, final FileStream content) throws XrayClientCoreGenericException;

    void shutdown() throws IOException;
}
