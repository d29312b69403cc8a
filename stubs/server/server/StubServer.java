// Stand-in for the app's servers (https://streaming.example, https://play.media.example and
// https://listen.luma.example), which can't be had here. One HTTPS server on port 443 serves all
// three with its data in memory; the JVM settings of the build (jdk.net.hosts.file=stubs/server/hosts,
// javax.net.ssl.trustStore=target/stub.p12) point the app's fixed origins at it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    public static final String WORK = "0b6f3c2e-5d1a-4e8b-9c7f-1a2b3c4d5e6f";
    public static final String[] EPISODES = {"7c1d2e3f-4a5b-4c6d-8e9f-0a1b2c3d4e5f", "9e8d7c6b-5a49-4382-9170-6f5e4d3c2b1a"};

    public static final Map<String, String> challenges = new ConcurrentHashMap<>();
    public static final Map<String, String> users = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> progress = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> drafts = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> videos = new HashMap<>();
    public static final Map<String, Integer> tests = new ConcurrentHashMap<>();
    static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "target/stub.p12");
        System.out.println("Stub server on https://127.0.0.1:443 for streaming.example, play.media.example, listen.luma.example");
    }

    public static synchronized void start(String keyStore) throws Exception {
        if (server != null) return;
        for (int index = 0; index < EPISODES.length; index++) {
            videos.put(WORK + "/" + EPISODES[index], new JSONObject().put("workId", WORK).put("episodeId", EPISODES[index])
                .put("workTitle", "Kisah Uji").put("episodeTitle", "Episode " + (index + 1)).put("creator", "Kreator Uji")
                .put("youtubeId", "aqz-KE-bpK" + index));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream input = new FileInputStream(keyStore)) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/assets/")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                send(exchange, 200, wav());
                return;
            }
            if (path.equals("/api/mobile/authorize")) {
                String code = hex(32);
                challenges.put(code, query.getOrDefault("challenge", ""));
                exchange.getResponseHeaders().set("Location", "ciplyplay://auth?code=" + code + "&state=" + query.getOrDefault("state", ""));
                send(exchange, 302, new byte[0]);
                return;
            }
            JSONObject input = body.length == 0 || path.equals("/api/upload") ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (path.equals("/api/mobile/token")) {
                String challenge = challenges.remove(input.optString("code"));
                String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(input.optString("verifier").getBytes(StandardCharsets.US_ASCII)));
                if (challenge == null || !challenge.equals(expected)) { json(exchange, 400, error("Kode masuk tidak valid.", "INVALID_GRANT")); return; }
                String token = hex(32), user = "user-" + hex(4);
                users.put(token, user);
                json(exchange, 200, new JSONObject().put("accessToken", token).put("user", user(user)));
                return;
            }
            if (path.startsWith("/api/mobile/video/")) {
                JSONObject video = videos.get(path.substring("/api/mobile/video/".length()));
                if (video == null) json(exchange, 404, error("Video tidak ditemukan.", "NOT_FOUND"));
                else json(exchange, 200, new JSONObject().put("video", video));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            String user = users.get(token);
            if (user == null) { json(exchange, 401, error("Sesi berakhir.", "SESSION_EXPIRED")); return; }
            if (path.equals("/api/mobile/account")) { json(exchange, 200, new JSONObject().put("user", user(user))); return; }
            if (path.equals("/api/mobile/logout")) { users.remove(token); json(exchange, 200, new JSONObject().put("ok", true)); return; }
            if (path.equals("/api/progress")) {
                progress.put(user + "/" + input.getString("episodeId"), input);
                json(exchange, 200, new JSONObject().put("ok", true));
                return;
            }
            if (path.equals("/api/progress/remove")) {
                progress.remove(user + "/" + input.getString("episodeId"));
                json(exchange, 200, new JSONObject().put("ok", true));
                return;
            }
            if (path.equals("/api/studio")) {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONObject> entry : drafts.entrySet()) if (entry.getKey().startsWith(user + "/")) list.put(entry.getValue());
                json(exchange, 200, new JSONObject().put("drafts", list));
                return;
            }
            if (path.equals("/api/studio/save") || path.equals("/api/studio/submit")) {
                String id = input.optString("id", "");
                JSONObject draft = id.isEmpty() ? new JSONObject().put("id", id = UUID.randomUUID().toString()) : drafts.get(user + "/" + id);
                if (draft == null) { json(exchange, 404, error("Draft tidak ditemukan.", "NOT_FOUND")); return; }
                for (String key : input.keySet()) draft.put(key, input.get(key));
                draft.put("status", path.endsWith("submit") ? "submitted" : "draft");
                drafts.put(user + "/" + id, draft);
                json(exchange, 200, new JSONObject().put("draft", draft));
                return;
            }
            if (path.equals("/api/upload")) {
                String kind = query.getOrDefault("kind", "");
                if (!kind.equals("image") && !kind.equals("audio") || body.length == 0) { json(exchange, 400, error("Upload tidak valid.", "INVALID")); return; }
                String id = UUID.randomUUID().toString();
                uploads.put(id, body);
                json(exchange, 200, new JSONObject().put("id", id).put("kind", kind).put("status", "ready").put("size", body.length));
                return;
            }
            if (!settings.containsKey(user)) settings.put(user, new JSONObject().put("enabled", true).put("releases", true).put("reviews", true));
            JSONObject choices = settings.get(user);
            long bound = devices.values().stream().filter(device -> device.optString("user").equals(user)).count();
            switch (path) {
                case "/api/mobile/push-status":
                    json(exchange, 200, new JSONObject().put("configured", true).put("devices", bound).put("preferences", choices));
                    return;
                case "/api/mobile/push-device":
                    if (input.optString("installation").isEmpty() || input.optString("token").isEmpty()) { json(exchange, 400, error("Perangkat tidak valid.", "INVALID")); return; }
                    devices.put(input.getString("installation"), input.put("user", user));
                    json(exchange, 200, new JSONObject().put("ok", true));
                    return;
                case "/api/mobile/push-settings":
                    for (String key : new String[] {"enabled", "releases", "reviews"}) choices.put(key, input.optBoolean(key, choices.getBoolean(key)));
                    json(exchange, 200, new JSONObject().put("ok", true).put("preferences", choices));
                    return;
                case "/api/mobile/push-test":
                    if (bound == 0) { json(exchange, 409, error("Belum ada perangkat terhubung.", "NO_DEVICE")); return; }
                    tests.merge(user, 1, Integer::sum);
                    json(exchange, 200, new JSONObject().put("ok", true).put("devices", bound));
                    return;
                case "/api/mobile/push-disable":
                    devices.values().removeIf(device -> device.optString("user").equals(user));
                    json(exchange, 200, new JSONObject().put("ok", true));
                    return;
                default:
                    json(exchange, 404, error("Tidak ditemukan.", "NOT_FOUND"));
            }
        } catch (Exception exception) {
            try { json(exchange, 400, error(String.valueOf(exception.getMessage()), "BAD_REQUEST")); } catch (Exception ignored) {}
        }
    }

    static JSONObject user(String id) throws Exception {
        return new JSONObject().put("id", id).put("name", "Pendengar " + id.substring(5));
    }

    static JSONObject error(String message, String code) throws Exception {
        return new JSONObject().put("error", message).put("code", code);
    }

    static void json(HttpExchange exchange, int status, JSONObject value) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] data) throws Exception {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) exchange.getResponseBody().write(data);
        exchange.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) values.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        StringBuilder output = new StringBuilder();
        for (byte part : value) output.append(String.format("%02x", part & 255));
        return output.toString();
    }

    // 150 seconds of a 440 Hz tone as 16-bit mono PCM WAV at 8 kHz.
    static byte[] wav() {
        int rate = 8000, samples = rate * 150;
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int index = 0; index < samples; index++) data.putShort((short) (Math.sin(2 * Math.PI * 440 * index / rate) * 8000));
        return data.array();
    }
}
