// Stand-in for the host's API (shared plug-in services): a settings store of Strings, Maps and Lists,
// saved as JSON after every change when it has a file.
package com.atlassian.sal.api.pluginsettings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginSettings {

    private static final Gson GSON = new Gson();

    private final File file;
    private final Map<String, Object> values = new LinkedHashMap<>();

    PluginSettings(File file) {
        this.file = file;
        if (file != null && file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Map<String, Object> loaded = GSON.fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
                if (loaded != null) {
                    values.putAll(loaded);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized Object put(String key, Object value) {
        if (value == null) {
            return remove(key);
        }
        // A JSON round trip stores a plain copy, so what is read back is the same with or without a file.
        Object previous = values.put(key, GSON.fromJson(GSON.toJson(value), Object.class));
        save();
        return previous;
    }

    public synchronized Object remove(String key) {
        Object previous = values.remove(key);
        save();
        return previous;
    }

    private void save() {
        if (file == null) {
            return;
        }
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(values, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
