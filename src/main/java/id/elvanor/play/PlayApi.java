/*
 * Sends JSON requests to one fixed origin after checking the path against an allow-list, adding
 * the stored session token as a bearer header. request() uses POST when a body is given and GET
 * otherwise, reads at most 2 MiB of response, and turns any non-2xx status into an ApiException.
 * The exception prefers the error and code fields of a JSON error body. When a fingerprint is
 * passed and the current token's fingerprint differs, the call fails with SESSION_CHANGED before
 * anything is sent. A 401 SESSION_EXPIRED from the account endpoint removes the stored token.
 */
package id.elvanor.play;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PlayApi {
    static final String ORIGIN = "https://streaming.example";

    static JSONObject request(Context context, String path, JSONObject body) throws Exception {
        return request(context, path, body, null);
    }

    static JSONObject request(Context context, String path, JSONObject body, String ownerFingerprint) throws Exception {
        // The path is checked before any connection is opened; a null path or one not on the list
        // fails here.
        if (!allowed(path, body != null)) throw new Exception("Permintaan tidak diizinkan.");
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        // Redirects are not followed, so a 3xx response fails the 2xx check below and becomes an
        // ApiException.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        String token = new SecureSession(context).get("token");
        if (ownerFingerprint != null &&
            !VideoPolicy.fingerprint(token).equals(ownerFingerprint)) {
            throw new ApiException(
                "Akun berubah; progres video tetap tersimpan di perangkat.",
                "SESSION_CHANGED"
            );
        }
        // With an empty token, no Authorization header is sent.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above the error stream is read; it can be null, hence the null
            // check below.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input != null) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        // The limit is 2 MiB. It is checked before each write, so at 2,090,000
                        // bytes a further full 8192-byte read throws.
                        if (output.size() + count > 2_097_152) throw new Exception("Respons terlalu besar.");
                        output.write(buffer, 0, count);
                    }
                }
                if (status < 200 || status >= 300) {
                    // These defaults give a 404 under /api/mobile/ its own message; all other
                    // failures include the status code.
                    String message = status == 404 && path.startsWith("/api/mobile/")
                        ? "Penghubung Android belum dipasang di server."
                        : "Layanan belum tersedia (" + status + ").";
                    String code = "HTTP_" + status;
                    // A body that is not JSON keeps the default message and an HTTP_<status> code.
                    try {
                        JSONObject error = new JSONObject(output.toString("UTF-8"));
                        message = error.optString("error", message);
                        code = error.optString("code", code);
                    } catch (Exception ignored) {}
                    if (status == 401 && path.equals("/api/mobile/account") &&
                        code.equals("SESSION_EXPIRED")) {
                        // Passes the token this request sent, so the removal is tied to that
                        // value.
                        new SecureSession(context).removeIfMatches("token", token);
                    }
                    throw new ApiException(message, code);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * matches() must cover the whole string, so "/api/news" is allowed for reads but
     * "/api/news?x=1" or "/api/news/" is not. Each [a-f0-9-]{36} segment takes exactly 36
     * lowercase hex digits or dashes.
     */
    static boolean allowed(String path, boolean write) {
        if (path == null) return false;
        String pattern = write
            ? "/api/(studio/save|studio/submit|news/read|progress|progress/remove|favorite|follow|playlists|mobile/token|mobile/logout)"
            : "/api/(studio|studio/insights|mobile/video/[a-f0-9-]{36}/[a-f0-9-]{36}|news|catalog|me|library|playlists|mobile/community|mobile/account|creators/[a-f0-9-]{36}|playlists/[a-f0-9-]{36})";
        return path.matches(pattern);
    }

    /**
     * Carries a short error code next to the message, so callers can branch on SESSION_CHANGED,
     * SESSION_EXPIRED or HTTP_<status>.
     */
    static final class ApiException extends Exception {
        final String code;
        ApiException(String message, String code) {
            super(message);
            this.code = code;
        }
    }
}
