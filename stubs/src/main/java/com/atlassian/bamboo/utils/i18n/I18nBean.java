// Stand-in for the host's API (build server): i18n texts from a resource bundle (thread context
// class loader), formatted with MessageFormat; a missing key gives the key itself.
package com.atlassian.bamboo.utils.i18n;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nBean {

    private final String bundleBaseName;

    I18nBean(String bundleBaseName) {
        this.bundleBaseName = bundleBaseName;
    }

    public String getText(String key, List<?> args) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleBaseName, Locale.getDefault(),
                    Thread.currentThread().getContextClassLoader());
            return MessageFormat.format(bundle.getString(key), args == null ? new Object[0] : args.toArray());
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
