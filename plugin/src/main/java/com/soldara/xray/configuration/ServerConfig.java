/*
 * Keeps the Jira server configurations as a single map in the global plugin settings, keyed by
 * random row ids. Each entry holds its row id, name, address, user and password. Every public
 * method reads the whole table into a fresh copy, changes the copy and writes the whole table
 * back. The synchronized methods serialise these read-modify-write cycles within one instance.
 * Passwords are encrypted by the security service on every write and decrypted only in
 * getXrayInstance; the listing methods return no password.
 */
package com.soldara.xray.configuration;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.soldara.xray.model.CredentialData;
import com.soldara.xray.model.XrayInstance;
import com.soldara.xray.security.XraySecurityService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The Jira server configurations, kept in the global plugin settings as ROWID -> entry; the
 * passwords are stored encrypted.
 */
public class ServerConfig {

    /**
     * The single settings key under which the whole table is stored.
     */
    private static final String SETTINGS_KEY = "com.soldara.xray.xrayserverconfiguration";
    private static final String ROWID = "ROWID";
    private static final String NAME = "name";
    private static final String SERVER_ADDRESS = "serverAddress";
    private static final String USER = "user";
    private static final String PASSWORD = "password";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final XraySecurityService securityService;

    public ServerConfig(PluginSettingsFactory pluginSettingsFactory, XraySecurityService securityService) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.securityService = securityService;
    }

    public synchronized List<CredentialData> getPluginSettings() {
        List<CredentialData> credentials = new ArrayList<>();
        // The password is left out of the returned credentials.
        for (Map<String, String> entry : readTable().values()) {
            credentials.add(new CredentialData(entry.get(ROWID), entry.get(NAME), entry.get(SERVER_ADDRESS), entry.get(USER)));
        }
        return credentials;
    }

    /**
     * Adds the entry under a new ROWID; false when a field is blank.
     */
    public synchronized boolean savePluginSettings(Map<String, String> credentials) {
        // All four fields must be non-blank before the table is read or written.
        if (hasBlankField(credentials)) {
            return false;
        }
        Map<String, Map<String, String>> table = readTable();
        // A fresh random UUID becomes both the map key and the entry's ROWID field.
        String rowId = UUID.randomUUID().toString();
        // Insertion order is kept, so a new entry is listed last.
        table.put(rowId, toEntry(rowId, credentials));
        writeTable(table);
        return true;
    }

    /**
     * Replaces the entry of the given ROWID; false when it is unknown or a field is blank.
     */
    public synchronized boolean editPluginSettings(Map<String, String> credentials) {
        Map<String, Map<String, String>> table = readTable();
        String rowId = credentials.get(ROWID);
        // A missing or unknown row id, or any blank field, returns false without writing; an edit
        // must supply the password again, and it is re-encrypted.
        if (rowId == null || !table.containsKey(rowId) || hasBlankField(credentials)) {
            return false;
        }
        table.put(rowId, toEntry(rowId, credentials));
        writeTable(table);
        return true;
    }

    public synchronized void removePluginSettings(Map<String, String> credentials) {
        Map<String, Map<String, String>> table = readTable();
        // The table is written only when an entry was actually removed, so a missing or unknown
        // row id changes nothing.
        if (table.remove(credentials.get(ROWID)) != null) {
            writeTable(table);
        }
    }

    /**
     * ROWID -> name of every configuration, for the task forms.
     */
    public synchronized Map<String, String> getServers() {
        Map<String, String> servers = new LinkedHashMap<>();
        // Iteration follows the copied table, which keeps the stored map's order.
        for (Map.Entry<String, Map<String, String>> entry : readTable().entrySet()) {
            servers.put(entry.getKey(), entry.getValue().get(NAME));
        }
        return servers;
    }

    /**
     * The configuration of the given ROWID with its password decrypted, or empty values when unknown.
     */
    public synchronized XrayInstance getXrayInstance(String id) {
        Map<String, String> entry = readTable().get(id);
        if (entry == null) {
            // An unknown or null id yields an instance with empty values instead of null.
            return new XrayInstance("", "", "");
        }
        return new XrayInstance(entry.get(SERVER_ADDRESS), entry.get(USER), securityService.decrypt(entry.get(PASSWORD)));
    }

    private boolean hasBlankField(Map<String, String> credentials) {
        // isAnyBlank is true when any value is null, empty or only whitespace.
        return StringUtils.isAnyBlank(credentials.get(NAME), credentials.get(SERVER_ADDRESS),
                credentials.get(USER), credentials.get(PASSWORD));
    }

    private Map<String, String> toEntry(String rowId, Map<String, String> credentials) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put(ROWID, rowId);
        entry.put(NAME, credentials.get(NAME));
        entry.put(SERVER_ADDRESS, credentials.get(SERVER_ADDRESS));
        entry.put(USER, credentials.get(USER));
        // Only the password is encrypted; the other fields are stored as given.
        entry.put(PASSWORD, securityService.encrypt(credentials.get(PASSWORD)));
        return entry;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> readTable() {
        // The stored entries are copied into new maps, so changes to the table affect the settings
        // only through writeTable.
        Map<String, Map<String, String>> stored = (Map<String, Map<String, String>>) settings().get(SETTINGS_KEY);
        Map<String, Map<String, String>> table = new LinkedHashMap<>();
        if (stored != null) {
            stored.forEach((rowId, entry) -> table.put(rowId, new LinkedHashMap<>(entry)));
        }
        return table;
    }

    private void writeTable(Map<String, Map<String, String>> table) {
        settings().put(SETTINGS_KEY, table);
    }

    private PluginSettings settings() {
        // A new global settings object is obtained on every call.
        return pluginSettingsFactory.createGlobalSettings();
    }
}
