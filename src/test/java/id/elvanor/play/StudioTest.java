/*
 * Robolectric tests of the PlayNative request and upload calls against StubServer. They cover
 * drafts saved and submitted through request, a session the server no longer knows, and uploads
 * that go through the system document picker. An upload call is started without waiting, the
 * picker's result is fed in through the shadow activity, and only then is the outcome awaited.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import server.StubServer;

public class StudioTest extends AppTest {

    // The file picker that upload opens; the sign-in's browser was started before it.
    private ShadowActivity.IntentForResult picker() {

        ShadowActivity.IntentForResult next;
        // Each call consumes one recorded start, so starts before the picker are passed over, and
        // the picker must already have been started.
        do next = shadowOf(app.get()).getNextStartedActivityForResult();
        while (!Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction()));
        return next;
    }

    @Test
    public void requestSavesAndReadsTheAccountsDrafts() throws Exception {
        signIn();
        // No id is sent, so StubServer creates a new draft and returns its generated id.
        JSObject saved = call("PlayNative", "request", new JSObject().put("path", "/api/studio/save").put("data", new JSObject().put("title", "Draf Uji")));
        String id = saved.getJSONObject("draft").getString("id");
        // Submitting by that id sets the stored draft's status to submitted.
        call("PlayNative", "request", new JSObject().put("path", "/api/studio/submit").put("data", new JSObject().put("id", id)));
        JSObject studio = call("PlayNative", "request", new JSObject().put("path", "/api/studio"));
        // Index 0 is this draft, since StubServer lists only the signed-in user's drafts.
        assertEquals("submitted", studio.getJSONArray("drafts").getJSONObject(0).getString("status"));
        // StubServer answers this path with a different message, so the expected text shows that
        // the refusal happens in the app.
        assertEquals("Permintaan tidak diizinkan.", reject("PlayNative", "request", new JSObject().put("path", "/api/admin")));
    }

    @Test
    public void anExpiredSessionIsForgotten() throws Exception {
        signIn();
        // Clearing the server's token table makes the stored token unknown, so the next authorised
        // request gets a 401 with SESSION_EXPIRED.
        StubServer.users.clear();
        JSObject[] result = invoke("PlayNative", "request", new JSObject().put("path", "/api/mobile/account"));
        assertEquals("SESSION_EXPIRED", result[1].getString("code"));
        // After that rejection, the token kept in SecureSession is empty.
        assertEquals("", new SecureSession(app.get()).get("token"));
    }

    @Test
    public void uploadSendsThePickedFile() throws Exception {
        signIn();
        // start returns before the call settles, so the picker can be answered first.
        JSObject[] upload = start("PlayNative", "upload", new JSObject().put("kind", "audio"));
        ShadowActivity.IntentForResult picker = picker();
        Uri file = Uri.parse("content://id.elvanor.play.test/voice.wav");
        // The picked URI yields 70000 zero bytes when the app opens it.
        shadowOf(app.get().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(new byte[70000]));
        // Returns that URI as the picker's result.
        shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        JSObject reply = await(upload)[0];
        assertEquals("ready", reply.getString("status"));
        // The server stored exactly the 70000 bytes, under the id sent back.
        assertEquals(70000, StubServer.uploads.get(reply.getString("id")).length);
    }

    @Test
    public void aCancelledPickUploadsNothing() throws Exception {
        signIn();
        JSObject[] upload = start("PlayNative", "upload", new JSObject().put("kind", "image"));
        // Cancelling the picker ends the call with UPLOAD_CANCELLED and leaves the resolve slot
        // null.
        shadowOf(app.get()).receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
        assertEquals("UPLOAD_CANCELLED", await(upload)[1].getString("code"));
        assertNull(upload[0]);
        // A kind other than image or audio is refused; the test checks only that the message is
        // non-empty.
        assertTrue(reject("PlayNative", "upload", new JSObject().put("kind", "video")).length() > 0);
    }
}
