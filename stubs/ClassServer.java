// Stand-in for the class server, which can't be had here: MyService delivers stored responses to it.
// It serves GET /submit_offline_feedback.php with MyService's query and answers {"status": "..."}:
// "expired" for a session code that is not one of the open sessions it was started with, "submitted"
// when that device already answered that session, else it keeps the response, prints it and answers "true".
// Start it with no build: java stubs/ClassServer.java <port> <open session code>...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ClassServer {
    private final HttpServer server;
    private final Set<String> openSessions;
    /** The responses it stored, each as the request's decoded query parameters. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    public ClassServer(int port, Collection<String> openSessions) throws IOException {
        this.openSessions = new HashSet<>(openSessions);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/submit_offline_feedback.php", this::submit);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void submit(HttpExchange exchange) throws IOException {
        byte[] body = ("{\"status\": \"" + status(query(exchange.getRequestURI().getRawQuery())) + "\"}").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String status(Map<String, String> response) {
        String session = response.get("session_code");
        if (!openSessions.contains(session)) {
            return "expired";
        }
        synchronized (received) {
            for (Map<String, String> stored : received) {
                if (stored.get("session_code").equals(session)
                        && Objects.equals(stored.get("device_id"), response.get("device_id"))) {
                    return "submitted";
                }
            }
            received.add(response);
        }
        System.out.println("Stored response: " + response);
        return "true";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return parameters;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        List<String> open = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        new ClassServer(port, open);
        System.out.println("Class server stand-in on http://localhost:" + port + ", open sessions: " + open);
    }
}
