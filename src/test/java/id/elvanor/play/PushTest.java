/*
 * Robolectric tests of push notifications. Each test first binds the device through the PlayPush
 * sync call. It then either hands messages to PlayMessagingService and checks what
 * NotificationManager shows, or drives the settings dialog and checks the records StubServer
 * keeps. The helper bind returns the user id that the tests use as the recipient. The helper
 * receive is meaningful only after bind, because a message is matched against that id.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import server.StubServer;

public class PushTest extends AppTest {

    /**
     * Signs in, runs sync and accepts the dialog it shows, then returns the user id the plugin
     * stored once binding finished.
     */
    private String bind() throws Exception {
        // Granted before sync, so the plugin already holds notification permission when it runs.
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn();
        call("PlayPush", "sync", new JSObject());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Binding finishes off the test thread, so the loop idles until the plugin's preferences
        // hold a non-empty user id; reading it right after the click could give the empty default.
        idleUntil(() -> !PlayPushPlugin.prefs(app.get()).getString("user", "").isEmpty());
        return PlayPushPlugin.prefs(app.get()).getString("user", "");
    }

    private void receive(String user, String channel, String eventId) {
        // Nothing delivers pushes under test, so the service is built through Robolectric and
        // handed the message directly.
        PlayMessagingService service = Robolectric.buildService(PlayMessagingService.class).create().get();
        // The duplicate test repeats event_id, recipient_id is compared with the bound user, and
        // the url points at the first episode of StubServer's work.
        service.onMessageReceived(new RemoteMessage(Map.of("event_id", eventId, "recipient_id", user, "channel", channel,
            "url", "https://play.luma.example/show/" + StubServer.WORK + "#episode-" + StubServer.EPISODES[0])));
    }

    @Test
    public void syncBindsTheDeviceAndAReviewPushOpensTheStudio() throws Exception {
        String user = bind();
        // The server has a device record for this user with a non-empty token, which shows that
        // sync registered the device.
        assertTrue(StubServer.devices.values().stream().anyMatch(device -> device.optString("user").equals(user) && !device.optString("token").isEmpty()));

        // Pausing puts the app in the background before the push arrives, the state in which a
        // notification is expected.
        app.pause();
        receive(user, "reviews", "41");
        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification must use the app's push icon resource.
        assertEquals(R.drawable.ic_play_push, shown.get(0).getSmallIcon().getResId());

        // Listening starts before the tap so the navigate event is captured.
        List<JSObject> navigate = listen("PlayPush", "navigate");
        // The intent saved in the notification's PendingIntent is what a tap would launch.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // Resuming and delivering that intent plays the part of the user tapping the notification.
        app.resume().newIntent(open);
        idleUntil(() -> !navigate.isEmpty());
        // A push on the reviews channel opens the studio page, even though its url points at a
        // show.
        assertEquals("studio", navigate.get(0).getString("page"));
    }

    @Test
    public void aPushForAnotherAccountOrADuplicateShowsNothing() throws Exception {
        String user = bind();
        app.pause();
        // Trace: event 7 is for another account and is dropped, the first event 8 is shown, and
        // the repeated event 8 is dropped, leaving one notification.
        receive("someone-else", "releases", "7");
        receive(user, "releases", "8");
        receive(user, "releases", "8");
        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void settingsReadTestAndSave() throws Exception {
        String user = bind();
        call("PlayPush", "openSettings", new JSObject());
        // The wait lasts until the neutral button exists, not just until the dialog shows, because
        // that button is clicked next.
        idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
            && ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null);
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button sends a test push, and StubServer counts these per user in tests, so
        // the wait ends after exactly one.
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> StubServer.tests.getOrDefault(user, 0) == 1);

        call("PlayPush", "openSettings", new JSObject());
        // Waits for a new dialog instance, since getLatestDialog keeps returning the first one
        // until the second opens.
        idleUntil(() -> ShadowAlertDialog.getLatestDialog() != settings);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The checkbox is found by its label text in the dialog's view tree.
        android.widget.CheckBox enabled = (android.widget.CheckBox) find(again.getWindow().getDecorView(), "Aktifkan notifikasi");
        enabled.setChecked(false);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving with notifications off must remove every device record of the user on the server
        // and store enabled as false.
        idleUntil(() -> StubServer.devices.values().stream().noneMatch(device -> device.optString("user").equals(user)));
        assertFalse(StubServer.settings.get(user).getBoolean("enabled"));
    }
}
