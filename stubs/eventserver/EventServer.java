/*
 * Stand-in for the analytics service's event server (a plain stand-in, not the real service).
 * It prints every request it receives and answers each with result code 0; /deferredDeepLink is
 * answered with the deep link it was started with, or with result code 1 (no deep link).
 * Run: java stubs/eventserver/EventServer.java [port] [deep link]
 */
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventServer {
    /** One received request: its path and JSON body. */
    public record Request(String path, String body) {
    }

    private final HttpServer server;
    private final String deepLink;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public EventServer(int port, String deepLink) throws IOException {
        this.deepLink = deepLink;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        EventServer server = new EventServer(port, args.length > 1 ? args[1] : null);
        server.start();
        System.out.println("event server on http://127.0.0.1:" + port
                + (server.deepLink == null ? "" : ", deferred deep link " + server.deepLink));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(path, body));
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        String answer = "{\"result_code\":0}";
        if (path.equals("/deferredDeepLink")) {
            answer = deepLink == null
                    ? "{\"result_code\":1}"
                    : "{\"result_code\":0,\"deep_link\":\"" + deepLink.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
