/*
 * Reads the plugin's config into an immutable settings snapshot, filling in defaults for missing
 * keys. The main plugin builds a new snapshot on every reload, and the reward path and join
 * listener read it through the getters.
 */
package io.mclist.votes.config;

import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class PluginSettings {

    private final String serverId;
    private final List<String> rewardCommands;
    private final boolean broadcastEnabled;
    private final String broadcastText;
    private final boolean skipInitialReplay;
    private final boolean rewardOfflinePlayers;

    private PluginSettings(String serverId,
                           List<String> rewardCommands,
                           boolean broadcastEnabled,
                           String broadcastText,
                           boolean skipInitialReplay,
                           boolean rewardOfflinePlayers) {
        this.serverId = serverId;
        this.rewardCommands = rewardCommands;
        this.broadcastEnabled = broadcastEnabled;
        this.broadcastText = broadcastText;
        this.skipInitialReplay = skipInitialReplay;
        this.rewardOfflinePlayers = rewardOfflinePlayers;
    }

    public static PluginSettings fromConfiguration(FileConfiguration config) {
        // A missing server-id defaults to "0", and the value is trimmed, so " 0 " becomes "0" and
        // counts as unconfigured.
        String serverId = config.getString("server-id", "0").trim();
        List<String> commands = config.getStringList("reward-commands");
        // An empty or absent command list falls back to a single say command, so each reward runs
        // at least one command.
        if (commands == null || commands.isEmpty()) {
            commands = Collections.singletonList("say &a{player} has voted on mclist.io");
        }

        ConfigurationSection messages = config.getConfigurationSection("messages");
        // Without a messages section, broadcasting is on with the default text; with one, each key
        // falls back to those same defaults.
        boolean broadcastEnabled = (messages == null) || messages.getBoolean("broadcast-enabled", true);
        String broadcastText = (messages == null) ? "&a{player} just voted on mclist.io!" : messages.getString("broadcast-text", "&a{player} just voted on mclist.io!");

        // Replay skipping defaults to on and offline rewards default to off.
        boolean skipInitialReplay = config.getBoolean("skip-initial-replay", true);
        boolean rewardOfflinePlayers = config.getBoolean("reward-offline-players", false);

        return new PluginSettings(serverId, commands, broadcastEnabled, broadcastText, skipInitialReplay, rewardOfflinePlayers);
    }

    public String getServerId() {
        return serverId;
    }

    public List<String> getRewardCommands() {
        return rewardCommands;
    }

    public boolean isBroadcastEnabled() {
        return broadcastEnabled;
    }

    public String getBroadcastText() {
        return broadcastText;
    }

    public boolean shouldSkipInitialReplay() {
        return skipInitialReplay;
    }

    public boolean isRewardOfflinePlayers() {
        return rewardOfflinePlayers;
    }

    /**
     * True only for a non-empty id other than the "0" default.
     */
    public boolean isServerConfigured() {
        return serverId != null && serverId.length() > 0 && !"0".equals(serverId);
    }
}
