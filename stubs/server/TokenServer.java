/*
 * Stand-in for the share service the share screen posts GIFs to (its token endpoint and its
 * upload, not available here): on 127.0.0.1, POST /oauth/token with grant_type=client_credentials
 * answers {"access_token":...,"token_type":"bearer"}; POST /upload with "Authorization: Bearer
 * <a token it issued>" keeps the uploaded file (content type and bytes) and answers {"id":...}.
 * The app is pointed at it by the system property "animator.token.url" (see garteto.api.ApiClient),
 * e.g. the value of getUrl().
 * Run alone: java server.TokenServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TokenServer extends StandInServer {

    /** One uploaded file. */
    public static final class Upload {
        public final String contentType;
        public final byte[] body;

        Upload(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final Set<String> tokens = new HashSet<>();
    private final List<Map<String, String>> tokenRequests = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();

    private TokenServer(int port) throws IOException {
        super(port);
        serve("/oauth/token", this::token);
        serve("/upload", this::upload);
    }

    /** Starts a server on the port (0: any free port). */
    public static TokenServer start(int port) throws IOException {
        TokenServer tokenServer = new TokenServer(port);
        tokenServer.server.start();
        return tokenServer;
    }

    /** The form fields of each token request, oldest first. */
    public synchronized List<Map<String, String>> getTokenRequests() {
        return new ArrayList<>(tokenRequests);
    }

    /** The files uploaded so far, oldest first. */
    public synchronized List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"method_not_allowed\"}");
            return;
        }
        Map<String, String> form = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            tokenRequests.add(form);
            if (!"client_credentials".equals(form.get("grant_type"))) {
                token = null;
            } else {
                tokens.add(token);
            }
        }
        if (token == null) {
            answer(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else {
            answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"method_not_allowed\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = readAll(exchange.getRequestBody());
        int id;
        synchronized (this) {
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !tokens.contains(authorization.substring("Bearer ".length()))) {
                id = -1;
            } else {
                uploads.add(new Upload(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                id = uploads.size();
            }
        }
        if (id < 0) {
            answer(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else {
            answer(exchange, 200, "{\"id\":\"" + id + "\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        TokenServer tokenServer = start(port);
        System.out.println("token server at " + tokenServer.getUrl());
    }
}
