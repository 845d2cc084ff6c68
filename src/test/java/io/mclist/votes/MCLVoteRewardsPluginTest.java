/*
 * Drives the plug-in end to end. Each test writes config.yml and the vote feed's JSON into a
 * temporary server folder, then starts a StubServer that loads the plug-in from the test class
 * path. It then ticks that server and checks the dispatched commands, player messages, data.yml
 * and the captured log. The mclist.api property points the HTTP client at the local feed, which
 * the tests expect to serve 1234.json and to answer 404 while that file is absent. The scheduler
 * advances only when a test calls tick, directly or through tickUntil or pollNow, so each test
 * decides when polls and their main-thread rewards happen.
 */
package io.mclist.votes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mclist.votes.service.VoteRewardTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.StubServer;
import org.bukkit.StubServer.StubPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.VoteFeedServer;

/**
 * Each job of the plug-in on the stand-in server, fed by the feed stand-in, and the rules they
 * rest on.
 */
class MCLVoteRewardsPluginTest {

    private static final String CONFIG = "plugins/MCLVoteRewards/config.yml";
    private static final String DATA = "plugins/MCLVoteRewards/data.yml";
    /**
     * skip-initial-replay: false lets the 2024 votes in the feed be paid although they are older
     * than the plug-in's start; firstStartSkipsVotesOlderThanIt leaves the key out to show the
     * opposite.
     */
    private static final String CONFIGURED = "server-id: 1234\nskip-initial-replay: false\n";
    private static final String OFFLINE_PAID = CONFIGURED + "reward-offline-players: true\n";

