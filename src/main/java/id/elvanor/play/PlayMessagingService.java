/*
 * Receives push data messages and turns only those that pass a chain of checks into a notification
 * that opens the app on a given page. It reads state that PlayPushPlugin writes: the preferences
 * (enabled flag, bound user, session digest, seen list) and the static foreground flag. Nothing is
 * shown until the plugin has bound a user and session, and nothing is shown while the app is in
 * front. A message must come from the bound account and carry a numeric event id, a known channel
 * and an allowed URL. It must also not repeat a recent event.
 */
package id.elvanor.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PlayMessagingService extends FirebaseMessagingService {

  /**
   * Left empty because PlayPushPlugin.syncNow fetches the token itself and registers it with the
   * server.
   */
  @Override
  public void onNewToken(String token) {}

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    SharedPreferences state = PlayPushPlugin.prefs(this);
    String access = new SecureSession(this).get("token");
    String eventId = data.get("event_id");
    String account = data.get("recipient_id");
    String kind = data.get("channel");
    if (!state.getBoolean("enabled", false) || !PlayPushPlugin.permitted(this) || PlayPushPlugin.foreground) return;
    // The plugin stores this digest after a successful bind, so after a logout or a session change
    // the digests differ and the message is dropped.
    if (access.isEmpty() || !PushNetwork.digest(access).equals(state.getString("session", ""))) return;
    if (account == null || !account.equals(state.getString("user", ""))) return;
    // For example, "12345" passes, while "", "12a" or a 21-digit id fail.
    if (eventId == null || !eventId.matches("[0-9]{1,20}")) return;
    if (!Arrays.asList("releases", "reviews", "test").contains(kind)) return;

    String destination = data.get("url");
    if (destination == null || !(destination.equals("https://play.luma.example/") || destination.matches("https://play\\.luma\\.example/show/[a-f0-9-]{36}#episode-[a-f0-9-]{36}"))) return;
    // Skip events already shown; the last 80 markers are remembered.
    String marker = account + ":" + eventId;
    // The seen list is one comma-joined string such as "u1:5,u1:6", and a repeated marker returns
    // before anything is shown.
    String history = state.getString("seen", "");
    String[] oldEvents = history.split(",");
    for (String old : oldEvents) if (old.equals(marker)) return;
    List<String> recent = new ArrayList<>(Arrays.asList(history.split(",")));
    recent.add(marker);
    while (recent.size() > 80) recent.remove(0);

    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The "test" and "releases" kinds share the releases channel.
    String channel = kind.equals("reviews") ? "play_reviews" : "play_releases";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel item = new NotificationChannel(
        channel,
        kind.equals("reviews") ? "Hasil review karya" : "Episode baru",
        NotificationManager.IMPORTANCE_DEFAULT
      );
      item.setDescription("Notifikasi akun LUMA PLAY");
      manager.createNotificationChannel(item);
    }

    Intent intent = new Intent();
    intent.setClassName(getPackageName(), "id.elvanor.play.MainActivity");
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(destination));
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (kind.equals("reviews")) intent.putExtra("play_push_kind", "review");
    // The request code is the marker's hash, so each event gets its own pending intent, and
    // FLAG_UPDATE_CURRENT refreshes the extras when the same code comes back.
    PendingIntent launch = PendingIntent.getActivity(
      this,
      marker.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    String title = kind.equals("test")
      ? "Notifikasi uji LUMA PLAY"
      : kind.equals("reviews")
      ? "Kabar Creator Studio"
      : "Episode baru untukmu";
    String text = kind.equals("test")
      ? "Notifikasi PLAY sudah terhubung."
      : kind.equals("reviews")
      ? "Ada pembaruan hasil review karyamu."
      : "Creator yang kamu ikuti merilis episode baru.";
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, channel)
      : new Notification.Builder(this);
    int icon = getResources().getIdentifier("ic_play_push", "drawable", getPackageName());
    // getIdentifier returns 0 when the drawable is missing; nothing is shown then and the marker
    // is not recorded.
    if (icon == 0) return;
    builder.setSmallIcon(icon)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text))
      .setContentIntent(launch)
      .setAutoCancel(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setCategory(Notification.CATEGORY_SOCIAL)
      .setColor(0xFF5546FF);
    manager.notify("play_push", marker.hashCode(), builder.build());
    // The seen list is written only after notify, so every early return leaves it unchanged.
    state.edit().putString("seen", TextUtils.join(",", recent)).apply();
  }
}
