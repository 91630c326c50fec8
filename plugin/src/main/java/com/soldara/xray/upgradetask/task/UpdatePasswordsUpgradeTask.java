/*
 * Upgrade step number 1. It reads the stored server configuration table from global plugin
 * settings and passes each entry map in the table to ServerConfig.editPluginSettings. If no table
 * is stored, it does nothing.
 */
package com.soldara.xray.upgradetask.task;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.upgradetask.XrayUpgradeTask;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class UpdatePasswordsUpgradeTask implements XrayUpgradeTask {
  private final ServerConfig serverConfiguration;
  private final PluginSettingsFactory pluginSettingsFactory;

  public UpdatePasswordsUpgradeTask(
    ServerConfig serverConfiguration,
    PluginSettingsFactory pluginSettingsFactory
  ) {
    this.serverConfiguration = serverConfiguration;
    this.pluginSettingsFactory = pluginSettingsFactory;
  }

  @Override
  public int getUpgradeTaskNumber() {
    // With number 1, this task runs when no last task number has been saved or the saved number is
    // 0.
    return 1;
  }

  @Override
  public void execute() {
    // The stored value is cast without checking its type. Only the table's values are used, each
    // one being a map of settings for one server.
    Map<String, Map<String, String>> credentialTable =
      (Map<String, Map<String, String>>) pluginSettingsFactory
        .createGlobalSettings()
        .get("com.soldara.xray.xrayserverconfiguration");
    Collection<Map<String, String>> credentials =
      Optional
        .ofNullable(credentialTable)
        .map(Map::values)
        .orElseGet(Collections::emptyList);

    // The server entries are handed over one at a time, in the table's value order.
    credentials.forEach(serverConfiguration::editPluginSettings);
  }
}
