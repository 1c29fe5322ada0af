// Stand-in for the game's servers (tracking and events leaderboard), which cannot be reached from
// here: a small HTTP server for this machine. It answers the tracking server's track/sync and the
// events server's events/refreshLeaderBoard, from the leaderboard (a JSON array of
// {"Member":..,"Score":..}) it is started with, and keeps every request's data.
// Start: java -cp target/classes in.mellavo.common.GameServer PORT LEADERBOARD_FILE
package in.mellavo.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String leaderboard;
    private final HttpServer server;

    public GameServer(int port, String leaderboard) throws IOException {
        this.leaderboard = leaderboard;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest", this::handle);
        server.start();
    }

    /** The URL to give Controller's setting (Controller.SERVER_PROPERTY). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String data = "";
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("data=")) {
                data = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        received.add(data);
        String compact = data.replace(" ", "");
        String reply;
        int status = 200;
        if (compact.contains("\"c\":\"track\"") && compact.contains("\"a\":\"sync\"")) {
            reply = "{\"success\":true}";
        } else if (compact.contains("\"c\":\"events\"") && compact.contains("\"a\":\"refreshLeaderBoard\"")) {
            reply = "{\"success\":true,\"lb\":\"" + leaderboard.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\"}";
        } else {
            status = 404;
            reply = "{\"success\":false}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer gameServer = new GameServer(Integer.parseInt(args[0]), new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        System.out.println("Game servers stand-in at " + gameServer.url());
    }
}
