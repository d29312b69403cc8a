/*
 * Capacitor plugin that asks the user to turn on notifications, registers this installation's
 * messaging token with the server and offers a settings dialog. On load it creates a random
 * installation id and secret once and reads whether the activity is in front. It then starts a
 * main-thread tick that calls syncNow every 45 seconds while the activity is resumed. With consent
 * and OS permission, syncNow gets the Firebase token and sends the account and device requests on
 * a single worker thread. Success stores the user id and session digest that PlayMessagingService
 * checks, and the static foreground flag mutes that service while the app is visible.
 */
package id.elvanor.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "PlayPush")
public class PlayPushPlugin extends Plugin {

  /**
   * All UI work and the tick run on this main-thread handler, while network requests go to worker
   * so they stay off the UI thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs requests one at a time in submit order; it is shut down in
   * handleOnDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Context context;
  /**
   * Set before a token fetch and cleared on every exit path, so a tick or sync call that overlaps
   * a running bind returns early instead of registering twice.
   */
  private volatile boolean busy = false;
  /**
   * True while the activity is resumed; only then does tick reschedule itself.
   */
  private boolean alive = false;
  /**
   * Holds the last sync failure, is shown in the settings dialog and is emptied after a successful
   * bind.
   */
  private String lastError = "";
  /**
   * Static so that PlayMessagingService, which has no plugin instance, can read it.
   */
  static volatile boolean foreground = false;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("play_push_v1", Activity.MODE_PRIVATE);
  }

  /**
   * True only if the runtime permission is granted (Android 13 and later) and notifications are
   * enabled for the app in system settings.
   */
  static boolean permitted(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (
        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) return false;
    }
    return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
  }

  /**
   * Calls getActivity through reflection; any failure yields null, so every caller checks for
   * null.
   */
  private Activity activity() {
    try {
      Method m = Plugin.class.getMethod("getActivity");
      return (Activity) m.invoke(this);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void load() {
    try {
      Context raw = (Context) Plugin.class.getMethod("getContext").invoke(this);
      // The application context is kept because it outlives the activity.
      context = raw.getApplicationContext();
      identity();
      Activity activity = activity();
      if (activity != null) {
        try {
          // Reads the lifecycle state by reflection, where "RESUMED" means the activity is in
          // front; if that lookup fails, window focus is used instead.
          Object lifecycle = activity.getClass().getMethod("getLifecycle").invoke(activity);
          Object state = lifecycle.getClass().getMethod("getCurrentState").invoke(lifecycle);
          alive = "RESUMED".equals(String.valueOf(state));
        } catch (Exception e) {
          alive = activity.hasWindowFocus();
        }
        foreground = alive;
      }
      // The first sync runs 2 seconds after load, then routeIntent handles a launch that came from
      // a review notification.
      main.postDelayed(tick, 2000);
      routeIntent();
    } catch (Exception ignored) {}
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
    alive = true;
    // Removing before reposting keeps a single pending tick even after repeated resumes.
    main.removeCallbacks(tick);
    main.postDelayed(tick, 600);
    routeIntent();
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
    alive = false;
    main.removeCallbacks(tick);
  }

  @Override
  protected void handleOnDestroy() {
    foreground = false;
    alive = false;
    main.removeCallbacksAndMessages(null);
    worker.shutdown();
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    main.postDelayed(() -> routeIntent(intent), 500);
  }

  private void routeIntent() {
    Activity activity = activity();
    if (activity != null) routeIntent(activity.getIntent());
  }

  private void routeIntent(Intent intent) {
    if (intent == null || !"review".equals(intent.getStringExtra("play_push_kind"))) return;
    // Removing the extra means a later resume with the same intent does not navigate again.
    intent.removeExtra("play_push_kind");
    // Tell the web layer to open the studio page via the protected notifyListeners.
    try {
      Class<?> objectType = Class.forName("com.getcapacitor.JSObject");
      // notifyListeners is protected on Plugin, so it is reached through reflection; the final
      // true asks Capacitor to retain the event for listeners that register later.
      Object data = objectType.getConstructor(String.class).newInstance("{\"page\":\"studio\"}");
      Method notify = Plugin.class.getDeclaredMethod("notifyListeners", String.class, objectType, boolean.class);
      notify.setAccessible(true);
      notify.invoke(this, "navigate", data, true);
    } catch (Exception ignored) {}
  }

  /**
   * Creates the installation id and secret once per install, and the class-wide lock keeps two
   * plugin instances from both generating them. The secret is 32 random bytes written as 64
   * lowercase hex characters; for example, byte 0x0f becomes "0f". commit is synchronous, so a
   * failed write throws, and load catches the exception.
   */
  private void identity() {
    synchronized (PlayPushPlugin.class) {
      String current = prefs(context).getString("installation", "");
      if (!current.isEmpty()) return;
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      StringBuilder secret = new StringBuilder();
      for (byte item : bytes) secret.append(String.format("%02x", item & 0xff));
      if (!prefs(context).edit().putString("installation", UUID.randomUUID().toString()).putString("secret", secret.toString()).commit()) {
        throw new IllegalStateException("Penyimpanan perangkat gagal.");
      }
    }
  }

  /**
   * Resolves the call through reflection; if that fails the error is swallowed and the call stays
   * unresolved.
   */
  private void resolve(PluginCall call) {
    try {
      call.getClass().getMethod("resolve").invoke(call);
    } catch (Exception ignored) {}
  }

  /**
   * Resolves as soon as syncNow returns, before the background token fetch and requests finish.
   */
  @PluginMethod
  public void sync(PluginCall call) {
    main.post(() -> {
      syncNow();
      resolve(call);
    });
  }

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (context == null) return;
      syncNow();
      // When the activity is not resumed the tick runs once and stops; handleOnResume starts it
      // again.
      if (alive) {
        main.removeCallbacks(this);
        main.postDelayed(this, 45000);
      }
    }
  };

  private void syncNow() {
    if (context == null || busy) return;
    String access = new SecureSession(context).get("token");
    // An empty stored token means signed out, so the binding and any shown notifications are
    // cleared.
    if (access.isEmpty()) {
      clearBinding();
      return;
    }
    // The first-run prompt appears only once because asked is saved before the dialog opens;
    // choosing the negative button leaves enabled false, so later syncs stop at the enabled check
    // below.
    if (!prefs(context).getBoolean("asked", false) && !prefs(context).getBoolean("enabled", false)) {
      Activity activity = activity();
      if (activity == null || activity.isFinishing()) return;
      prefs(context).edit().putBoolean("asked", true).apply();
      new AlertDialog.Builder(activity)
        .setTitle("Aktifkan notifikasi PLAY?")
        .setMessage("Dapatkan kabar episode baru dari creator yang kamu ikuti dan hasil review karyamu.")
        .setNegativeButton("Nanti", (dialog, value) -> {})
        .setPositiveButton("Aktifkan", (dialog, value) -> {
          prefs(context).edit().putBoolean("enabled", true).apply();
          permission();
          // After consent, another sync runs 1.5 seconds later to register once permission is
          // settled.
          main.postDelayed(tick, 1500);
        })
        .show();
      return;
    }
    if (!prefs(context).getBoolean("enabled", false) || !permitted(context)) return;
    busy = true;
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        busy = false;
        lastError = "Token Firebase belum tersedia. Periksa internet dan layanan Google Play.";
        return;
      }
      String fcm = task.getResult();
      // The token callback can arrive after handleOnDestroy, when execute would throw, so it
      // returns here instead.
      if (worker.isShutdown()) {
        busy = false;
        return;
      }
      worker.execute(() -> {
        try {
          // The account request supplies user.id, and the device request registers the
          // installation id, the secret and the messaging token for this session.
          JSONObject account = PushNetwork.request(context, "account", null, access);
          String userId = account.getJSONObject("user").getString("id");
          JSONObject body = new JSONObject()
            .put("installation", prefs(context).getString("installation", ""))
            .put("secret", prefs(context).getString("secret", ""))
            .put("token", fcm);
          PushNetwork.request(context, "push-device", body, access);
          // Only bind if the session did not change while the requests ran.
          if (new SecureSession(context).get("token").equals(access)) {
            // If a different user is now bound, the earlier user's notifications are cancelled
            // first.
            if (!userId.equals(prefs(context).getString("user", ""))) clearNotifications();
            prefs(context).edit().putString("user", userId).putString("session", PushNetwork.digest(access)).apply();
            lastError = "";
          }
        } catch (Exception e) {
          lastError = e.getMessage() != null ? e.getMessage() : e.toString();
          String current = new SecureSession(context).get("token");
          // On failure the binding is kept only if the stored digest still matches the current
          // token; otherwise it is cleared, so the service drops messages.
          if (!PushNetwork.digest(current).equals(prefs(context).getString("session", ""))) clearBinding();
        } finally {
          busy = false;
        }
      });
    });
  }

  private void clearNotifications() {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Only notifications tagged "play_push", as PlayMessagingService posts them, are cancelled.
    for (StatusBarNotification item : manager.getActiveNotifications()) {
      if ("play_push".equals(item.getTag())) manager.cancel(item.getTag(), item.getId());
    }
  }

  private void clearBinding() {
    prefs(context).edit().remove("user").remove("session").apply();
    clearNotifications();
  }

  private void permission() {
    Activity activity = activity();
    if (activity == null) return;
    // On Android 13 and later without a grant it requests the runtime permission; if the
    // permission is granted but notifications are still off, it opens the app notification
    // settings (Android 8 and later) or the app details page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 603);
    } else if (!permitted(context)) {
      Intent settings = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
        : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
      else settings.setData(Uri.parse("package:" + context.getPackageName()));
      activity.startActivity(settings);
    }
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    // Resolves immediately, requires a signed-in session, loads the server push status on worker
    // and shows the dialog back on the main thread.
    main.post(() -> {
      resolve(call);
      Activity activity = activity();
      if (activity == null || activity.isFinishing()) return;
      String token = new SecureSession(context).get("token");
      if (token.isEmpty()) {
        Toast.makeText(activity, "Masuk ke akun LUMA terlebih dahulu.", Toast.LENGTH_LONG).show();
        return;
      }
      worker.execute(() -> {
        try {
          JSONObject state = PushNetwork.request(context, "push-status", null, token);
          main.post(() -> showSettings(state, token));
        } catch (Exception e) {
          main.post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show());
        }
      });
    });
  }

  private void showSettings(JSONObject state, String token) {
    Activity activity = activity();
    // The dialog is dropped if the activity is gone or the session token changed while the status
    // was loading, so it never shows another session's settings.
    if (
      activity == null || activity.isFinishing() || activity.isDestroyed() ||
      !new SecureSession(context).get("token").equals(token)
    ) return;
    JSONObject preferences = state.optJSONObject("preferences");
    if (preferences == null) preferences = new JSONObject();
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Converts 24 dp to pixels; for example, density 2.0 gives 48 px on the sides and 24 px at the
    // top and bottom.
    int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
    layout.setPadding(pad, pad / 2, pad, pad / 2);
    TextView status = new TextView(activity);
    status.setText((state.optBoolean("configured") ? "Layanan aktif" : "Layanan server belum aktif") + " · " + state.optInt("devices") + " perangkat\nIzin HP: " + (permitted(context) ? "aktif" : "belum diizinkan") + (lastError.isEmpty() ? "" : "\n" + lastError));
    layout.addView(status);
    CheckBox enabled = new CheckBox(activity);
    CheckBox releases = new CheckBox(activity);
    CheckBox reviews = new CheckBox(activity);
    enabled.setText("Aktifkan notifikasi");
    // Checked only if both the server preference and this device's flag are enabled.
    enabled.setChecked(preferences.optBoolean("enabled", true) && prefs(context).getBoolean("enabled", false));
    releases.setText("Episode baru creator yang diikuti");
    releases.setChecked(preferences.optBoolean("releases", true));
    reviews.setText("Hasil review karya saya");
    reviews.setChecked(preferences.optBoolean("reviews", true));
    layout.addView(enabled);
    layout.addView(releases);
    layout.addView(reviews);
    Button permission = new Button(activity);
    permission.setText("Kelola izin notifikasi HP");
    permission.setOnClickListener(view -> permission());
    layout.addView(permission);
    new AlertDialog.Builder(activity)
      .setTitle("Notifikasi PLAY")
      .setView(layout)
      .setNegativeButton("Tutup", null)
      .setNeutralButton("Uji", (dialog, value) -> worker.execute(() -> {
        try {
          PushNetwork.request(context, "push-test", new JSONObject(), token);
          main.post(() -> Toast.makeText(activity, "Minimalkan PLAY sekarang. Tunggu 15–30 detik.", Toast.LENGTH_LONG).show());
        } catch (Exception e) {
          main.post(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
        }
      }))
      .setPositiveButton("Simpan", (dialog, value) -> {
        // The checkbox states are read on the main thread before the work moves to worker.
        boolean value_enabled = enabled.isChecked();
        boolean value_releases = releases.isChecked();
        boolean value_reviews = reviews.isChecked();
        worker.execute(() -> {
          try {
            PushNetwork.request(context, "push-settings", new JSONObject().put("enabled", value_enabled).put("releases", value_releases).put("reviews", value_reviews), token);
            // The local flag is saved only after the server accepts the settings, and asked is set
            // so the first-run prompt does not return.
            prefs(context).edit().putBoolean("enabled", value_enabled).putBoolean("asked", true).apply();
            // Turning notifications off also unregisters the device on the server, drops the local
            // binding and stops Firebase auto-init.
            if (!value_enabled) {
              PushNetwork.request(context, "push-disable", new JSONObject(), token);
              clearBinding();
              FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            }
            main.post(() -> {
              // When enabled, permission is checked and a sync runs 1.2 seconds later to register
              // the device.
              if (value_enabled) {
                permission();
                main.postDelayed(tick, 1200);
              }
              Toast.makeText(activity, "Pengaturan notifikasi disimpan.", Toast.LENGTH_SHORT).show();
            });
          } catch (Exception e) {
            main.post(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
          }
        });
      })
      .show();
  }
}
