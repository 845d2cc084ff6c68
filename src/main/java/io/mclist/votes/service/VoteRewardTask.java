/*
 * Polls the recent-votes client for the configured server, keeps votes newer than the stored
 * watermark and passes them, oldest first, to the main server thread. There each vote is rewarded,
 * or stored as pending when offline rewarding is off and the player isn't online. Then the
 * watermark moves to the newest vote and storage is saved.
 */
package io.mclist.votes.service;

import io.mclist.votes.MCLVoteRewardsPlugin;
import io.mclist.votes.config.PluginSettings;
import io.mclist.votes.http.RecentVotesClient;
import io.mclist.votes.model.RecentVote;
import io.mclist.votes.storage.VoteStorage;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class VoteRewardTask implements Runnable {

    private final MCLVoteRewardsPlugin plugin;
    private final PluginSettings settings;
    private final VoteStorage voteStorage;
    private final RecentVotesClient client = new RecentVotesClient();
    /**
     * Volatile so that a shutdown() call from another thread is seen by the next run().
     */
    private volatile boolean shuttingDown = false;

    public VoteRewardTask(MCLVoteRewardsPlugin plugin, PluginSettings settings, VoteStorage voteStorage) {
        this.plugin = plugin;
        this.settings = settings;
        this.voteStorage = voteStorage;
    }

    @Override
    public void run() {
        if (shuttingDown || !plugin.isEnabled()) {
            return;
        }
        try {
            List<RecentVote> votes = client.fetchRecentVotes(settings.getServerId());
            processVotes(votes);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to fetch recent votes: " + e.getMessage());
        }
    }

    private void processVotes(List<RecentVote> votes) {
        if (votes.isEmpty()) {
            return;
        }
        // Without a stored timestamp every dated vote counts as new, while votes lacking a
        // timestamp are always dropped.
        Instant lastProcessed = voteStorage.getLastProcessedInstant().orElse(Instant.EPOCH);
        List<RecentVote> newVotes = votes.stream()
                .filter(vote -> vote.getVotedAt() != null && vote.getVotedAt().isAfter(lastProcessed))
                .sorted(Comparator.comparing(RecentVote::getVotedAt))
                .collect(Collectors.toList());

        if (newVotes.isEmpty()) {
            return;
        }

        // The list is ascending, so the last element is the newest; for example, votes at 10:00
        // and 10:05 give 10:05.
        Instant latest = newVotes.get(newVotes.size() - 1).getVotedAt();
        // Rewards run on the main server thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            reward(newVotes);
            // The watermark moves only after rewarding, on the same thread, and is then written to
            // disk.
            voteStorage.setLastProcessedInstant(latest);
            voteStorage.save();
        });
    }

    private void reward(List<RecentVote> votes) {
        for (RecentVote vote : votes) {
            if (settings.isRewardOfflinePlayers()) {
                plugin.dispatchReward(vote.getNickname());
                continue;
            }
            Player player = Bukkit.getPlayerExact(vote.getNickname());
            if (player != null && player.isOnline()) {
                plugin.dispatchReward(vote.getNickname());
            } else {
                voteStorage.addPendingReward(vote.getNickname(), vote.getVotedAt());
            }
        }
    }

    public void shutdown() {
        shuttingDown = true;
    }
}
