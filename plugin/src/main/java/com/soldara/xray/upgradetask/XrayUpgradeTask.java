/*
 * One numbered upgrade step, which the listener runs in order of getUpgradeTaskNumber.
 */
package com.soldara.xray.upgradetask;

public interface XrayUpgradeTask
{
    int getUpgradeTaskNumber();
    void execute();
}
