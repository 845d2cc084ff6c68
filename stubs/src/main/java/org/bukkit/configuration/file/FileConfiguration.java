package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

/**
 * Stand-in for the Bukkit API's configuration kept in a file; YamlConfiguration loads and saves it.
 */
public abstract class FileConfiguration extends MemorySection {
}
