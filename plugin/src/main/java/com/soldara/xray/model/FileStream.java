/*
 * Wraps an already opened input stream, the file name to report for it, and its media type as
 * upload content.
 */
package com.soldara.xray.model;

import java.io.InputStream;

import org.apache.http.entity.ContentType;

public class FileStream implements Content<InputStream> {

    private final String fileName;
    private final InputStream stream;
    private final ContentType mediaType;

    public FileStream(String fileName, InputStream stream, ContentType mediaType) {
        this.fileName = fileName;
        this.stream = stream;
        this.mediaType = mediaType;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public InputStream getContent() {
        return stream;
    }

    @Override
    public ContentType getMediaType() {
        return mediaType;
    }

    @Override
    public boolean isDefined() {
        // Defined whenever a stream reference is present, even if that stream is empty or already
        // read. The file name is not checked.
        return stream != null;
    }
}
