package org.bukkit.configuration;

import java.util.List;

/**
 * Stand-in for the Bukkit API's configuration section: values by key, no dotted paths.
 */
public interface ConfigurationSection {

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    /**
     * A new mutable list of the values' text, empty when the key is absent.
     */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);

    /**
     * A null value removes the key.
     */
    void set(String path, Object value);
}
