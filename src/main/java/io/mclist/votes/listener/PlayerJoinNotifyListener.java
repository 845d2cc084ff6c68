/*
 * On player join, warns admins when server-id is missing. Otherwise, when offline rewarding is
 * turned off, it delivers the player's stored pending rewards.
 */
package io.mclist.votes.listener;

import io.mclist.votes.MCLVoteRewardsPlugin;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinNotifyListener implements Listener {

    private final MCLVoteRewardsPlugin plugin;

    public PlayerJoinNotifyListener(MCLVoteRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        // While unconfigured, only the warning is sent and pending rewards stay untouched.
        if (!plugin.isConfigurationValid()) {
            if (player.isOp() || player.hasPermission("mclist.adminNotify")) {
                player.sendMessage(ChatColor.RED + "[mclist.io] server-id is not configured in plugins/MCLVoteRewards/config.yml.");
                player.sendMessage(ChatColor.YELLOW + "Please set the server-id and restart the server to enable vote rewards.");
            }
            return;
        }

        // Hand out rewards that were queued while the player was offline
        if (!plugin.getSettings().isRewardOfflinePlayers() && plugin.getVoteStorage() != null) {
            // Pending entries are removed from storage by player name, and only their count is
            // used: each entry triggers one full dispatchReward, so three entries give three
            // rewards.
            List<?> pending = plugin.getVoteStorage().consumePendingRewards(player.getName());
            int count = pending.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    plugin.dispatchReward(player.getName());
                }
                // Storage is saved only when something was consumed, so the removal reaches disk.
                plugin.getVoteStorage().save();
            }
        }
    }
}
