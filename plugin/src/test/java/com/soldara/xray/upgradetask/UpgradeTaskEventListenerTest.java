/*
 * Tests that the upgrade-task listener runs the password-encrypting upgrade task only when this
 * plug-in's key is enabled, and only once. The test writes a server table with plain-text
 * passwords directly into global plugin settings under TABLE. It registers
 * UpdatePasswordsUpgradeTask as an enabled module and lets the listener subscribe through
 * afterPropertiesSet. It then publishes enable events and checks the raw stored values, the
 * passwords ServerConfig hands back, and the recorded upgrade marker.
 */
package com.soldara.xray.upgradetask;

import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.security.XraySecurityServiceImpl;
import com.soldara.xray.upgradetask.task.UpdatePasswordsUpgradeTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UpgradeTaskEventListenerTest {

    /**
     * Settings key of the server table, stored as a map from row id to that row's field map.
     */
    private static final String TABLE = "com.soldara.xray.xrayserverconfiguration";

    private static Map<String, String> entry(String rowId, String name, String password) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("ROWID", rowId);
        entry.put("name", name);
        entry.put("serverAddress", "http://" + name + ".local");
        entry.put("user", "admin");
        entry.put("password", password);
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static String storedPassword(PluginSettings settings, String rowId) {
        return ((Map<String, Map<String, String>>) settings.get(TABLE)).get(rowId).get("password");
    }

    @Test
    void enableEncryptsStoredPlainPasswordsOnce() {
        PluginSettingsFactory factory = new PluginSettingsFactory(null);
        EncryptionService encryption = new EncryptionService(null);
        // The same factory goes to ServerConfig, the upgrade task and the listener, so all of them
        // work on the settings this test seeds and inspects.
        ServerConfig serverConfig = new ServerConfig(factory, new XraySecurityServiceImpl(encryption));
        PluginSettings settings = factory.createGlobalSettings();
        Map<String, Map<String, String>> table = new LinkedHashMap<>();
        table.put("r1", entry("r1", "one", "secret-1"));
        table.put("r2", entry("r2", "two", "secret-2"));
        // The table is seeded directly instead of through ServerConfig, so the passwords start out
        // unencrypted.
        settings.put(TABLE, table);

        EventPublisher publisher = new EventPublisher();
        PluginAccessor accessor = new PluginAccessor();
        accessor.addEnabledModule(new UpdatePasswordsUpgradeTask(serverConfig, factory));
        // afterPropertiesSet subscribes the listener to the publisher; without it the events below
        // would reach nothing.
        new UpgradeTaskEventListener(publisher, factory, accessor).afterPropertiesSet();

        // another plug-in's enable changes nothing
        publisher.publish(new PluginEnabledEvent(new Plugin("com.example.other")));
        assertEquals("secret-1", storedPassword(settings, "r1"));
        // No upgrade marker is written for another plug-in's event.
        assertNull(settings.get("com.soldara.xray.xraylastupgradetaskexecuted"));

        publisher.publish(new PluginEnabledEvent(new Plugin("com.soldara.plugins.xray-bamboo")));
        String encrypted1 = storedPassword(settings, "r1");
        String encrypted2 = storedPassword(settings, "r2");
        assertNotEquals("secret-1", encrypted1);
        // The stored value changed, yet it decrypts to the original with the same encryption
        // instance, so the task encrypted with the shared key.
        assertEquals("secret-1", encryption.decrypt(encrypted1));
        assertEquals("secret-2", encryption.decrypt(encrypted2));
        // ServerConfig decrypts when it reads, and other fields such as the address are left
        // untouched.
        assertEquals("secret-1", serverConfig.getXrayInstance("r1").getPassword());
        assertEquals("secret-2", serverConfig.getXrayInstance("r2").getPassword());
        assertEquals("http://one.local", serverConfig.getXrayInstance("r1").getServerAddress());
        // The marker holds the number of the last upgrade task run, stored as the string "1".
        assertEquals("1", settings.get("com.soldara.xray.xraylastupgradetaskexecuted"));

        // a second enable runs nothing again: the ciphertexts stay as they are
        publisher.publish(new PluginEnabledEvent(new Plugin("com.soldara.plugins.xray-bamboo")));
        // EncryptionService draws a fresh random IV on each call, so encrypting again would change
        // the ciphertext. Equal values therefore show that the task did not run a second time.
        assertEquals(encrypted1, storedPassword(settings, "r1"));
        assertEquals(encrypted2, storedPassword(settings, "r2"));
        assertEquals("secret-1", serverConfig.getXrayInstance("r1").getPassword());
    }
}
