package org.bukkit;

import org.bukkit.plugin.PluginManager;

/**
 * Stand-in for the Bukkit API's server interface, implemented by StubServer.
 */
public interface Server {

    PluginManager getPluginManager();
}
