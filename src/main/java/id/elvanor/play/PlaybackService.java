/*
 * Runs one ExoPlayer behind a media session that admits only controllers from this app's package
 * and adds three custom commands to the ones the default callback grants. Changes in the player's
 * playing state drive a main-thread timer that writes the current episode's position to the
 * "listening" preferences. When a token is stored, the same position is also posted to the server
 * from a single worker thread. SLEEP is served on the calling thread with a delayed pause, while
 * REMOVE_HISTORY and VIDEO_PROGRESS run on the worker and complete their future later. All timers
 * share one main Handler, and onDestroy clears them before the player is released.
 */
package id.elvanor.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's media session: an ExoPlayer that PlayNativePlugin's controller drives. It answers
 * REMOVE_HISTORY, VIDEO_PROGRESS and SLEEP, and keeps the listening position while audio plays.
 */
public class PlaybackService extends MediaSessionService {
    private static final String[] COMMANDS = {"REMOVE_HISTORY", "VIDEO_PROGRESS", "SLEEP"};
    // While audio plays, the position is kept every 10 s.
    private static final long SAVE_INTERVAL_MS = 10000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so uploads run in the order they were submitted and videoSentAt is only read and
     * written there.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ExoPlayer player;
    private MediaSession session;
    private long videoSentAt;

    private final Runnable save = new Runnable() {
        @Override public void run() {
            keepPosition();
            // Reschedules itself only while playing; when playback stops, the listener has already
            // saved, so the chain simply ends.
            if (player.isPlaying()) main.postDelayed(this, SAVE_INTERVAL_MS);
        }
    };
    /**
     * Pausing fires onIsPlayingChanged(false), which saves the position.
     */
    private final Runnable sleep = () -> player.pause();

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Removing first keeps at most one save pending, however often the state flips.
                main.removeCallbacks(save);
                if (isPlaying) main.postDelayed(save, SAVE_INTERVAL_MS);
                else keepPosition();
            }
        });
        session = new MediaSession.Builder(this, player).setCallback(new MediaSession.Callback() {
            @Override
            public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
                // Only the app's own controllers connect.
                if (!getPackageName().equals(controller.getPackageName())) return MediaSession.ConnectionResult.reject();
                // The default result supplies the standard session and player commands, which are
                // copied and extended rather than replaced.
                MediaSession.ConnectionResult accepted = MediaSession.Callback.super.onConnect(session, controller);
                SessionCommands.Builder commands = accepted.availableSessionCommands.buildUpon();
                for (String command : COMMANDS) commands.add(new SessionCommand(command, Bundle.EMPTY));
                return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(commands.build())
                    .setAvailablePlayerCommands(accepted.availablePlayerCommands)
                    .build();
            }

            @Override
            public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> mediaItems) {
                // The app's controller runs in this process, so its items keep their audio URIs.
                return Futures.immediateFuture(mediaItems);
            }

            @Override
            public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {
                if (command.customAction.equals("SLEEP")) {
                    // A new SLEEP always replaces the previous timer.
                    main.removeCallbacks(sleep);
                    // The long multiplier at the post keeps large values from overflowing int; 60
                    // minutes becomes 3,600,000 ms.
                    int minutes = args.getInt("minutes", 0);
                    // 0 cancels a pending sleep timer.
                    if (minutes > 0) main.postDelayed(sleep, minutes * 60000L);
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                }
                // The other actions run on the worker, so the callback returns at once and the
                // future is set when the work ends.
                SettableFuture<SessionResult> result = SettableFuture.create();
                worker.execute(() -> {
                    try {
                        if (command.customAction.equals("REMOVE_HISTORY")) removeHistory(args.getString("episodeId", ""), args.getBoolean("account", false));
                        else if (command.customAction.equals("VIDEO_PROGRESS")) videoProgress(args);
                        else throw new Exception("Perintah tidak dikenal.");
                        result.set(new SessionResult(SessionResult.RESULT_SUCCESS));
                    } catch (Exception exception) {
                        // Any failure, including an unknown action or a failed request, reaches
                        // the controller as RESULT_ERROR_UNKNOWN.
                        result.set(new SessionResult(SessionResult.RESULT_ERROR_UNKNOWN));
                    }
                });
                return result;
            }
        }).build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    private void removeHistory(String episodeId, boolean account) throws Exception {
        // The position lives under the bare episode id, with three suffixed keys beside it; commit
        // writes synchronously, so the removal is stored before success is reported.
        getSharedPreferences("listening", Context.MODE_PRIVATE).edit()
            .remove(episodeId).remove(episodeId + ":duration").remove(episodeId + ":workId").remove(episodeId + ":updatedAt")
            .commit();
        // The server copy is removed only when asked for and a token is stored.
        if (account && !new SecureSession(this).get("token").isEmpty()) {
            PlayApi.request(this, "/api/progress/remove", new JSONObject().put("episodeId", episodeId));
        }
    }

    private void videoProgress(Bundle args) throws Exception {
        if (new SecureSession(this).get("token").isEmpty()) return;
        // Between forced saves, the video's progress goes to the server at most every 10 s.
        long now = System.currentTimeMillis();
        // After a send at 0 ms, a non-forced call at 4000 ms is dropped and one at 10000 ms goes
        // through; force always sends and restarts the interval.
        if (!args.getBoolean("force", false) && now - videoSentAt < SAVE_INTERVAL_MS) return;
        videoSentAt = now;
        PlayApi.request(this, "/api/progress", progress(args.getString("workId", ""), args.getString("episodeId", ""),
            args.getDouble("seconds", 0), args.getDouble("duration", 0)), args.getString("ownerFingerprint", ""));
    }

    private static JSONObject progress(String workId, String episodeId, double seconds, double duration) throws Exception {
        return new JSONObject().put("workId", workId).put("episodeId", episodeId).put("seconds", seconds).put("duration", duration);
    }

    // Keeps the current episode's position in the format history() and ResumePosition read, and
    // sends it to the server for a signed-in account.
    private void keepPosition() {
        // Runs on the main thread, from the listener, the save runnable and onDestroy, which is
        // where the player is read.
        MediaItem item = player.getCurrentMediaItem();
        if (item == null) return;
        String episodeId = item.mediaId;
        String workId = item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString("workId", "");
        // getDuration is negative while unknown, so it becomes 0 and the stored duration key is
        // left as it was.
        long position = player.getCurrentPosition(), duration = Math.max(0, player.getDuration());
        SharedPreferences.Editor editor = getSharedPreferences("listening", Context.MODE_PRIVATE).edit()
            .putLong(episodeId, position).putString(episodeId + ":workId", workId).putLong(episodeId + ":updatedAt", System.currentTimeMillis());
        if (duration > 0) editor.putLong(episodeId + ":duration", duration);
        editor.apply();
        if (new SecureSession(this).get("token").isEmpty()) return;
        // Values were captured above, so the upload carries the position at this moment, with ms
        // sent as seconds: 42500 becomes 42.5.
        worker.execute(() -> {
            try {
                PlayApi.request(this, "/api/progress", progress(workId, episodeId, position / 1000d, duration / 1000d));
            } catch (Exception ignored) {
                // The position is already kept on the device.
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops pending save and sleep runnables so neither runs against a released player.
        main.removeCallbacksAndMessages(null);
        // Called before release, since keepPosition reads the player and queues the last upload.
        keepPosition();
        session.release();
        player.release();
        // shutdown still runs tasks already queued, including that upload, but accepts no new
        // ones.
        worker.shutdown();
        super.onDestroy();
    }
}
