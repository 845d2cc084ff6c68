package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vote site's recent-votes feed, which can't be reached here: on 127.0.0.1 only,
 * it answers {@code GET /servers/ID/votes/recent} with the file FOLDER/ID.json, read anew at each
 * request, and 404 where there is none.
 * {@code java -cp stub-server.jar stubs.VoteFeedServer PORT FOLDER}
 */
public final class VoteFeedServer {

    private static final Pattern RECENT_VOTES_PATH = Pattern.compile("/servers/([^/]+)/votes/recent");

    private VoteFeedServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Vote feed stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts the feed on the port, 0 for a free one.
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Matcher matcher = RECENT_VOTES_PATH.matcher(exchange.getRequestURI().getPath());
            File file = matcher.matches() ? new File(folder, matcher.group(1) + ".json") : null;
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
