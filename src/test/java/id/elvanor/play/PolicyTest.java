/*
 * Plain unit tests of the rules in LinkPolicy, ResumePosition, QueuePolicy and VideoPolicy, each
 * run with sample inputs on both sides of the line.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PolicyTest {
    /**
     * Lowercase hex and hyphens, 36 characters, so it fits the id pattern.
     */
    private static final String ID = "0b6f3c2e-5d1a-4e8b-9c7f-1a2b3c4d5e6f";

    @Test
    public void linksGiveTheirAppPathOnlyForTheSite() {
        // The bare root is accepted because everything after the slash is optional.
        assertEquals("/", LinkPolicy.path("https://play.luma.example/"));
        assertEquals("/show/" + ID + "#episode-" + ID, LinkPolicy.path("https://play.luma.example/show/" + ID + "#episode-" + ID));
        // 86400 has five digits, the most t allows.
        assertEquals("/show/" + ID + "?episode=" + ID + "&t=86400", LinkPolicy.path("https://streaming.example/show/" + ID + "?episode=" + ID + "&t=86400"));
        assertEquals("/playlist/" + ID, LinkPolicy.path("https://listen.luma.example/playlist/" + ID));
        assertEquals("/wallet", LinkPolicy.path("https://listen.luma.example/wallet"));
        // Refused, in order, for the scheme, the host, a host that only starts with an allowed
        // one, user info, a port, the path, a six-digit t, a dot segment, an uppercase id, an
        // unknown query, and text that cannot be parsed.
        for (String refused : new String[] {
            "http://listen.luma.example/wallet", "https://evil.example/wallet", "https://listen.luma.example.evil.example/wallet",
            "https://user@listen.luma.example/wallet", "https://listen.luma.example:8443/wallet", "https://listen.luma.example/admin",
            "https://listen.luma.example/show/" + ID + "?episode=" + ID + "&t=123456", "https://listen.luma.example/show/../wallet",
            "https://listen.luma.example/show/" + ID.toUpperCase(), "https://listen.luma.example/wallet?next=https://evil.example", "not a link"
        }) assertEquals(refused, "", LinkPolicy.path(refused));
    }

    @Test
    public void resumeStartsOverNearTheEnd() {
        // A requested 42.5 s wins over the saved position and becomes 42500 ms.
        assertEquals(42500, ResumePosition.choose(90000, 120000, 42.5));
        assertEquals(90000, ResumePosition.choose(90000, 120000, null));
        // NaN is ignored, and with no known duration the saved 90000 ms is kept.
        assertEquals(90000, ResumePosition.choose(90000, 0, Double.NaN));
        // 118000 is at or past 120000 - 5000 = 115000, so playback starts at 0.
        assertEquals(0, ResumePosition.choose(118000, 120000, null));
        assertEquals(0, ResumePosition.choose(-5, 120000, null));
    }

    @Test
    public void queueAddsOnlyNewItemsOnce() {
        // w:a is already queued and index 2 repeats w:b, so only indexes 1 and 3 are new.
        assertEquals(Arrays.asList(1, 3), QueuePolicy.additions(Collections.singletonList("w:a"), Arrays.asList("w:a", "w:b", "w:b", "w:c")));
        // Same work and episode with different assets give different keys.
        assertFalse(QueuePolicy.key("w", "e", "a1").equals(QueuePolicy.key("w", "e", "a2")));
        assertEquals(Player.REPEAT_MODE_ONE, QueuePolicy.repeat("one"));
        assertEquals(Player.REPEAT_MODE_ALL, QueuePolicy.repeat("all"));
        assertThrows(IllegalArgumentException.class, () -> QueuePolicy.repeat("shuffle"));
    }

    @Test
    public void videoPageRules() {
        assertEquals("{\"t\":\"\\u003c/script\\u003e\\u0026\\u2028\"}", VideoPolicy.scriptJson("{\"t\":\"</script>&\u2028\"}"));
        assertTrue(VideoPolicy.trustedMessage("https://id.elvanor.play", "https://id.elvanor.play", true));
        assertFalse(VideoPolicy.trustedMessage("https://id.elvanor.play", "https://evil.example", true));
        // A message from a child frame is refused even from the matching origin.
        assertFalse(VideoPolicy.trustedMessage("https://id.elvanor.play", "https://id.elvanor.play", false));
        assertTrue(VideoPolicy.progress(0, 86400));
        assertFalse(VideoPolicy.progress(Double.POSITIVE_INFINITY, 10));
        assertFalse(VideoPolicy.progress(10, 86401));
        assertFalse(VideoPolicy.progress(-1, 10));
        assertTrue(VideoPolicy.external("https://www.youtube.com/watch?v=aqz-KE-bpKQ"));
        // Only https with a host passes, so intent and javascript links fail.
        assertFalse(VideoPolicy.external("intent://evil#Intent;end"));
        assertFalse(VideoPolicy.external("javascript:alert(1)"));
        assertTrue(VideoPolicy.youtube("aqz-KE-bpKQ"));
        assertFalse(VideoPolicy.youtube("aqz-KE-bpKQ\"><"));
        // 37 characters is one too many for an id.
        assertFalse(VideoPolicy.reference(ID + "0"));
        assertEquals(VideoPolicy.fingerprint("a"), VideoPolicy.fingerprint("a"));
        assertFalse(VideoPolicy.fingerprint("a").equals(VideoPolicy.fingerprint("b")));
    }
}
