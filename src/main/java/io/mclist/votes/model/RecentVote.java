/*
 * Immutable holder pairing a voter nickname with the vote's instant; the reward task filters and
 * sorts votes by that instant.
 */
package io.mclist.votes.model;

import java.time.Instant;

public class RecentVote {

    private final String nickname;
    private final Instant votedAt;

    public RecentVote(String nickname, Instant votedAt) {
        this.nickname = nickname;
        this.votedAt = votedAt;
    }

    public String getNickname() {
        return nickname;
    }

    public Instant getVotedAt() {
        return votedAt;
    }
}
