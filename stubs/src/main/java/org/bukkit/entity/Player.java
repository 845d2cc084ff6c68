package org.bukkit.entity;

/**
 * Stand-in for the Bukkit API's player: the members the plug-in calls.
 */
public interface Player {

    String getName();

    boolean isOp();

    boolean hasPermission(String name);

    void sendMessage(String message);

    boolean isOnline();
}
