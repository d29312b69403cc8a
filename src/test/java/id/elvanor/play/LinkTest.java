/*
 * Checks that PlayNative opens and shares site links only for allowed paths, and that an incoming
 * link is handed to the page once.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import server.StubServer;

public class LinkTest extends AppTest {
    /**
     * A show path with episode and t, which LinkPolicy's pattern accepts.
     */
    private static final String SHOW = "/show/" + StubServer.WORK + "?episode=" + StubServer.EPISODES[0] + "&t=42";

    @Test
    public void openWebAndShareUseSitePaths() throws Exception {
        call("PlayNative", "openWeb", new JSObject().put("path", "/koleksi"));
        assertEquals("https://listen.luma.example/koleksi", shadowOf(app.get()).getNextStartedActivity().getDataString());
        call("PlayNative", "share", new JSObject().put("path", SHOW));
        // share starts a chooser, so the intent that is sent sits in its EXTRA_INTENT.
        Intent shared = shadowOf(app.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://listen.luma.example" + SHOW, shared.getStringExtra(Intent.EXTRA_TEXT));
        // ".." is not an id, so the path fails the pattern and share rejects it.
        assertEquals("Tautan tidak valid.", reject("PlayNative", "share", new JSObject().put("path", "/show/../admin")));
        call("PlayNative", "openLinkSettings", new JSObject());
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, shadowOf(app.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeepLinkWaitsUntilConsumedOnce() throws Exception {
        List<JSObject> links = listen("PlayNative", "deepLink");
        // A link to another allowed host still yields the same path.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming.example" + SHOW)));
        idleUntil(() -> !links.isEmpty());
        assertEquals(SHOW, call("PlayNative", "consumeLink", new JSObject()).getString("path"));
        // The link is cleared once consumed, so a second read gives an empty path.
        assertEquals("", call("PlayNative", "consumeLink", new JSObject()).getString("path"));
    }
}
