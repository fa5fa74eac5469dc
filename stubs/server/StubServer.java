// Stand-in for the SDK's server (the vendor's host does not exist): a small local HTTP server on
// 127.0.0.1 that prints and keeps every POST body under /api/, answers 200 {}, and serves
// GET /api/campaigns from a JSON file (read at each request; [] without one).
// Run: java stubs/server/StubServer.java PORT [campaigns.json]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    private final HttpServer server;

    private final String campaignsFile;

    private final Map<String, List<String>> received = new HashMap<String, List<String>>();

    public StubServer(int port, String campaignsFile) throws IOException {
        this.campaignsFile = campaignsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleRequest(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The POST bodies received for the path, in order.
     */
    public synchronized List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(method) && path.startsWith("/api/")) {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            System.out.println("POST " + path + " " + body);
            synchronized (this) {
                List<String> bodies = received.get(path);
                if (bodies == null) {
                    bodies = new ArrayList<String>();
                    received.put(path, bodies);
                }
                bodies.add(body);
            }
            respond(exchange, 200, "{}");
        } else if ("GET".equals(method) && "/api/campaigns".equals(path)) {
            System.out.println("GET " + exchange.getRequestURI());
            String body = "[]";
            if (campaignsFile != null) {
                body = new String(Files.readAllBytes(Paths.get(campaignsFile)), StandardCharsets.UTF_8);
            }
            respond(exchange, 200, body);
        } else {
            respond(exchange, 404, "");
        }
    }

    private void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String campaignsFile = args.length > 1 ? args[1] : null;
        new StubServer(port, campaignsFile).start();
        System.out.println("StubServer listening on http://127.0.0.1:" + port);
    }
}
