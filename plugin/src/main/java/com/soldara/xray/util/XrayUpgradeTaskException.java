/*
 * Unchecked wrapper that keeps the original exception as its cause when an upgrade task fails.
 */
package com.soldara.xray.util;

public class XrayUpgradeTaskException extends RuntimeException {

    public XrayUpgradeTaskException(Exception e) {
        super(e);
    }
}
