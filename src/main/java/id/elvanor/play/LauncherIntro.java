/*
 * Shows a full-screen intro video over the activity's content on a plain launcher start, then
 * removes it when the video finishes, fails, is skipped, times out or is dismissed from outside.
 * show() decides whether the intro runs, creates an instance and calls open(). open() attaches a
 * tagged overlay holding a VideoView and a skip label. Every exit path goes through close(), which
 * may safely run more than once. dismiss() finds the overlay by its tag in the decor view and
 * reaches the owning instance through the overlay's owner field, so no static reference to the
 * intro is kept. The handler is bound to the main looper, so the timeout runs on the UI thread.
 */
package id.elvanor.play;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

public final class LauncherIntro {
    /**
     * Tag put on the overlay so that dismiss() can find it with findViewWithTag; it must not be
     * reused by any other view in the window.
     */
    private static final String TAG = "elvanor.play.launcher.intro.v063";
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fallback that closes the intro if it is still up 7000 ms after the video source is set.
     */
    private final Runnable timeout = () -> close();
    private IntroOverlay overlay;
    private VideoView video;
    /**
     * Set once by close(); it also stops a late prepared callback from starting playback after
     * teardown.
     */
    private boolean closed;

    private LauncherIntro(Activity activity) {
        this.activity = activity;
    }

    public static void show(Activity activity, Bundle savedInstance) {
        Intent intent = activity.getIntent();
        // The intro is skipped when the activity is recreated from saved state, or when the launch
        // carries data or an action other than MAIN. A null intent still shows it.
        if (savedInstance != null) return;
        if (
            intent != null &&
            (intent.getData() != null ||
                (intent.getAction() != null && !Intent.ACTION_MAIN.equals(intent.getAction())))
        ) {
            return;
        }

        // If open() throws partway through, close() clears the listeners and removes any overlay
        // that was already attached, so the user is not left behind a half-built screen.
        LauncherIntro intro = new LauncherIntro(activity);
        try {
            intro.open();
        } catch (Exception ignored) {
            intro.close();
        }
    }

    public static void dismiss(Activity activity) {
        // Returns null when no intro is showing, so dismiss() does nothing in that case.
        View root = activity.getWindow().getDecorView().findViewWithTag(TAG);
        if (root instanceof IntroOverlay) {
            ((IntroOverlay) root).owner.close();
        }
    }

    private void open() {
        overlay = new IntroOverlay(activity, this);
        overlay.setBackgroundColor(Color.rgb(7, 16, 35));
        // A clickable overlay consumes touches, so taps during the intro never reach the content
        // underneath.
        overlay.setClickable(true);
        overlay.setElevation(1000f);

        video = new VideoView(activity);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        );
        overlay.addView(video, videoParams);

        TextView skip = new TextView(activity);
        skip.setText("Lewati");
        skip.setTextColor(Color.rgb(180, 210, 225));
        skip.setTextSize(14);
        skip.setGravity(Gravity.CENTER);
        // Converts dp to pixels. At density 2.0 the skip label is 176×96 px, with an end margin of
        // 36 px and a bottom margin of 56 px.
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(
            Math.round(88 * density),
            Math.round(48 * density),
            Gravity.END | Gravity.BOTTOM
        );
        skipParams.setMargins(0, 0, Math.round(18 * density), Math.round(28 * density));
        overlay.addView(skip, skipParams);
        skip.setOnClickListener((tappedSkip) -> close());

        activity.addContentView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The tag is set after attaching; dismiss() cannot find the overlay before this line runs.
        overlay.setTag(TAG);

        video.setOnPreparedListener(player -> {
            // Preparation can finish after a skip tap or timeout has already closed the intro, so
            // playback must not start then.
            if (closed) return;
            player.setLooping(false);
            video.start();
        });
        video.setOnCompletionListener(completed -> close());
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog over the app.
        video.setOnErrorListener((player, what, extra) -> {
            close();
            return true;
        });

        // getIdentifier returns 0 when no raw resource named play_launcher exists; in that case
        // the overlay is removed at once.
        int identifier = activity.getResources().getIdentifier(
            "play_launcher",
            "raw",
            activity.getPackageName()
        );
        if (identifier == 0) {
            close();
            return;
        }

        video.setVideoURI(Uri.parse(
            "android.resource://" + activity.getPackageName() + "/" + identifier
        ));
        // The timeout is armed only after a source is set, and it closes the intro even if the
        // video is still playing.
        handler.postDelayed(timeout, 7000);
    }

    private void close() {
        if (closed) return;
        closed = true;
        // Cancels the pending timeout, so a close by skip or completion does not leave a stale
        // callback queued.
        handler.removeCallbacks(timeout);

        if (video != null) {
            // Listeners are cleared before stopping, so no further callbacks re-enter this object.
            video.setOnPreparedListener(null);
            video.setOnCompletionListener(null);
            video.setOnErrorListener(null);
            try {
                video.stopPlayback();
            } catch (Exception ignored) {
            }
        }

        // The parent check covers an open() that failed before addContentView attached the
        // overlay.
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    /**
     * FrameLayout that carries a back-reference to its LauncherIntro; dismiss() relies on this
     * type in its instanceof check.
     */
    private static final class IntroOverlay extends FrameLayout {
        final LauncherIntro owner;

        IntroOverlay(Activity activity, LauncherIntro owner) {
            super(activity);
            this.owner = owner;
        }
    }
}
