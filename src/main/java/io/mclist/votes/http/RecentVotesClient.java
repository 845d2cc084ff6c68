package io.mclist.votes.http;

import io.mclist.votes.libs.gson.JsonElement;
import io.mclist.votes.libs.gson.JsonObject;
import io.mclist.votes.libs.gson.JsonParser;
import io.mclist.votes.model.RecentVote;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a server's recent votes from the mclist.io API; the system property mclist.api replaces
 * the API's base address.
 */
public class RecentVotesClient {

    private static final String DEFAULT_API = "https://api.mclist.io";
    // Polled every 10 s, so a slow answer must not hold the async worker for long.
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * GET {base}/servers/{serverId}/votes/recent, a JSON array of {"nickname", "votedAt"} objects.
     * A non-2xx answer throws an IOException naming the status.
     */
    public List<RecentVote> fetchRecentVotes(String serverId) throws IOException {
        // The property is read on every call, so a change applies from the next fetch; the tests
        // point it at a local feed.
        URL url = new URL(System.getProperty("mclist.api", DEFAULT_API) + "/servers/" + serverId + "/votes/recent");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // This connects and waits for the status; a timeout throws SocketTimeoutException,
            // which is an IOException.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("recent votes request returned HTTP " + status);
            }
            List<RecentVote> votes = new ArrayList<>();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // A body that isn't a JSON array of objects throws an unchecked exception, not an
                // IOException.
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                    JsonObject vote = element.getAsJsonObject();
                    // A missing nickname fails the whole fetch, while a bad votedAt only gives
                    // null.
                    votes.add(new RecentVote(vote.get("nickname").getAsString(), parseInstant(vote.get("votedAt"))));
                }
            }
            return votes;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A missing, null or unparseable value gives null; such votes are skipped when rewarding.
     */
    private static Instant parseInstant(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        try {
            return Instant.parse(value.getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
