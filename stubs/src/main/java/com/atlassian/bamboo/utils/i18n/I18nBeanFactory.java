// Stand-in for the host's API (build server): gives out the i18n bean for a plug-in's bundle.
package com.atlassian.bamboo.utils.i18n;

public class I18nBeanFactory {

    private final String bundleBaseName;

    public I18nBeanFactory(String bundleBaseName) {
        this.bundleBaseName = bundleBaseName;
    }

    public I18nBean getI18nBean() {
        return new I18nBean(bundleBaseName);
    }
}
