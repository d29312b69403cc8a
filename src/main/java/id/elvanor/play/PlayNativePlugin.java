/*
 * Connects a web front end to a native media session and exposes playback, queue, history, video,
 * upload, API, sign-in and deep-link operations to it. load builds a MediaController for
 * PlaybackService on the main looper. After that, every player event and a one-second tick push a
 * playback snapshot to listeners. Player, dialog and flag state is changed from tasks posted to
 * the main Handler. Network calls, preference scans and key generation run on a single worker
 * thread and post their results back. Sign-in has two steps: login stores a verifier, a state
 * value and a start time, and handleCallback later checks the browser's return intent against them
 * before it stores a token.
 */
package id.elvanor.play;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "PlayNative")
public class PlayNativePlugin extends Plugin {
  /**
   * The controller is built on the main looper, so it is used from tasks posted here; that also
   * keeps player, videoDialog and the flags on one thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * There is one thread, so jobs run one at a time in the order they were submitted; a logout
   * request, for example, waits behind a pending token exchange.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private ListenableFuture<MediaController> future;
  private MediaController player;
  private NativeVideoDialog videoDialog;
  /**
   * This is volatile because login and handleCallback write it from the worker, while state reads
   * and clears it on the main thread.
   */
  private volatile String loginError = "";
  /**
   * This guards against overlapping openVideo calls. It is set on the main thread before the
   * worker fetch and cleared on the main thread after every success or failure.
   */
  private boolean videoOpening = false;
  /**
   * This counts the dialogs shown. A close callback from an older dialog captured an older value,
   * so it cannot null out the reference to a newer dialog.
   */
  private int videoEpoch = 0;
  /**
   * This holds the last accepted deep-link path until consumeLink hands it out once.
   */
  private String pendingLink = "";

  /**
   * The controller is built and its listener runs on the main executor, so player is assigned on
   * the same thread that reads it everywhere else.
   */
  @Override public void load() {
    main.post(() -> {
      future = new MediaController.Builder(getContext(), new SessionToken(getContext(), new ComponentName(getContext(), PlaybackService.class))).buildAsync();
      future.addListener(() -> {
        try {
          player = future.get();
          player.addListener(new Player.Listener() {
            @Override public void onEvents(Player sender, Player.Events events) {
              // Any event while audio is playing pauses the video dialog, so the two never play
              // together.
              if (videoDialog != null && sender.isPlaying()) videoDialog.pause();
              emit();
            }
          });
          // The tick starts only after the controller is ready. Before that, emit has nothing to
          // report.
          main.post(tick);
        } catch (Exception exception) { loginError = "Pemutar belum dapat disiapkan."; }
      }, ContextCompat.getMainExecutor(getContext()));
      // This handles the intent that launched the activity; handleOnNewIntent covers later ones.
      // handleLink runs first, and if it accepts the link it clears the data, so handleCallback
      // then returns at once.
      handleLink(getActivity().getIntent()); handleCallback(getActivity().getIntent());
    });
  }

  /**
   * This reschedules itself every 1000 ms, forever. Only removeCallbacksAndMessages in
   * handleOnDestroy stops it.
   */
  private final Runnable tick = new Runnable() { @Override public void run() { emit(); main.postDelayed(this, 1000); } };
  private void emit() { if (player == null) return; notifyListeners("playback", snapshot()); }

