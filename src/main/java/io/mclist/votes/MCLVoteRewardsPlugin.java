/*
 * Polls for votes on a timer and turns each reward into console commands plus an optional
 * broadcast, reloading settings whenever config.yml changes on disk. onEnable loads the vote
 * storage, registers the join listener, applies the config once and starts an asynchronous
 * watcher. When the watcher sees a change, it hops back to the main thread to rebuild the
 * settings, which either stops the reward timer (no server-id) or restarts it. The two task id
 * fields use -1 to mean no timer is running.
 */
package io.mclist.votes;

import io.mclist.votes.config.PluginSettings;
import io.mclist.votes.listener.PlayerJoinNotifyListener;
import io.mclist.votes.service.VoteRewardTask;
import io.mclist.votes.storage.VoteStorage;

import java.io.File;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MCLVoteRewardsPlugin extends JavaPlugin {

    private static final int POLL_INTERVAL_SECONDS = 10;

    private PluginSettings settings;
    private VoteStorage voteStorage;
    private VoteRewardTask rewardTask;
    /**
     * Scheduler id of the reward timer, or -1 when none is running; stopRewardTask checks this
     * value.
     */
    private int taskId = -1;
    private boolean configurationValid = false;
    /**
     * Set by the first valid config, so the first-run replay skip is not repeated on later
     * reloads.
     */
    private boolean storageInitialized = false;

    private File configFile;
    private long configLastModified = 0L;
    private int configWatcherTaskId = -1;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        configFile = new File(getDataFolder(), "config.yml");
        // Seeding the last-seen modification time here keeps the watcher's first check from
        // reloading an unchanged file.
        configLastModified = configFile.exists() ? configFile.lastModified() : 0L;
        voteStorage = new VoteStorage(this);
        voteStorage.load();

        getServer().getPluginManager().registerEvents(new PlayerJoinNotifyListener(this), this);

        reloadAndApplyConfig(false);
        startConfigWatcher();
    }

    @Override
    public void onDisable() {
        // Timers are cancelled before the final save so the scheduler starts no new run while
        // storage is written.
        stopRewardTask();
        stopConfigWatcher();
        if (voteStorage != null) {
            voteStorage.save();
        }
    }

    public boolean isConfigurationValid() {
        return configurationValid;
    }

    public PluginSettings getSettings() {
        return settings;
    }

    public VoteStorage getVoteStorage() {
        return voteStorage;
    }

    public void dispatchReward(String nickname) {
        if (settings == null) {
            return;
        }
        // Names that are empty, start with '@', or contain whitespace or control characters are
        // rejected before being placed into console commands.
        if (!isValidNickname(nickname)) {
            getLogger().warning("Ignoring vote reward for invalid player name: " + nickname);
            return;
        }
        ConsoleCommandSender consoleSender = Bukkit.getConsoleSender();
        // Each configured command runs as the console with every {player} replaced; "give {player}
        // diamond 1" for Steve dispatches "give Steve diamond 1".
        for (String command : settings.getRewardCommands()) {
            Bukkit.dispatchCommand(consoleSender, command.replace("{player}", nickname));
        }

        if (settings.isBroadcastEnabled()) {
            String message = ChatColor.translateAlternateColorCodes('&', settings.getBroadcastText().replace("{player}", nickname));
            Bukkit.broadcastMessage(message);
        }
    }

    private static boolean isValidNickname(String nickname) {
        if (nickname == null || nickname.isEmpty() || nickname.charAt(0) == '@') {
            return false;
        }
        for (int i = 0; i < nickname.length(); i++) {
            char c = nickname.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * notifyPlayers is false at startup and true for watcher-triggered reloads, where admins get
     * the same notice whether or not the new config is valid.
     */
    private void reloadAndApplyConfig(boolean notifyPlayers) {
        reloadConfig();
        settings = PluginSettings.fromConfiguration(getConfig());
        boolean wasValid = configurationValid;
        configurationValid = settings.isServerConfigured();

        if (!configurationValid) {
            if (wasValid) {
                getLogger().warning("server-id removed from config; vote rewards paused.");
            } else {
                getLogger().warning("server-id is not configured. Set it in config.yml to start rewarding votes.");
            }
            stopRewardTask();
            if (notifyPlayers) {
                notifyAdmins(ChatColor.YELLOW + "[mclist.io] config.yml has been modified, reloading");
            }
            return;
        }

        if (!storageInitialized) {
            // Only on the first valid config, with skip-initial-replay on and no stored instant,
            // the last-processed instant is set to now and saved right away.
            if (settings.shouldSkipInitialReplay() && !voteStorage.getLastProcessedInstant().isPresent()) {
                voteStorage.setLastProcessedInstant(Instant.now());
                voteStorage.save();
                getLogger().info("Skipping historical votes for first run. Set skip-initial-replay to false to process older votes.");
            }
            storageInitialized = true;
        }

        startRewardTask();

        if (notifyPlayers) {
            notifyAdmins(ChatColor.YELLOW + "[mclist.io] config.yml has been modified, reloading");
        }
    }

    private void startRewardTask() {
        // Stopping first means a reload replaces the timer instead of adding a second one.
        stopRewardTask();
        rewardTask = new VoteRewardTask(this, settings, voteStorage);
        // 10 seconds at 20 ticks per second gives 200 ticks; the max keeps the period at 20 ticks
        // or more.
        long intervalTicks = Math.max(20L, POLL_INTERVAL_SECONDS * 20L);
        // Runs off the main thread, first after a 40-tick delay.
        taskId = Bukkit.getScheduler().runTaskTimerAsynchronously(this, rewardTask, 40L, intervalTicks).getTaskId();
        getLogger().info("Started vote checker. Polling mclist.io every " + POLL_INTERVAL_SECONDS + "s.");
    }

    private void stopRewardTask() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        if (rewardTask != null) {
            rewardTask.shutdown();
            rewardTask = null;
        }
    }

    private void startConfigWatcher() {
        // Repeated calls never start a second watcher.
        if (configWatcherTaskId != -1) {
            return;
        }
        configWatcherTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::checkConfigChange, 100L, 100L).getTaskId();
    }

    private void stopConfigWatcher() {
        if (configWatcherTaskId != -1) {
            Bukkit.getScheduler().cancelTask(configWatcherTaskId);
            configWatcherTaskId = -1;
        }
    }

    private void checkConfigChange() {
        if (configFile == null) {
            return;
        }
        if (!configFile.exists()) {
            return;
        }
        long modified = configFile.lastModified();
        // A zero time, which File.lastModified returns on an I/O error, is ignored; any other
        // change, earlier or later, counts as a modification.
        if (modified > 0 && modified != configLastModified) {
            configLastModified = modified;
            // Reload on the main thread; this check runs asynchronously
            Bukkit.getScheduler().runTask(this, () -> reloadAndApplyConfig(true));
        }
    }

    private void notifyAdmins(String message) {
        // Ops and holders of mclist.adminNotify receive the message.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isOp() || player.hasPermission("mclist.adminNotify")) {
                player.sendMessage(message);
            }
        }
    }
}
