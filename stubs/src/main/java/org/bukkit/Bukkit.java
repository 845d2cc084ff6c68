package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit API's static entry point: each call is handed on to the one StubServer.
 */
public final class Bukkit {

    private static StubServer server;

    private Bukkit() {
    }

    /**
     * Each call replaces the server in this stub, while Bukkit's setServer throws once a server
     * has been set.
     */
    public static void setServer(StubServer server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }
}
