package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API's tick-based scheduler (20 ticks a second), implemented by StubServer.
 */
public interface BukkitScheduler {

    /**
     * Runs the task on the main thread at the next tick.
     */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /**
     * Runs the task off the main thread every period ticks, the first time after delay ticks.
     */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);
}
