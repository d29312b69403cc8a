package id.elvanor.play;

import java.net.URI;

/**
 * Rules for ids, the video page's origin and messages, and what the page may store or open.
 */
final class VideoPolicy {
    private VideoPolicy() {}

    // A one-way digest of the token that ties requests, uploads and progress to their account.
    static String fingerprint(String token) {
        return PushNetwork.digest(token);
    }

    static boolean reference(String id) {
        return id != null && id.matches("[a-f0-9-]{36}");
    }

    static boolean youtube(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{11}");
    }

    // The page is loaded under this origin, and the message listener accepts only it.
    static String origin(String packageName) {
        return "https://" + packageName;
    }

    static boolean trustedMessage(String origin, String sourceOrigin, boolean isMainFrame) {
        return isMainFrame && origin.equals(sourceOrigin);
    }

    static boolean progress(double seconds, double duration) {
        return inDay(seconds) && inDay(duration);
    }

    private static boolean inDay(double value) {
        return Double.isFinite(value) && value >= 0 && value <= 86400;
    }

    // The JSON goes inside the page's script element: characters that could end the element or
    // the script line are written as escapes, which JSON reads back as the same text.
    static String scriptJson(String json) {
        StringBuilder output = new StringBuilder(json.length());
        for (char value : json.toCharArray()) {
            if (value == '<' || value == '>' || value == '&' || value == '\u2028' || value == '\u2029') {
                output.append(String.format("\\u%04x", (int) value));
            } else {
                output.append(value);
            }
        }
        return output.toString();
    }

    // Only https links with a host leave the player page.
    static boolean external(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && uri.getHost() != null;
        } catch (Exception exception) {
            return false;
        }
    }
}
