package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startRegistersPluginsAndLoadsTheWebLayer() {
        assertNotNull(bridge.getPlugin("PlayNative"));
        assertNotNull(bridge.getPlugin("PlayPush"));
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void signInKeepsTheTokenAndSignOutForgetsIt() throws Exception {
        signIn();
        assertTrue(call("PlayNative", "state", new JSObject()).getBool("loggedIn"));
        call("PlayNative", "logout", new JSObject());
        assertEquals(Boolean.FALSE, call("PlayNative", "state", new JSObject()).getBool("loggedIn"));
    }
}
