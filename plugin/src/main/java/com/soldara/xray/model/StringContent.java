/*
 * Holds inline text with its media type as upload content. It counts as defined only when
 * StringUtil.notBlank accepts the text, so it matches FilePath's check but on the body itself.
 */
package com.soldara.xray.model;

import com.soldara.xray.util.StringUtil;

import org.apache.http.entity.ContentType;

public class StringContent implements Content<String> {

    private final String content;
    private final ContentType mediaType;

    public StringContent(String content, ContentType mediaType) {
        this.content = content;
        this.mediaType = mediaType;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public ContentType getMediaType() {
        return mediaType;
    }

    @Override
    public boolean isDefined() {
        return StringUtil.notBlank(content);
    }
}
