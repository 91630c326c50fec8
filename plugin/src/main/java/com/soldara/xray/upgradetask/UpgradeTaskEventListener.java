/*
 * Runs each numbered plugin upgrade task once, when this plugin is enabled. The bean registers for
 * events after its properties are set and unregisters when destroyed. On enable, it reads the last
 * task number from global settings, treating a missing value as 0. It then runs the enabled
 * upgrade task modules with higher numbers in ascending order, saving each number right after its
 * task succeeds. A failing task is logged and rethrown, which stops the remaining tasks. The saved
 * number stays at the last success, so the next enable resumes from the failed task.
 */
package com.soldara.xray.upgradetask;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.soldara.xray.util.XrayUpgradeTaskException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class UpgradeTaskEventListener implements InitializingBean, DisposableBean {

  private static final Logger logger = LoggerFactory.getLogger(
    UpgradeTaskEventListener.class
  );
  /**
   * Compared with the plugin key in each enable event.
   */
  private static final String PLUGIN_ID = "com.soldara.plugins.xray-bamboo";
  /**
   * The global settings entry under this key holds the last completed task number as a decimal
   * string.
   */
  private static final String XRAY_LAST_UPGRADE_TASK_EXECUTED =
    "com.soldara.xray.xraylastupgradetaskexecuted";

  private final EventPublisher eventPublisher;
  private final PluginSettings pluginSettings;
  private final PluginAccessor pluginAccessor;

  public UpgradeTaskEventListener(
    EventPublisher eventPublisher,
    PluginSettingsFactory pluginSettingsFactory,
    PluginAccessor pluginAccessor
  ) {
    this.eventPublisher = eventPublisher;
    this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    this.pluginAccessor = pluginAccessor;
  }

  @Override
  public void afterPropertiesSet() {
    eventPublisher.register(this);
  }

  @Override
  public void destroy() {
    eventPublisher.unregister(this);
  }

  @PluginEventListener
  public void onPluginEnabled(PluginEnabledEvent event) {
    // Enable events for other plugins are ignored.
    if (PLUGIN_ID.equals(event.getPlugin().getKey())) {
      executeUpgradeTasks();
    }
  }

  private void executeUpgradeTasks() {
    int lastUpgradeTaskExecuted = getLastUpgradeTaskExecuted();
    // A null result from the accessor is treated as an empty list, so no tasks run.
    List<XrayUpgradeTask> upgradeTasks =
      Optional
        .ofNullable(
          pluginAccessor.getEnabledModulesByClass(
            XrayUpgradeTask.class
          )
        )
        .orElseGet(Collections::emptyList);

    // Only tasks numbered above the saved value run, in ascending order. For example, with 1 saved
    // and tasks 3, 1 and 2 enabled, task 2 runs and then task 3.
    upgradeTasks
      .stream()
      .filter(
        upgradeTask ->
          upgradeTask.getUpgradeTaskNumber() > lastUpgradeTaskExecuted
      )
      .sorted(Comparator.comparingInt(XrayUpgradeTask::getUpgradeTaskNumber))
      .forEachOrdered(this::executeAndIncreaseNumber);
  }

  private void executeAndIncreaseNumber(XrayUpgradeTask xrayUpgradeTask) {
    try {
      xrayUpgradeTask.execute();
      // The number is saved after each task rather than once at the end, so tasks that already
      // succeeded are not run again.
      updateLastUpgradeTaskExecutedSettings(
        xrayUpgradeTask.getUpgradeTaskNumber()
      );
    } catch (Exception e) {
      logger.error(
        "Error occurred while executing Upgrade Task #{}",
        xrayUpgradeTask.getUpgradeTaskNumber(),
        e
      );
      // The unchecked wrapper propagates out of forEachOrdered, so later tasks are skipped.
      throw new XrayUpgradeTaskException(e);
    }
  }

  private int getLastUpgradeTaskExecuted() {
    return getLastUpgradeTaskExecutedSettings().orElse(0);
  }

  private void updateLastUpgradeTaskExecutedSettings(int upgradeTaskNumber) {
    pluginSettings.put(
      XRAY_LAST_UPGRADE_TASK_EXECUTED,
      String.valueOf(upgradeTaskNumber)
    );
  }

  private Optional<Integer> getLastUpgradeTaskExecutedSettings() {
    String lastUpgradeTask =
      (String) pluginSettings.get(XRAY_LAST_UPGRADE_TASK_EXECUTED);
    // Integer.valueOf throws NumberFormatException if the stored value is not a number.
    return Optional.ofNullable(lastUpgradeTask).map(Integer::valueOf);
  }
}
