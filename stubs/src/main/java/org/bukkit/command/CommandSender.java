package org.bukkit.command;

/**
 * Stand-in for the Bukkit API's command sender: whoever a command is dispatched as.
 */
public interface CommandSender {
}