    @TempDir
    File folder;
    private HttpServer feed;
    private StubServer server;
    private MCLVoteRewardsPlugin plugin;
    /**
     * Logger.getLogger gives back the one logger of this name, so the handler added in startFeed
     * sees every line the plug-in logs there.
     */
    private final Logger logger = Logger.getLogger("MCLVoteRewards");
    /**
     * Copy-on-write because log lines can arrive from the async poll thread while the test thread
     * reads the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void startFeed() throws IOException {
        // Port 0 lets the system pick a free port, which is read back on the next line.
        feed = VoteFeedServer.start(0, folder);
        // RecentVotesClient reads this property on every fetch, so it has to be set before the
        // plug-in first polls.
        System.setProperty("mclist.api", "http://127.0.0.1:" + feed.getAddress().getPort());
        logger.addHandler(logHandler);
    }

    @AfterEach
    void stopAll() {
        if (server != null) {
            server.stop();
        }
        feed.stop(0);
        // The logger is shared by name across tests, so a handler left behind would keep
        // collecting into an earlier test's list.
        logger.removeHandler(logHandler);
    }

    @Test
    void defaultConfigWaitsForServerIdAndTellsOps() throws Exception {
        start(null);
        assertTrue(new File(folder, CONFIG).isFile());
        assertTrue(log.contains("server-id is not configured. Set it in config.yml to start rewarding votes."));
        assertFalse(log.stream().anyMatch(line -> line.startsWith("Started vote checker")));
        // An op is sent two chat lines about the missing server-id on joining; a player without op
        // is sent none.
        assertEquals(2, server.join("Admin", true).messages.size());
        assertTrue(server.join("Bob", false).messages.isEmpty());
    }

    @Test
    void onlineVoteIsRewardedOnce() throws Exception {
        feed(vote("Steve", "2024-01-01T00:00:00Z"));
        start(CONFIGURED);
        StubPlayer steve = server.join("Steve", false);
        // The reward comes only after the async poll finishes and a later tick runs its
        // main-thread task, so ticks repeat until Steve gets a message.
        tickUntil(() -> !steve.messages.isEmpty());
        // The command line keeps its & codes, while the message to the player has them turned into
        // section signs.
        assertEquals(Collections.singletonList("say &aSteve has voted on mclist.io"), server.dispatchedCommands);
        assertEquals(Collections.singletonList("\u00a7aSteve just voted on mclist.io!"), steve.messages);
        assertTrue(read(DATA).contains("2024-01-01T00:00:00Z"));
        // A second poll sees the same vote, which is not after the stored watermark, so the count
        // stays at one.
        pollNow();
        assertEquals(1, server.dispatchedCommands.size());
    }

    @Test
    void offlineVotesAreQueuedUntilJoin() throws Exception {
        feed(vote("Alex", "2024-01-01T00:00:00Z"), vote("Alex", "2024-01-02T00:00:00Z"));
        start(CONFIGURED);
        // data.yml appears once the poll has queued the votes, because Alex is not online.
        tickUntil(() -> new File(folder, DATA).isFile());
        assertTrue(server.dispatchedCommands.isEmpty());
        assertTrue(read(DATA).contains("pendingRewards"));
        // The queued rewards are paid inside join, without a tick, one command per vote, and
        // Alex's entry leaves data.yml.
        server.join("Alex", false);
        assertEquals(2, server.dispatchedCommands.size());
        assertFalse(read(DATA).contains("Alex"));
    }

    @Test
    void offlineVoteIsPaidAtOnceWhenConfigured() throws Exception {
        feed(vote("Alex", "2024-01-01T00:00:00Z"));
        start(OFFLINE_PAID);
        tickUntil(() -> !server.dispatchedCommands.isEmpty());
        // With reward-offline-players true nothing is queued, so data.yml never gets a
        // pendingRewards key.
        assertFalse(read(DATA).contains("pendingRewards"));
    }

    @Test
    void firstStartSkipsVotesOlderThanIt() throws Exception {
        // Old predates the start and New is a minute after it, so with skip-initial-replay left
        // out only New is paid.
        feed(vote("Old", "2024-01-01T00:00:00Z"), vote("New", Instant.now().plusSeconds(60).toString()));
        start("server-id: 1234\nreward-offline-players: true\n");
        tickUntil(() -> !server.dispatchedCommands.isEmpty());
        assertEquals(Collections.singletonList("say &aNew has voted on mclist.io"), server.dispatchedCommands);
    }

    @Test
    void editedConfigStartsAndPausesPolling() throws Exception {
        feed(vote("Steve", "2024-01-01T00:00:00Z"));
        start(null);
        StubPlayer admin = server.join("Admin", true);
        // The edit adds server-id, which starts polling without a restart and tells the online op
        // about the reload.
        edit(OFFLINE_PAID);
        tickUntil(() -> !server.dispatchedCommands.isEmpty());
        assertTrue(admin.messages.contains("\u00a7e[mclist.io] config.yml has been modified, reloading"));
        // Removing server-id pauses polling, so the 2025 vote fed next must stay unpaid.
        edit("reward-offline-players: true\n");
        tickUntil(() -> log.contains("server-id removed from config; vote rewards paused."));
        feed(vote("Steve", "2025-01-01T00:00:00Z"));
        // 250 ticks are 12.5 s of server time at the 50 ms tick StubServer.main keeps; the real
        // sleeps let any async poll started meanwhile finish.
        for (int i = 0; i < 250; i++) {
            server.tick();
            Thread.sleep(4);
        }
        assertEquals(1, server.dispatchedCommands.size());
    }

    @Test
    void queueAndWatermarkSurviveRestart() throws Exception {
        feed(vote("Alex", "2024-01-01T00:00:00Z"));
        start(CONFIGURED);
        tickUntil(() -> new File(folder, DATA).isFile());
        // start(null) keeps the same folder and config.yml, so only data.yml carries the queue and
        // the watermark across the restart.
        server.stop();
        start(null);
        assertEquals(Optional.of(Instant.parse("2024-01-01T00:00:00Z")), plugin.getVoteStorage().getLastProcessedInstant());
        server.join("Alex", false);
        assertEquals(1, server.dispatchedCommands.size());
    }

    @Test
    void invalidNicknamesDispatchNothing() throws Exception {
        start(CONFIGURED);
        // @a is a target selector and Bad Name has a space; neither may reach a command line.
        plugin.dispatchReward("@a");
        plugin.dispatchReward("Bad Name");
        assertTrue(server.dispatchedCommands.isEmpty());
    }

    @Test
    void onlyVotesAfterTheWatermarkAreRewarded() throws Exception {
        // NoTime has no votedAt and BadTime an unparseable one, so both parse to null and are
        // skipped; Same equals the watermark set below and is not after it; only New, a day later,
        // is paid.
        feed("{\"nickname\": \"NoTime\"}", vote("BadTime", "yesterday"), vote("Same", "2024-01-01T00:00:00Z"),
                vote("New", "2024-01-02T00:00:00Z"));
        start(OFFLINE_PAID);
        plugin.getVoteStorage().setLastProcessedInstant(Instant.parse("2024-01-01T00:00:00Z"));
        pollNow();
        assertEquals(Collections.singletonList("say &aNew has voted on mclist.io"), server.dispatchedCommands);
    }

    @Test
    void feedErrorsAreLoggedAndChangeNothing() throws Exception {
        start(CONFIGURED);
        // With no 1234.json yet the feed answers 404, which the client turns into an IOException;
        // after the write, the second poll fails on "not json", giving the second logged failure.
        pollNow();
        write("1234.json", "not json");
        pollNow();
        assertTrue(log.contains("Failed to fetch recent votes: recent votes request returned HTTP 404"));
        assertEquals(2, log.stream().filter(line -> line.startsWith("Failed to fetch recent votes")).count());
        // Neither failure moves the watermark or pays anything.
        assertFalse(plugin.getVoteStorage().getLastProcessedInstant().isPresent());
        assertTrue(server.dispatchedCommands.isEmpty());
    }

    @Test
    void unparseableStoredDataIsLoggedAndDropped() throws Exception {
        // Both timestamps are unreadable: the watermark is dropped and Alex's one pending reward
        // is discarded, so joining pays nothing and the save leaves no Alex entry.
        write(DATA, "lastProcessedIso: nonsense\npendingRewards:\n  Alex:\n  - nonsense\n");
        start(CONFIGURED);
        assertFalse(plugin.getVoteStorage().getLastProcessedInstant().isPresent());
        server.join("Alex", false);
        plugin.getVoteStorage().save();
        assertTrue(server.dispatchedCommands.isEmpty());
        assertFalse(read(DATA).contains("Alex"));
        assertTrue(log.containsAll(Arrays.asList("Unable to parse stored timestamp: nonsense",
                "Failed to parse pending reward timestamp for Alex: nonsense")));
    }

    /**
     * A new stand-in server with this config.yml (null keeps the one there) and the plug-in enabled
     * as the host enables it.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            write(CONFIG, config);
        }
        // A new server on the same folder, so a second start reads the files the first one wrote.
        server = new StubServer(folder);
        // Set before load so that any static Bukkit call made while enabling reaches this server
        // and not the previous test's.
        Bukkit.setServer(server);
        // The test class loader finds plugin.yml and the plug-in's classes on the test class path.
        plugin = (MCLVoteRewardsPlugin) server.load(getClass().getClassLoader());
    }

    /**
     * Rewrites config.yml with a modification time the watcher can't have seen.
     */
    private void edit(String config) throws IOException {
        write(CONFIG, config);
        File file = new File(folder, CONFIG);
        // One second later, because file systems that keep modification times in whole seconds
        // could give a quick rewrite the old time.
        file.setLastModified(file.lastModified() + 1000);
    }

    private static String vote(String nickname, String votedAt) {
        return "{\"nickname\": \"" + nickname + "\", \"votedAt\": \"" + votedAt + "\"}";
    }

    private void feed(String... votes) throws IOException {
        // 1234 matches the server-id in CONFIGURED, so this is the file the feed serves for the
        // plug-in's requests.
        write("1234.json", "[" + String.join(",", votes) + "]");
    }

    private void write(String path, String text) throws IOException {
        File file = new File(folder, path);
        // Creates plugins/MCLVoteRewards/ when a test writes there before the plug-in has made it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Ticks the server until done holds, for at most 5 seconds.
     */
    private void tickUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // Failing here ends the test after 5 s rather than letting a reward that never comes
            // hang it.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            server.tick();
            Thread.sleep(5);
        }
    }

    /**
     * One poll as the timer runs it, then the tick that runs its rewards on the main thread.
     */
    private void pollNow() {
        // A new task with the plug-in's current settings and storage polls synchronously on the
        // test thread, so its fetch is done when run returns.
        new VoteRewardTask(plugin, plugin.getSettings(), plugin.getVoteStorage()).run();
        // runTask work falls due one tick after it is scheduled, so this single tick runs whatever
        // the poll handed to the main thread.
        server.tick();
    }
}
