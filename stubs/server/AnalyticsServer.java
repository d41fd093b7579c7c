/*
 * Stand-in for the analytics server (analytics.vendor.example, not available here): on 127.0.0.1
 * it accepts each POSTed batch, keeps its body (in memory and, if given, appended to a file, one
 * body a line) and answers {"status":"OK"}. The app is pointed at it by the system property
 * "animator.analytics.url" (see AnimatorApplication), e.g. the value of getUrl().
 * Run alone: java server.AnalyticsServer [port] [file]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnalyticsServer {

    private final HttpServer server;
    private final File file;
    private final List<String> bodies = new ArrayList<>();

    private AnalyticsServer(int port, File file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receive(exchange);
            }
        });
    }

    /** Starts a server on the port (0: any free port); file may be null. */
    public static AnalyticsServer start(int port, File file) throws IOException {
        AnalyticsServer analyticsServer = new AnalyticsServer(port, file);
        analyticsServer.server.start();
        return analyticsServer;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bodies received so far, oldest first. */
    public synchronized List<String> getBodies() {
        return new ArrayList<>(bodies);
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            bodies.add(body);
            if (file != null) {
                try (OutputStream out = new FileOutputStream(file, true)) {
                    out.write((body + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        byte[] answer = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = args.length > 1 ? new File(args[1]) : null;
        AnalyticsServer analyticsServer = start(port, file);
        System.out.println("analytics server at " + analyticsServer.getUrl());
    }
}
