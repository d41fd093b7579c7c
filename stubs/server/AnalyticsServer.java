/*
 * Stand-in for the analytics server (analytics.vendor.example, not available here): on 127.0.0.1
 * it accepts each POSTed batch, keeps its body (in memory and, if given, appended to a file, one
 * body a line) and answers {"status":"OK"}. The app is pointed at it by the system property
 * "animator.analytics.url" (see AnimatorApplication), e.g. the value of getUrl().
 * Run alone: java server.AnalyticsServer [port] [file]
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnalyticsServer extends StandInServer {

    private final File file;
    private final List<String> bodies = new ArrayList<>();

    private AnalyticsServer(int port, File file) throws IOException {
        super(port);
        this.file = file;
        serve("/", this::receive);
    }

    /** Starts a server on the port (0: any free port); file may be null. */
    public static AnalyticsServer start(int port, File file) throws IOException {
        AnalyticsServer analyticsServer = new AnalyticsServer(port, file);
        analyticsServer.server.start();
        return analyticsServer;
    }

    /** The bodies received so far, oldest first. */
    public synchronized List<String> getBodies() {
        return new ArrayList<>(bodies);
    }

    private void receive(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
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
        send(exchange, 200, "application/json", "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = args.length > 1 ? new File(args[1]) : null;
        AnalyticsServer analyticsServer = start(port, file);
        System.out.println("analytics server at " + analyticsServer.getUrl());
    }
}
