/*
 * Carries a file path and its media type as upload content. It counts as defined only when
 * StringUtil.notBlank accepts the path, so callers can check isDefined before using the path.
 */
package com.soldara.xray.model;

import com.soldara.xray.util.StringUtil;

import org.apache.http.entity.ContentType;

public class FilePath implements Content<String> {

    private final String path;
    private final ContentType mediaType;

    public FilePath(String path, ContentType mediaType) {
        this.path = path;
        this.mediaType = mediaType;
    }

    @Override
    public String getContent() {
        return path;
    }

    @Override
    public ContentType getMediaType() {
        return mediaType;
    }

    @Override
    public boolean isDefined() {
        return StringUtil.notBlank(path);
    }

}
