/*
 * Robolectric tests of the video player page that openVideo shows. Messages from the page are fed
 * straight into the web message listener that WebShadows captured under its name. Each step posts
 * a JSON message and then checks one result: the stored progress, the share intent, the close
 * event, or that a message from a foreign origin changed nothing.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import server.StubServer;

public class WatchTest extends AppTest {

    /**
     * Posts as the page would, from the app's own origin in the main frame, then idles the main
     * looper so work the listener posted has run before the next assertion.
     */
    private void post(String message) {
        WebShadows.listeners.get("ElvanorVideo").onPostMessage(WebShadows.views.get("ElvanorVideo"),
            new WebMessageCompat(message), Uri.parse("https://id.elvanor.play"), true, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void openVideoShowsThePlayerPageThatReportsSharesAndCloses() throws Exception {
        signIn();
        String episode = StubServer.EPISODES[0];
        // Signed in so the progress can also reach the server.
        call("PlayNative", "openVideo", new JSObject().put("workId", StubServer.WORK).put("episodeId", episode));
        WebView page = WebShadows.views.get("ElvanorVideo");
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // The page is loaded as data with the app's origin as base URL, the same origin post()
        // sends from.
        assertEquals("https://id.elvanor.play/", loaded.baseUrl);
        // StubServer builds youtubeId from the episode index, so index 0 gives this value,
        // embedded as JSON in the page.
        assertTrue(loaded.data.contains("\"youtubeId\":\"aqz-KE-bpK0\""));
        // No text with this marker prefix may be left in the loaded page.
        assertFalse(loaded.data.contains("__ELVANOR_"));

        post("{\"type\":\"progress\",\"seconds\":30.5,\"duration\":120,\"playing\":true,\"force\":true}");
        // Stored under the episode id in milliseconds: 30.5 seconds becomes 30500.
        assertEquals(30500, app.get().getSharedPreferences("listening", Context.MODE_PRIVATE).getLong(episode, 0));
        // StubServer keys progress as user id, slash, episode id, hence the suffix match.
        idleUntil(() -> StubServer.progress.keySet().stream().anyMatch(key -> key.endsWith(episode)));

        post("{\"type\":\"share\",\"seconds\":30.5}");
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link carries whole seconds: 30.5 becomes t=30, cut rather than rounded up.
        assertEquals("https://streaming.example/show/" + StubServer.WORK + "?episode=" + episode + "&t=30", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Listening starts before the close message so the event is not missed.
        List<JSObject> closed = listen("PlayNative", "videoClosed");
        post("{\"type\":\"close\"}");
        idleUntil(() -> !closed.isEmpty());
    }

    @Test
    public void messagesFromAnotherOriginAreIgnored() throws Exception {
        // No sign-in is needed, because StubServer serves video details without a token.
        call("PlayNative", "openVideo", new JSObject().put("workId", StubServer.WORK).put("episodeId", StubServer.EPISODES[1]));
        // Same shape as a real progress post, but the source origin is not the app's.
        WebShadows.listeners.get("ElvanorVideo").onPostMessage(WebShadows.views.get("ElvanorVideo"),
            new WebMessageCompat("{\"type\":\"progress\",\"seconds\":30,\"duration\":120}"), Uri.parse("https://evil.example"), true, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Nothing was stored for the second episode, a key the other test never writes.
        assertFalse(app.get().getSharedPreferences("listening", Context.MODE_PRIVATE).contains(StubServer.EPISODES[1]));
    }
}
