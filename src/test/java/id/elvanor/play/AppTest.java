/*
 * Base class for Robolectric tests that build PlaybackService, bind it to the app, launch
 * MainActivity and call plugin methods through the Bridge with a custom MessageHandler. start
 * posts a call and pumps the main looper while the plugin thread works; await, call and reject
 * wait for its result, and listen collects events from calls kept alive. A fresh service and
 * activity are built before each test and torn down after it, while StubServer starts once per
 * class. Waiting is done by advancing the main looper in small steps against a wall-clock
 * deadline.
 */
package id.elvanor.play;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.session.MediaSessionService;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import server.StubServer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts MainActivity as the app starts, with PlaybackService bound and the stand-in server of
 * stubs/server running, and calls plugin methods through the Bridge as the page's JavaScript does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebShadows.ServiceWorkers.class, WebShadows.Features.class, WebShadows.Messages.class}, instrumentedPackages = "androidx.webkit")
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public abstract class AppTest {
    protected ActivityController<MainActivity> app;
    protected ServiceController<PlaybackService> service;
    protected Bridge bridge;
    // Keyed by plugin and event name; written from the Bridge's thread and read by tests, hence
    // concurrent.
    private final Map<String, List<JSObject>> events = new ConcurrentHashMap<>();

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for all tests in a subclass, before any activity exists.
        StubServer.start("target/stub.p12");
    }

    @Before
    public void launch() {
        // Sets the current WebView package before the activity builds its WebView.
        android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
        service = Robolectric.buildService(PlaybackService.class).create();
        // The service exists first, so binding to PlaybackService returns this instance's session
        // binder instead of creating another service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class),
            service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
        // setup runs create, start and resume; the test begins only after state reports ready.
        idleUntil(() -> Boolean.TRUE.equals(call("PlayNative", "state", new JSObject()).getBool("ready")));
    }

    @After
    public void close() {
        try {
            if (app != null) {
                // A test may already have paused or stopped the activity, so each step runs only
                // from a state that allows it.
                if (app.get().getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) app.pause();
                if (app.get().getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) app.stop();
                app.destroy();
            }
        } finally {
            // In finally, so the service is destroyed even when activity teardown throws.
            service.destroy();
        }
    }

    /** Runs the main looper until the condition holds, as the app's own threads work. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Each pass moves the main looper's clock 50 ms and sleeps 5 ms of real time so other
        // threads progress; after 20 s of real time the wait fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException ignored) {}
        }
    }

    /** Result of a plugin method: [data] on success, [null, error] on rejection, once [2] is set. */
    protected JSObject[] start(String plugin, String method, JSObject data) {
        // Index 0 holds success, 1 holds the error, and 2 holds whichever arrived, which is the
        // flag await polls.
        JSObject[] result = new JSObject[3];
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                try {
                    // With neither result present, an empty PluginResult is stored, so result[2]
                    // is still set.
                    JSObject value = new JSObject((error != null ? error : success == null ? new PluginResult() : success).toString());
                    // Calls kept alive, such as addListener, send every notification here; these
                    // go to events and never fill result.
                    if (call.isKeptAlive()) { events.computeIfAbsent(plugin + ":" + data.getString("eventName"), key -> new CopyOnWriteArrayList<>()).add(value); return; }
                    // Locked because this runs on the plugin thread while await reads on the test
                    // thread.
                    synchronized (result) { result[error != null ? 1 : 0] = value; result[2] = value; }
                } catch (Exception exception) { throw new RuntimeException(exception); }
            }
        };
        // nanoTime gives each call its own callback id.
        bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, "test-" + System.nanoTime(), method, data));
        // The Bridge runs the method on its own plugin thread, which may post to the main thread.
        for (int step = 0; step < 10; step++) {
            // start returns after these ten passes whether or not a result has arrived; await
            // waits for it.
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    protected static JSObject[] await(JSObject[] result) {
        idleUntil(() -> { synchronized (result) { return result[2] != null; } });
        return result;
    }

    protected JSObject[] invoke(String plugin, String method, JSObject data) {
        return await(start(plugin, method, data));
    }

    protected JSObject call(String plugin, String method, JSObject data) {
        JSObject[] result = invoke(plugin, method, data);
        // The failure message is the rejection's text.
        assertNull(result[1] == null ? null : result[1].toString(), result[1]);
        return result[0];
    }

    protected String reject(String plugin, String method, JSObject data) {
        JSObject[] result = invoke(plugin, method, data);
        assertNotNull("resolved: " + result[0], result[1]);
        return result[1].getString("message");
    }

    /** Events that the plugin notified, from the moment of listen(). */
    protected List<JSObject> listen(String plugin, String event) {
        // The addListener call stays alive, so its responses land in the same list returned below.
        start(plugin, "addListener", new JSObject().put("eventName", event));
        return events.computeIfAbsent(plugin + ":" + event, key -> new CopyOnWriteArrayList<>());
    }

    /** Signs in through PlayNative.login and the authorize page of the stand-in server. */
    protected void signIn() throws Exception {
        call("PlayNative", "login", new JSObject());
        // login opens the authorize page as an activity; its URL is then fetched directly.
        Intent browser = shadowOf(app.get()).getNextStartedActivity();
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the Location header holding the app's return link can be
        // read.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        // Listened to before the redirect is delivered, so the account event cannot be missed.
        List<JSObject> account = listen("PlayNative", "account");
        int before = account.size();
        app.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(redirect)));
        idleUntil(() -> account.size() > before);
    }

    /** The view in the tree that shows this text. */
    protected static android.view.View find(android.view.View view, String text) {
        // Depth-first: the first TextView with exactly this text wins, otherwise null.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) for (int index = 0; index < ((android.view.ViewGroup) view).getChildCount(); index++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }
}
