// Stand-in for the app's server (https://audio.cdn.example), which can't be had here: a small HTTP
// server on 127.0.0.1 that signs devices in and serves the playlist of cdn-data.json to the tokens
// that it issued. Started by the launcher and the tests; the app reaches it through the system
// property "server.url".
package example.cdn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AudioServer {
    private final HttpServer server;
    private final int minVersion;
    private final boolean showAd;
    private final JsonObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> instances = ConcurrentHashMap.newKeySet();

    /** Starts on an ephemeral port; versions below minVersion are asked to update. */
    public AudioServer(int minVersion, boolean showAd) throws IOException {
        this.minVersion = minVersion;
        this.showAd = showAd;
        data = JsonParser.parseReader(new InputStreamReader(AudioServer.class.getResourceAsStream("/cdn-data.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/sign", this::sign);
        server.createContext("/api/playlist", this::playlist);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void sign(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "{}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonElement project = data.getAsJsonObject("projects").get(String.valueOf(form.get("projectId")));
        int version;
        try {
            version = Integer.parseInt(form.get("version"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "{}");
            return;
        }
        if (project == null) {
            send(exchange, 404, "{}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        boolean firstLaunch = instances.add(String.valueOf(form.get("instance")));
        boolean versionOk = version >= minVersion;

        JsonObject auth = new JsonObject();
        auth.addProperty("token", token);
        auth.addProperty("isFirstLaunch", firstLaunch);
        auth.addProperty("isVersionOk", versionOk);
        auth.addProperty("showAd", showAd);
        auth.add("showDonationButton", data.get("showDonationButton"));
        auth.addProperty("language", form.get("language"));
        auth.add("project", project);
        if (firstLaunch) {
            auth.addProperty("toast", "Welcome!");
        }
        if (!versionOk) {
            JsonObject dialog = new JsonObject();
            dialog.addProperty("title", "Update available");
            dialog.addProperty("message", "Version " + version + " is no longer supported. Please update to version " + minVersion + " or later.");
            dialog.addProperty("positiveBtn", "Update");
            dialog.addProperty("positiveBtnType", 1);
            dialog.addProperty("negativeBtn", "Later");
            auth.add("dialog", dialog);
        }
        send(exchange, 200, auth.toString());
    }

    private void playlist(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        if (token == null || !tokens.contains(token)) {
            send(exchange, 401, "{}");
        } else {
            send(exchange, 200, data.get("playlist").toString());
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
