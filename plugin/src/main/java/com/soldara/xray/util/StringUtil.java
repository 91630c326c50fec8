package com.soldara.xray.util;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True when the text has at least one non-whitespace character.
     */
    public static boolean notBlank(String text) {
        return StringUtils.isNotBlank(text);
    }
}
