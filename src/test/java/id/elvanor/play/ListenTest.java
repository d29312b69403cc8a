/*
 * Plays StubServer's episodes through PlayNative while signed in, checking controls, the sleep
 * timer, stored history and its removal on the device and the server, then queue edits around the
 * active item.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import server.StubServer;

public class ListenTest extends AppTest {

    /**
     * One item per StubServer episode, each using its episode id as its asset id.
     */
    private JSArray queue() throws Exception {
        JSArray items = new JSArray();
        for (String episode : StubServer.EPISODES) {
            items.put(new JSObject().put("id", episode).put("workId", StubServer.WORK).put("assetId", episode)
                .put("title", "Episode").put("creator", "Kreator").put("workTitle", "Kisah"));
        }
        return items;
    }

    private JSObject state() {
        return call("PlayNative", "state", new JSObject());
    }

    @Test
    public void playControlsTheQueueAndKeepsHistory() throws Exception {
        signIn();
        List<JSObject> playback = listen("PlayNative", "playback");
        call("PlayNative", "play", new JSObject().put("items", queue()).put("index", 0));
        // Playing is polled rather than assumed once play resolves.
        idleUntil(() -> state().getBool("playing"));
        assertEquals(StubServer.EPISODES[0], state().getString("episodeId"));
        // count is the queue length, holding both episodes.
        assertEquals(2, (int) state().getInteger("count"));
        assertFalse(playback.isEmpty());

        call("PlayNative", "control", new JSObject().put("command", "seek").put("seconds", 1));
        call("PlayNative", "control", new JSObject().put("command", "speed").put("speed", 1.5));
        // next moves to the second episode; seek and speed acted on the first.
        call("PlayNative", "control", new JSObject().put("command", "next"));
        idleUntil(() -> StubServer.EPISODES[1].equals(state().getString("episodeId")));
        call("PlayNative", "control", new JSObject().put("command", "sleep").put("minutes", 1));
        idleUntil(() -> state().getBool("playing"));
        // Moving the main looper 61 s passes the one-minute sleep timer, after which playback must
        // stop.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        idleUntil(() -> !state().getBool("playing"));

        // The stopped episode's position is now in history.
        JSObject history = call("PlayNative", "history", new JSObject());
        assertTrue(history.getJSONArray("items").toString(), history.getJSONArray("items").toString().contains(StubServer.EPISODES[1]));
        // The upload runs on a worker, so the server's progress keys are polled.
        idleUntil(() -> StubServer.progress.keySet().stream().anyMatch(key -> key.endsWith(StubServer.EPISODES[1])));

        // account true also removes the server copy, which is checked below along with the local
        // key.
        call("PlayNative", "removeHistory", new JSObject().put("episodeId", StubServer.EPISODES[1]).put("account", true));
        SharedPreferences listening = app.get().getSharedPreferences("listening", Context.MODE_PRIVATE);
        assertFalse(listening.contains(StubServer.EPISODES[1]));
        assertFalse(StubServer.progress.keySet().stream().anyMatch(key -> key.endsWith(StubServer.EPISODES[1])));
    }

    @Test
    public void queueChangesKeepTheActiveItem() throws Exception {
        JSArray items = queue();
        call("PlayNative", "play", new JSObject().put("items", new JSArray().put(items.get(0))).put("index", 0));
        idleUntil(() -> state().getBool("playing"));
        // Only the second item is new; the first is already queued, so added is 1.
        JSObject appended = call("PlayNative", "queueChange", new JSObject().put("action", "append").put("items", items));
        assertEquals(1, (int) appended.getInteger("added"));
        // A delta of -1 moves the second episode to the front.
        call("PlayNative", "queueChange", new JSObject().put("action", "move").put("workId", StubServer.WORK).put("episodeId", StubServer.EPISODES[1]).put("delta", -1));
        assertEquals(StubServer.EPISODES[1], call("PlayNative", "queue", new JSObject()).getJSONArray("items").getJSONObject(0).getString("episodeId"));
        // Removing the episode now playing is rejected.
        assertEquals("Episode yang dipilih tetap dipertahankan.", reject("PlayNative", "queueChange",
            new JSObject().put("action", "remove").put("workId", StubServer.WORK).put("episodeId", StubServer.EPISODES[0])));
        call("PlayNative", "queueChange", new JSObject().put("action", "repeat").put("mode", "all"));
        call("PlayNative", "queueChange", new JSObject().put("action", "shuffle").put("enabled", true));
        // clear keeps only the active item and leaves the repeat mode set above.
        JSObject cleared = call("PlayNative", "queueChange", new JSObject().put("action", "clear"));
        assertEquals(1, cleared.getJSONArray("items").length());
        assertEquals("all", cleared.getString("repeat"));
        // toggle pauses because playback was running.
        call("PlayNative", "control", new JSObject().put("command", "toggle"));
        assertFalse(state().getBool("playing"));
        // A speed of 3 is refused.
        assertEquals("Kecepatan tidak valid.", reject("PlayNative", "control", new JSObject().put("command", "speed").put("speed", 3)));
    }
}
