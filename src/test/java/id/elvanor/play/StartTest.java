/*
 * Robolectric tests of start-up, sign-in state and the intro overlay, run on the activity and
 * Capacitor bridge that AppTest provides. The intro test builds extra MainActivity instances to
 * see the overlay on each fresh start.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startRegistersPluginsAndLoadsTheWebLayer() {
        // Both plugins are registered on the bridge by the time start-up ends.
        assertNotNull(bridge.getPlugin("PlayNative"));
        assertNotNull(bridge.getPlugin("PlayPush"));
        // The WebView's last loaded URL must be the bridge's app URL.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("MainActivity started; plugins registered: PlayNative, PlayPush; web layer loaded: " + bridge.getAppUrl());
    }

    @Test
    public void signInKeepsTheTokenAndSignOutForgetsIt() throws Exception {
        signIn();
        assertTrue(call("PlayNative", "state", new JSObject()).getBool("loggedIn"));
        call("PlayNative", "logout", new JSObject());
        // Compared with Boolean.FALSE, so a missing loggedIn value (null) fails instead of
        // passing.
        assertEquals(Boolean.FALSE, call("PlayNative", "state", new JSObject()).getBool("loggedIn"));
    }

    @Test
    public void theIntroClosesOnSkipOrAfterSevenSeconds() {
        app.newIntent(new android.content.Intent());
        // A fresh MainActivity is built for each case so the intro is shown anew.
        org.robolectric.android.controller.ActivityController<MainActivity> second = org.robolectric.Robolectric.buildActivity(MainActivity.class).create();
        View overlay = second.get().getWindow().getDecorView().findViewWithTag("elvanor.play.launcher.intro.v063");
        assertNotNull(overlay);
        // The skip button is found by its text inside the overlay.
        find(overlay, "Lewati").performClick();
        assertNull(second.get().getWindow().getDecorView().findViewWithTag("elvanor.play.launcher.intro.v063"));
        second.destroy();

        // A later start shows the intro again, so skipping does not carry over to the next
        // activity.
        org.robolectric.android.controller.ActivityController<MainActivity> third = org.robolectric.Robolectric.buildActivity(MainActivity.class).create();
        assertNotNull(third.get().getWindow().getDecorView().findViewWithTag("elvanor.play.launcher.intro.v063"));
        // Advancing the main looper by seven seconds runs the timer that removes the overlay.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(third.get().getWindow().getDecorView().findViewWithTag("elvanor.play.launcher.intro.v063"));
        third.destroy();
    }
}
