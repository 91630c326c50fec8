// Stand-in for the host's API (shared plug-in services): looks up a plug-in's i18n texts in its
// resource bundle (thread context class loader) and formats them with MessageFormat.
package com.atlassian.sal.api.message;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nResolver {

    private final String bundleBaseName;

    public I18nResolver(String bundleBaseName) {
        this.bundleBaseName = bundleBaseName;
    }

    public String getText(String key) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleBaseName, Locale.getDefault(),
                    Thread.currentThread().getContextClassLoader());
            return MessageFormat.format(bundle.getString(key), new Object[0]);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
