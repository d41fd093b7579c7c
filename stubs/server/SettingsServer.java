/*
 * Stand-in for the cloud settings server (https://api.photoapp.example/ in RequestBuilder), which
 * can't be had. A JDK HTTP server on 127.0.0.1: GET /settings answers the settings JSON that
 * privateapi.model.Settings parses, computed from a settings file (settings.json beside this file
 * by default) that is read again for every request; other paths serve files from that file's
 * folder (the cross-promotion icons). The app is pointed at it by the system property
 * "animator.api.url" (AnimatorApplication), e.g. "http://127.0.0.1:PORT/".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class SettingsServer extends StandInServer {
    public static final String DEFAULT_SETTINGS = "stubs/server/settings.json";

    private final File settingsFile;
    private final AtomicInteger settingsRequests = new AtomicInteger();

    private SettingsServer(int port, File settingsFile) throws IOException {
        super(port);
        this.settingsFile = settingsFile;
        serve("/", this::answer);
        server.start();
    }

    /** Starts the server; port 0 picks a free port. */
    public static SettingsServer start(int port, File settingsFile) throws IOException {
        return new SettingsServer(port, settingsFile);
    }

    /** How many GET /settings requests arrived. */
    public int getSettingsRequests() {
        return settingsRequests.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/settings")) {
            settingsRequests.incrementAndGet();
            JsonObject settings;
            try {
                settings = JsonParser.parseString(new String(Files.readAllBytes(settingsFile.toPath()), "UTF-8")).getAsJsonObject();
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                return;
            }
            JsonObject body = settings(settings, form(exchange.getRequestURI().getRawQuery()));
            send(exchange, 200, "application/json", body.toString().getBytes("UTF-8"));
            return;
        }
        File file = new File(settingsFile.getAbsoluteFile().getParentFile(), path.substring(1));
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /**
     * The answer for the request's parameters: an error for another app, else the file's status
     * ("success" when it names none), watermark settings and cross-promotion items, each item's
     * "icon" file turned into an iconUrl on this server.
     */
    private JsonObject settings(JsonObject settings, Map<String, String> query) {
        JsonObject body = new JsonObject();
        if (settings.has("app") && !settings.get("app").getAsString().equals(query.get("app"))) {
            body.addProperty("status", "error");
            body.addProperty("message", "unknown app");
            return body;
        }
        body.addProperty("status", settings.has("status") ? settings.get("status").getAsString() : "success");
        if (settings.has("waterMarkSettings")) {
            body.add("waterMarkSettings", settings.get("waterMarkSettings"));
        }
        JsonArray items = new JsonArray();
        if (settings.has("crossPromotionItems")) {
            for (JsonElement element : settings.getAsJsonArray("crossPromotionItems")) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (item.has("icon")) {
                    item.addProperty("iconUrl", getUrl() + item.remove("icon").getAsString());
                }
                items.add(item);
            }
        }
        body.add("crossPromotionItems", items);
        return body;
    }

    /** usage: SettingsServer [port [settings.json]] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = new File(args.length > 1 ? args[1] : DEFAULT_SETTINGS);
        System.out.println(start(port, file).getUrl());
    }
}