  /**
   * Times are reported in seconds: a position of 90500 ms becomes 90.5. getDuration is negative
   * while the duration is unknown, so Math.max reports 0. Any player error is reduced to one fixed
   * message rather than its cause.
   */
  private JSObject snapshot() {
    JSObject result = new JSObject();
    if (player == null) { result.put("ready", false); return result; }
    MediaItem item = player.getCurrentMediaItem();
    result.put("ready", true); result.put("playing", player.isPlaying()); result.put("buffering", player.getPlaybackState() == Player.STATE_BUFFERING);
    result.put("position", player.getCurrentPosition() / 1000d); result.put("duration", Math.max(0, player.getDuration()) / 1000d);
    result.put("index", player.getCurrentMediaItemIndex()); result.put("count", player.getMediaItemCount());
    result.put("hasNext", player.hasNextMediaItem()); result.put("hasPrevious", player.hasPreviousMediaItem());
    result.put("shuffle", player.getShuffleModeEnabled());
    result.put("repeat", player.getRepeatMode() == Player.REPEAT_MODE_ONE ? "one" : player.getRepeatMode() == Player.REPEAT_MODE_ALL ? "all" : "off");
    result.put("episodeId", item == null ? "" : item.mediaId); result.put("title", item == null ? "" : String.valueOf(item.mediaMetadata.title));
    result.put("creator", item == null ? "" : String.valueOf(item.mediaMetadata.artist)); result.put("workId", item == null || item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString("workId", ""));
    result.put("error", player.getPlayerError() == null ? "" : "Audio belum dapat diputar. Periksa koneksi dan akses episode.");
    return result;
  }

  /**
   * loginError is returned and then emptied, so a failed sign-in is reported once. loggedIn only
   * means a non-empty token is stored.
   */
  @PluginMethod public void state(PluginCall call) { main.post(() -> { JSObject result = snapshot(); result.put("loggedIn", !new SecureSession(getContext()).get("token").isEmpty()); result.put("loginError", loginError); loginError = ""; call.resolve(result); }); }

