/*
 * Accepts only https links to one of three exact hosts, with no user info and no explicit port,
 * and returns the raw path, query and fragment when together they match one whole-string pattern;
 * any other input, including text that cannot be parsed, gives "".
 */
package id.elvanor.play;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a link to the site into the app path it opens, or "" for anything else.
 */
final class LinkPolicy {
    private static final List<String> HOSTS = Arrays.asList("listen.luma.example", "streaming.example", "play.luma.example");
    private static final String ID = "[a-f0-9-]{36}";
    /**
     * The leading slash is required and everything after it is optional, so "/" alone matches; t
     * allows one to five digits.
     */
    private static final String PATH = "/(?:show/" + ID + "(?:\\?episode=" + ID + "(?:&t=[0-9]{1,5})?|#episode-" + ID + ")?"
        + "|playlist/" + ID + "|koleksi|studio|wallet|privacy|terms)?";

    private LinkPolicy() {}

    static String path(String url) {
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getPort() != -1 || !HOSTS.contains(uri.getHost())) return "";
            String path = uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
            return path.matches(PATH) ? path : "";
        } catch (Exception exception) {
            return "";
        }
    }
}
