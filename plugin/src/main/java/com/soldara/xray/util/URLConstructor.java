/*
 * Adds query parameters to a base address to build a request URL, as the export download does.
 */
package com.soldara.xray.util;

import com.soldara.xray.model.QueryParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class URLConstructor {

    private URLConstructor() {
    }

    /**
     * Appends the non-blank values as "key=value" (UTF-8 URL-encoded) joined by "&"; no "?" when
     * every value is blank.
     */
    public static String constructURL(String baseUrl, Map<QueryParameter, String> queryParameters)
            throws UnsupportedEncodingException {
        List<String> pairs = new ArrayList<>();
        // Pairs follow the map's iteration order, which for an EnumMap is enum declaration order.
        for (Map.Entry<QueryParameter, String> entry : queryParameters.entrySet()) {
            if (StringUtil.notBlank(entry.getValue())) {
                // The key text comes from the parameter's own getKey, and only the value is
                // encoded; for example, the value "A-1,A-2" becomes "A-1%2CA-2".
                pairs.add(entry.getKey().getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
            }
        }
        return pairs.isEmpty() ? baseUrl : baseUrl + "?" + String.join("&", pairs);
    }
}
