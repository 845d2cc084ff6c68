/*
 * Keeps plugin state in data.yml: an ISO-8601 instant for the newest processed vote, and
 * per-nickname lists of ISO instants for rewards still owed. Changes stay in memory until save()
 * writes the whole document. Methods other than load() are synchronized and create or tolerate a
 * missing document, so calls before load() return empty results rather than failing.
 */
package io.mclist.votes.storage;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class VoteStorage {

    private static final String LAST_PROCESSED_KEY = "lastProcessedIso";
    private static final String PENDING_REWARDS_KEY = "pendingRewards";

    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration data;

    public VoteStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    public void load() {
        if (!file.exists()) {
            // On first run the folder is created so that a later save() has somewhere to write.
            file.getParentFile().mkdirs();
            data = new YamlConfiguration();
            return;
        }
        data = YamlConfiguration.loadConfiguration(file);
    }

    public synchronized Optional<Instant> getLastProcessedInstant() {
        if (data == null) {
            return Optional.empty();
        }
        String raw = data.getString(LAST_PROCESSED_KEY, null);
        // A missing or blank key means nothing has been processed yet.
        if (raw == null || raw.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Instant.parse(raw));
        } catch (Exception e) {
            plugin.getLogger().warning("Unable to parse stored timestamp: " + raw);
            return Optional.empty();
        }
    }

    public synchronized void setLastProcessedInstant(Instant instant) {
        if (data == null) {
            data = new YamlConfiguration();
        }
        // Setting null removes the key in Bukkit's configuration API.
        data.set(LAST_PROCESSED_KEY, instant == null ? null : instant.toString());
    }

    public synchronized void addPendingReward(String nickname, Instant instant) {
        if (data == null) {
            data = new YamlConfiguration();
        }
        ConfigurationSection pending = data.getConfigurationSection(PENDING_REWARDS_KEY);
        if (pending == null) {
            pending = data.createSection(PENDING_REWARDS_KEY);
        }
        // getStringList yields an empty list for a new nickname, so a first entry stores one
        // timestamp and a second makes two.
        List<String> existing = pending.getStringList(nickname);
        existing.add(instant.toString());
        pending.set(nickname, existing);
    }

    public synchronized List<Instant> consumePendingRewards(String nickname) {
        if (data == null) {
            return Collections.emptyList();
        }
        ConfigurationSection pending = data.getConfigurationSection(PENDING_REWARDS_KEY);
        if (pending == null) {
            return Collections.emptyList();
        }
        List<String> values = pending.getStringList(nickname);
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        // The entry is removed before parsing, so unparseable timestamps are logged and discarded
        // rather than kept.
        pending.set(nickname, null);
        List<Instant> instants = new ArrayList<>();
        for (String value : values) {
            try {
                instants.add(Instant.parse(value));
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to parse pending reward timestamp for " + nickname + ": " + value);
            }
        }
        return instants;
    }

    public synchronized void save() {
        if (data == null) {
            return;
        }
        try {
            data.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory state stays, and the next save() writes
            // it again.
            plugin.getLogger().severe("Failed to save data.yml: " + e.getMessage());
        }
    }
}