  /**
   * Only the preferences are read here; the work runs on the worker because getAll copies every
   * entry.
   */
  @PluginMethod public void history(PluginCall call) {
    worker.execute(() -> { try {
      SharedPreferences preferences = getContext().getSharedPreferences("listening", Context.MODE_PRIVATE); JSArray items = new JSArray();
      // Position entries are keyed by a bare 36-character id holding a non-negative Long.
      // Companion keys such as id + ":duration" contain a colon, so they fail the pattern and are
      // read only by lookup. For example, 125000 is reported as 125.0 seconds.
      for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) { String key = entry.getKey(); if (!key.matches("[a-f0-9-]{36}") || !(entry.getValue() instanceof Long) || (long) entry.getValue() < 0) continue; JSObject item = new JSObject(); item.put("episodeId", key); item.put("workId", preferences.getString(key + ":workId", "")); item.put("seconds", (long) entry.getValue() / 1000d); item.put("duration", preferences.getLong(key + ":duration", 0) / 1000d); item.put("updatedAt", preferences.getLong(key + ":updatedAt", 0)); items.put(item); }
      call.resolve(new JSObject().put("items", items));
    } catch (Exception exception) { call.reject("Riwayat perangkat belum dapat dibaca."); } });
  }

  /**
   * Deletion is done by the playback session through the REMOVE_HISTORY custom command. The call
   * resolves only when the session answers with RESULT_SUCCESS; a failed future or any other code
   * rejects it.
   */
  @PluginMethod public void removeHistory(PluginCall call) {
    main.post(() -> {
      try {
        if (player == null) throw new Exception("Pemutar belum siap.");
        String episodeId = call.getString("episodeId", "");
        if (!episodeId.matches("[a-f0-9-]{36}")) throw new Exception("Episode tidak valid.");
        // The account flag defaults to false, so a missing value asks the session to remove only
        // the local entry.
        Bundle command = new Bundle(); command.putString("episodeId", episodeId); command.putBoolean("account", Boolean.TRUE.equals(call.getBoolean("account", false)));
        ListenableFuture<SessionResult> result = player.sendCustomCommand(new SessionCommand("REMOVE_HISTORY", Bundle.EMPTY), command);
        result.addListener(() -> {
          try { if (result.get().resultCode != SessionResult.RESULT_SUCCESS) throw new Exception(); call.resolve(); }
          catch (Exception exception) { call.reject("Riwayat belum dihapus. Periksa koneksi lalu coba lagi."); }
        }, ContextCompat.getMainExecutor(getContext()));
      } catch (Exception exception) { call.reject(exception.getMessage()); }
    });
  }

  /**
   * Arguments are checked on the calling thread before any work is posted. positionSeconds is
   * optional, but when present it must be finite and between 0 and 86400.
   */
  @PluginMethod public void openVideo(PluginCall call) {
    String workId = call.getString("workId", ""), episodeId = call.getString("episodeId", ""); Double positionSeconds = call.getDouble("positionSeconds");
    if (!VideoPolicy.reference(workId) || !VideoPolicy.reference(episodeId) || !(positionSeconds == null || Double.isFinite(positionSeconds) && positionSeconds >= 0 && positionSeconds <= 86400)) { call.reject("Referensi video tidak valid."); return; }
    main.post(() -> {
      // A second call made while one is loading is rejected, not queued.
      if (videoOpening) { call.reject("Video sedang disiapkan."); return; }
      videoOpening = true;
      worker.execute(() -> {
      try {
        JSONObject result = PlayApi.request(getContext(), "/api/mobile/video/" + workId + "/" + episodeId, null);
        JSONObject video = result.getJSONObject("video");
        // The response must echo both requested ids and carry a valid YouTube id; otherwise
        // nothing is shown.
        if (!workId.equals(video.getString("workId")) || !episodeId.equals(video.getString("episodeId")) || !VideoPolicy.youtube(video.getString("youtubeId"))) throw new Exception("Referensi video tidak cocok.");
        main.post(() -> {
          try {
            if (player == null || getActivity().isFinishing()) throw new Exception("Pemutar belum siap.");
            // The epoch is raised before the old dialog closes. The old dialog's callback then
            // sees a stale requestId and leaves the new reference alone.
            int requestId = ++videoEpoch;
            if (videoDialog != null) videoDialog.close();
            SharedPreferences preferences = getContext().getSharedPreferences("listening", Context.MODE_PRIVATE);
            long resumeMs = preferences.getLong(episodeId, 0L), apiMs = preferences.getLong(episodeId + ":duration", 0L);
            // ResumePosition.choose weighs the saved progress and saved duration (in ms) against
            // the requested seconds. Its millisecond result is turned into seconds for the dialog.
            double startSeconds = ResumePosition.choose(resumeMs, apiMs, positionSeconds) / 1000d;
            videoDialog = new NativeVideoDialog(getActivity(), player, video, startSeconds, () -> {
              if (requestId != videoEpoch) return;
              videoDialog = null;
              notifyListeners("videoClosed", new JSObject().put("episodeId", episodeId), true);
            });
            // Audio is paused before the dialog appears. The finally block clears videoOpening
            // whether the dialog was shown or the call was rejected.
            player.pause(); videoDialog.show(); call.resolve();
          } catch (Exception exception) { call.reject(exception.getMessage()); } finally { videoOpening = false; }
        });
      } catch (Exception exception) { main.post(() -> { videoOpening = false; call.reject(exception.getMessage() == null ? "Video belum dapat disiapkan." : exception.getMessage()); }); }
      });
    });
  }

  /**
   * These lifecycle hooks pause and resume the video along with the activity.
   */
  @Override protected void handleOnPause() { if (videoDialog != null) videoDialog.pause(); }
  @Override protected void handleOnResume() { if (videoDialog != null) videoDialog.resume(); }

  /**
   * Only one pick-and-upload runs at a time. The flag is set just before the picker launches and
   * cleared on cancel, on a lost call, or after the worker finishes.
   */
  private boolean uploadActive = false;

  @PluginMethod
  public void upload(PluginCall call) {
    main.post(() -> {
      if (uploadActive) { call.reject("Tunggu upload sebelumnya selesai."); return; }
      try {
        String kind = call.getString("kind", "");
        // The return value is unused. The call matters only because any exception it throws for
        // this kind rejects the upload.
        UploadPolicy.max(kind);
        String token = new SecureSession(getContext()).get("token");
        if (token.isEmpty()) throw new Exception("Masuk dengan akun LUMA terlebih dahulu.");
        // A fingerprint of the current token is stored in the call data, binding the upload to the
        // account signed in when the picker opened. pickedUpload passes it on to PlayUpload.send.
        call.getData().put("_account", VideoPolicy.fingerprint(token));
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(kind.equals("image") ? "image/*" : "audio/*");
        // The MIME list narrows the picker to the accepted formats; setType is only the broad
        // category.
        picker.putExtra(Intent.EXTRA_MIME_TYPES, kind.equals("image") ? new String[]{"image/jpeg", "image/png", "image/webp"} : new String[]{"audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/wav", "audio/x-wav", "audio/ogg", "application/ogg"});
        uploadActive = true;
        startActivityForResult(call, picker, "pickedUpload");
      } catch (Exception exception) { uploadActive = false; call.reject(exception.getMessage()); }
    });
  }

  /**
   * Capacitor calls this with the saved call. When that call is null, the flag is still released
   * so later uploads are not blocked.
   */
  @ActivityCallback
  private void pickedUpload(PluginCall call, ActivityResult result) {
    if (call == null) { uploadActive = false; return; }
    Uri uri = result.getData() == null ? null : result.getData().getData();
    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
      uploadActive = false;
      call.reject("Pemilihan file dibatalkan.", "UPLOAD_CANCELLED");
      return;
    }
    worker.execute(() -> {
      try {
        // Progress callbacks arrive on the worker and are posted to the main thread before they
        // are emitted.
        JSONObject upload = PlayUpload.send(getContext(), uri, call.getString("kind", ""), call.getString("_account", ""), (phase, percent) ->
          main.post(() -> notifyListeners("uploadProgress", new JSObject().put("phase", phase).put("percent", percent)))
        );
        call.resolve(new JSObject(upload.toString()));
      } catch (Exception exception) {
        call.reject(exception.getMessage());
      } finally {
        // The reset is posted so the flag is only ever written on the main thread.
        main.post(() -> uploadActive = false);
      }
    });
  }

  /**
   * For studio paths, the account fingerprint is taken before the request and again after it. If
   * the two differ, the response is rejected rather than shown to a different account. Errors
   * carry the ApiException code when there is one, else NETWORK_ERROR.
   */
  @PluginMethod public void request(PluginCall call) {
    String path = call.getString("path"); JSObject data = call.getObject("data"); String owner = path != null && path.startsWith("/api/studio") ? VideoPolicy.fingerprint(new SecureSession(getContext()).get("token")) : null;
    worker.execute(() -> { try { JSONObject result = PlayApi.request(getContext(), path, data, owner); if (owner != null && !owner.equals(VideoPolicy.fingerprint(new SecureSession(getContext()).get("token")))) throw new Exception("Akun berubah. Muat ulang Creator Studio."); call.resolve(new JSObject(result.toString())); } catch (Exception exception) { call.reject(exception.getMessage(), exception instanceof PlayApi.ApiException ? ((PlayApi.ApiException) exception).code : "NETWORK_ERROR"); } });
  }
  /**
   * This turns UI items into media items. The list must hold 1 to 200 entries. A missing assetId,
   * id or workId throws and rejects the whole list, as does a duplicate key. workId rides in the
   * metadata extras because a MediaItem only carries mediaId.
   */
  private ArrayList<MediaItem> mediaItems(JSArray items) throws Exception {
    if (items == null || items.length() == 0 || items.length() > 200) throw new Exception("Antrean tidak valid.");
    ArrayList<MediaItem> prepared = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.getJSONObject(index); String assetId = item.getString("assetId"); String episodeId = item.getString("id"); String workId = item.getString("workId");
      if (!seen.add(QueuePolicy.key(workId, episodeId, assetId))) throw new Exception("Episode ganda dalam antrean.");
      Bundle extras = new Bundle(); extras.putString("workId", workId);
      MediaMetadata metadata = new MediaMetadata.Builder().setTitle(item.optString("title")).setArtist(item.optString("creator")).setAlbumTitle(item.optString("workTitle")).setExtras(extras).build();
      prepared.add(new MediaItem.Builder().setMediaId(episodeId).setUri("https://listen.luma.example/api/assets/" + assetId).setMediaMetadata(metadata).build());
    }
    return prepared;
  }

  /**
   * This gives the identity used for queue lookups, "workId:episodeId"; for work w and episode e
   * it is "w:e". With no extras it is ":" plus the id.
   */
  private String itemKey(MediaItem item) { return (item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString("workId", "")) + ":" + item.mediaId; }
  /**
   * This is a linear scan that returns -1 when the pair is absent. Callers must have checked that
   * player is non-null.
   */
  private int queueIndex(String workId, String episodeId) { for (int index = 0; index < player.getMediaItemCount(); index++) if (itemKey(player.getMediaItemAt(index)).equals(workId + ":" + episodeId)) return index; return -1; }
  private JSObject queueSnapshot() {
    JSArray items = new JSArray();
    for (int index = 0; index < player.getMediaItemCount(); index++) { MediaItem item = player.getMediaItemAt(index); JSObject value = new JSObject(); value.put("episodeId", item.mediaId); value.put("title", String.valueOf(item.mediaMetadata.title)); value.put("workTitle", String.valueOf(item.mediaMetadata.albumTitle)); value.put("workId", item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString("workId", "")); items.put(value); }
    // protectedIndex is the current index unless the player is idle, when it is -1. This matches
    // the remove rule in queueChange.
    return new JSObject().put("items", items).put("index", player.getCurrentMediaItemIndex()).put("protectedIndex", player.getPlaybackState() == Player.STATE_IDLE ? -1 : player.getCurrentMediaItemIndex()).put("shuffle", player.getShuffleModeEnabled()).put("repeat", player.getRepeatMode() == Player.REPEAT_MODE_ONE ? "one" : player.getRepeatMode() == Player.REPEAT_MODE_ALL ? "all" : "off");
  }

  /**
   * The queue is read on the main thread like every other controller access.
   */
  @PluginMethod public void queue(PluginCall call) { main.post(() -> { try { if (player == null) throw new Exception("Pemutar belum siap."); call.resolve(queueSnapshot()); } catch (Exception exception) { call.reject(exception.getMessage()); } }); }

  @PluginMethod public void queueChange(PluginCall call) {
    main.post(() -> { try {
      if (player == null) throw new Exception("Pemutar belum siap.");
      String action = call.getString("action", ""); int added = 0;
      if (action.equals("append")) {
        // Any invalid or duplicate item rejects the whole append before the queue is touched.
        ArrayList<MediaItem> candidates = mediaItems(call.getArray("items")), fresh = new ArrayList<>();
        ArrayList<String> current = new ArrayList<>(), requested = new ArrayList<>();
        for (int index = 0; index < player.getMediaItemCount(); index++) current.add(itemKey(player.getMediaItemAt(index)));
        for (MediaItem item : candidates) requested.add(itemKey(item));
        // QueuePolicy.additions returns the indices of the requested items to append, given the
        // keys already queued. The count of these is reported as added.
        for (int index : QueuePolicy.additions(current, requested)) fresh.add(candidates.get(index));
        added = fresh.size(); if (!fresh.isEmpty()) { if (player.getMediaItemCount() == 0) player.pause(); player.addMediaItems(fresh); }
      } else if (action.equals("clear")) {
        // When the player is idle the whole queue is cleared; otherwise only the current item is
        // kept. The tail goes first so the index stays valid: with 5 items and current index 2,
        // removing 3..5 leaves 3 items, then removing 0..2 leaves only the current one.
        if (player.getPlaybackState() == Player.STATE_IDLE) player.clearMediaItems();
        else { int index = player.getCurrentMediaItemIndex(); if (index >= 0) { player.removeMediaItems(index + 1, player.getMediaItemCount()); player.removeMediaItems(0, index); } }
      }
      else if (action.equals("shuffle")) player.setShuffleModeEnabled(Boolean.TRUE.equals(call.getBoolean("enabled", false)));
      else if (action.equals("repeat")) player.setRepeatMode(QueuePolicy.repeat(call.getString("mode", "")));
      else {
        // Edits locate the item by work and episode rather than by a UI index, so a queue that
        // changed in the meantime is detected and rejected.
        int index = queueIndex(call.getString("workId", ""), call.getString("episodeId", ""));
        if (index < 0) throw new Exception("Antrean berubah. Muat ulang antrean.");
        // Moves go one step only. Index 0 with delta -1 gives target -1, which is rejected.
        if (action.equals("move")) { int delta = call.getInt("delta", 0), target = index + delta; if ((delta != -1 && delta != 1) || target < 0 || target >= player.getMediaItemCount()) throw new Exception("Urutan tidak valid."); player.moveMediaItem(index, target); }
        else if (action.equals("remove")) { if (index == player.getCurrentMediaItemIndex() && player.getPlaybackState() != Player.STATE_IDLE) throw new Exception("Episode yang dipilih tetap dipertahankan."); player.removeMediaItem(index); }
        else throw new Exception("Aksi antrean tidak valid.");
      }
      // emit pushes the new count and flags to playback listeners before the call resolves.
      emit(); call.resolve(queueSnapshot().put("added", added));
    } catch (Exception exception) { call.reject(exception.getMessage()); } });
  }
  /**
   * The queue is replaced and playback starts at the chosen index. Shuffle and repeat are reset
   * first, so the new list plays in order once.
   */
  @PluginMethod public void play(PluginCall call) {
    main.post(() -> { try {
      if (player == null) throw new Exception("Pemutar sedang disiapkan. Coba lagi.");
      ArrayList<MediaItem> items = mediaItems(call.getArray("items"));
      int index = call.getInt("index", 0);
      if (index < 0 || index >= items.size()) throw new Exception("Antrean tidak valid.");
      SharedPreferences preferences = getContext().getSharedPreferences("listening", Context.MODE_PRIVATE);
      String episodeId = items.get(index).mediaId;
      long resumeMs = preferences.getLong(episodeId, 0L);
      long durationMs = preferences.getLong(episodeId + ":duration", 0L);
      // A missing positionSeconds is passed as null, leaving saved progress and duration to decide
      // the start.
      long startMs = ResumePosition.choose(resumeMs, durationMs, call.getDouble("positionSeconds"));
      player.setShuffleModeEnabled(false);
      player.setRepeatMode(Player.REPEAT_MODE_OFF);
      // prepare is needed after setMediaItems, since the player may be idle after a stop or an
      // error.
      player.setMediaItems(items, index, startMs); player.prepare(); player.play(); call.resolve();
    } catch (Exception exception) { call.reject(exception.getMessage()); } }); }

  @PluginMethod
  public void control(PluginCall call) { main.post(() -> {
    try {
      if (player == null) throw new Exception("Pemutar belum siap.");
      String command = call.getString("command", "");
      if ("toggle".equals(command)) {
        // When playback has ended, toggle seeks to 0 so it restarts rather than doing nothing.
        // prepare recovers an idle player.
        if (player.isPlaying()) player.pause();
        else { if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0); player.prepare(); player.play(); }
      } else if ("pause".equals(command)) player.pause();
      else if ("previous".equals(command)) player.seekToPreviousMediaItem();
      else if ("next".equals(command)) player.seekToNextMediaItem();
      else if ("seek".equals(command)) player.seekTo(Math.max(0, (long) (call.getDouble("seconds", 0d) * 1000d)));
      else if ("queue".equals(command)) {
        // An episodeId, when given, takes priority over a raw index, so a stale index cannot pick
        // the wrong item.
        int index = call.getString("episodeId") == null ? call.getInt("index", -1) : queueIndex(call.getString("workId", ""), call.getString("episodeId", ""));
        if (index < 0 || index >= player.getMediaItemCount()) throw new Exception("Antrean tidak valid.");
        String episodeId = player.getMediaItemAt(index).mediaId;
        SharedPreferences preferences = getContext().getSharedPreferences("listening", Context.MODE_PRIVATE);
        // A null requested position leaves saved progress to decide where the chosen item starts.
        long startMs = ResumePosition.choose(preferences.getLong(episodeId, 0L), preferences.getLong(episodeId + ":duration", 0L), null);
        player.seekTo(index, startMs); player.prepare(); player.play();
      }
      else if ("sleep".equals(command)) { Bundle sleep = new Bundle(); sleep.putInt("minutes", call.getInt("minutes", 0)); player.sendCustomCommand(new SessionCommand("SLEEP", Bundle.EMPTY), sleep); }
      else if ("speed".equals(command)) { float speed = call.getFloat("speed", 1f); if (speed < 0.75f || speed > 2f) throw new Exception("Kecepatan tidak valid."); player.setPlaybackSpeed(speed); }
      else throw new Exception("Kontrol tidak dikenal.");
      call.resolve(snapshot());
    } catch (Exception exception) { call.reject(exception.getMessage()); }
  }); }

  /**
   * This uses the PKCE pattern. Thirty-two random bytes give a 43-character unpadded URL-safe
   * verifier. The same buffer is refilled for a 64-character hex state. The challenge is the
   * URL-safe SHA-256 of the verifier.
   */
  @PluginMethod public void login(PluginCall call) {
    worker.execute(() -> { try {
      loginError = "";
      byte[] randomBytes = new byte[32]; new SecureRandom().nextBytes(randomBytes); String verifier = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      new SecureRandom().nextBytes(randomBytes); StringBuilder builder = new StringBuilder(); for (byte value : randomBytes) builder.append(String.format("%02x", value)); String stateValue = builder.toString();
      String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      SecureSession session = new SecureSession(getContext());
      session.put("verifier", verifier);
      session.put("state", stateValue);
      // The start time lets handleCallback reject a return that arrives more than 300000 ms (five
      // minutes) after this point.
      session.put("loginAt", String.valueOf(System.currentTimeMillis()));
      // Only the challenge and state leave the device here; the verifier is sent later, in the
      // token exchange.
      Uri uri = Uri.parse("https://listen.luma.example/api/mobile/authorize").buildUpon().appendQueryParameter("client", "").appendQueryParameter("challenge", challenge).appendQueryParameter("state", stateValue).build();
      main.post(() -> { try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)); call.resolve(); } catch (Exception exception) { call.reject("Browser tidak tersedia."); } });
    } catch (Exception exception) { call.reject("Login belum dapat dimulai."); } });
  }

  /**
   * Each later intent is handled in the same order as the one that launched the activity.
   */
  @Override protected void handleOnNewIntent(Intent intent) { handleLink(intent); handleCallback(intent); }
  /**
   * LinkPolicy.path yields an empty string for links it refuses. An accepted link clears the
   * intent data so it is not handled twice and closes any video. The event carries no data: the
   * path waits in pendingLink, and the retained event still reaches a listener added later.
   */
  private void handleLink(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
    String path = LinkPolicy.path(intent.getData().toString());
    if (path.isEmpty()) return;
    intent.setData(null);
    if (videoDialog != null) videoDialog.close();
    pendingLink = path;
    notifyListeners("deepLink", new JSObject(), true);
  }
  @PluginMethod public void openLinkSettings(PluginCall call) {
    main.post(() -> {
      try {
        // Android 12 and later have a settings screen for opening links by default; older versions
        // open the app details screen instead.
        String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        Intent intent = new Intent(action, Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        call.resolve();
      } catch (Exception exception) {
        call.reject("Pengaturan tautan belum bisa dibuka.");
      }
    });
  }

  /**
   * The path is emptied as it is read, so a second call returns an empty path.
   */
  @PluginMethod public void consumeLink(PluginCall call) { main.post(() -> { String path = pendingLink; pendingLink = ""; call.resolve(new JSObject().put("path", path)); }); }

  /**
   * Only the app's own auth return link is handled. The state must match, the code must be 64 hex
   * digits, and the login must have started under five minutes ago.
   */
  private void handleCallback(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (data == null || !"ciplyplay".equals(data.getScheme()) || !"auth".equals(data.getHost())) return;
    intent.setData(null);
    worker.execute(() -> {
      SecureSession session = new SecureSession(getContext());
      try {
        String expectedState = session.get("state"), verifier = session.get("verifier"), loginAt = session.get("loginAt"), state = data.getQueryParameter("state"), code = data.getQueryParameter("code");
        if (expectedState.isEmpty() || !expectedState.equals(state) || code == null || !code.matches("[a-f0-9]{64}") || loginAt.isEmpty() || System.currentTimeMillis() - Long.parseLong(loginAt) > 300_000) throw new Exception("Sesi login berakhir. Coba lagi.");
        // The stored values are removed before the exchange, so the same state cannot succeed
        // twice.
        session.remove("state", "verifier", "loginAt");
        JSONObject result = PlayApi.request(getContext(), "/api/mobile/token", new JSONObject().put("code", code).put("verifier", verifier));
        String token = result.getString("accessToken");
        if (!token.matches("[a-f0-9]{64}")) throw new Exception("Respons login tidak valid.");
        session.put("token", token);
        // user is built on the worker; only the emit is posted to the main thread.
        JSObject user = new JSObject(result.getJSONObject("user").toString()); main.post(() -> notifyListeners("account", new JSObject().put("loggedIn", true).put("user", user), true));
      } catch (Exception exception) { String error = exception.getMessage(); loginError = error; main.post(() -> notifyListeners("account", new JSObject().put("error", error), true)); }
    });
  }

  /**
   * Local sign-out runs in the finally block whether or not the server call succeeds. It removes
   * the token and any pending login values, then closes the video, stops and clears the queue, and
   * emits the signed-out state.
   */
  @PluginMethod public void logout(PluginCall call) {
    worker.execute(() -> {
      try { PlayApi.request(getContext(), "/api/mobile/logout", new JSONObject()); } catch (Exception exception) { /* local sign-out proceeds even if the server call fails */ }
      finally { new SecureSession(getContext()).remove("token", "state", "verifier", "loginAt"); main.post(() -> { if (videoDialog != null) videoDialog.close(); if (player != null) { player.stop(); player.clearMediaItems(); } notifyListeners("account", new JSObject().put("loggedIn", false), true); call.resolve(); }); }
    });
  }

  /**
   * Only "/" or the listed sections are allowed, and ids must be 36 characters. Audio is paused
   * before the browser opens.
   */
  @PluginMethod public void openWeb(PluginCall call) {
    String path = call.getString("path", "/");
    if (!path.matches("/(?:show/[a-f0-9-]{36}|playlist/[a-f0-9-]{36}|koleksi|studio|wallet|privacy|terms)?")) { call.reject("Tautan tidak valid."); return; }
    main.post(() -> { if (player != null) player.pause(); getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://listen.luma.example" + path))); call.resolve(); });
  }

  @PluginMethod public void share(PluginCall call) {
    String path = call.getString("path", "");
    // A path is accepted only when LinkPolicy.path returns it unchanged from the full URL, that
    // is, when it is already in the form that policy produces.
    if (path.isEmpty() || !path.equals(LinkPolicy.path("https://listen.luma.example" + path))) { call.reject("Tautan tidak valid."); return; }
    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://listen.luma.example" + path);
    main.post(() -> { getActivity().startActivity(Intent.createChooser(intent, "Bagikan LUMA")); call.resolve(); });
  }

  /**
   * Removing all callbacks also stops the tick. Releasing the future releases the controller, and
   * after shutdown the worker refuses new tasks.
   */
  @Override protected void handleOnDestroy() { if (videoDialog != null) videoDialog.close(); main.removeCallbacksAndMessages(null); if (future != null) MediaController.releaseFuture(future); worker.shutdown(); }
}
