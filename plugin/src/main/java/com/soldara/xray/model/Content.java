/*
 * Common view of an upload payload: its content, its media type, and whether it is set.
 */
package com.soldara.xray.model;

import org.apache.http.entity.ContentType;

public interface Content<T> {

    T getContent();

    ContentType getMediaType();

    boolean isDefined();
}
