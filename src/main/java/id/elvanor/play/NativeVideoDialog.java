/*
 * Plays one video in a full-screen dialog that hosts a restricted WebView, which loads a bundled
 * player page from assets with a JSON config injected into it. The constructor builds the dialog,
 * configures the WebView and loads the page; show() displays it; pause(), resume() and close() are
 * the outside controls. Messages from the page arrive through the "ElvanorVideo" listener and can
 * close the dialog, open a share chooser or report progress. push() saves reported progress to the
 * "listening" preferences and sends it to the MediaController as a VIDEO_PROGRESS command. Every
 * dismissal ends in finish(), which pushes once more, marks the instance closed, destroys the
 * WebView and runs onClosed, so an instance cannot be used again.
 */
package id.elvanor.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;

import org.json.JSONObject;

final class NativeVideoDialog {
    private final Dialog dialog;
    private final FrameLayout root;
    private final WebView web;
    private final Activity activity;
    private final MediaController controller;
    private final JSONObject video;
    private final String origin;
    /**
     * Fingerprint of the session token taken at construction and sent with each progress push;
     * PlayApi.request compares such a fingerprint with the current token's and refuses with
     * SESSION_CHANGED on a mismatch.
     */
    private final String ownerFingerprint;
    private final Runnable onClosed;
    /**
     * Callback for the page's fullscreen view; it is cleared before being invoked, so it runs only
     * once.
     */
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * A non-null value means fullscreen mode; back handling and hideFullscreen() branch on it.
     */
    private View fullscreen;
    /**
     * Set only in finish(); the public controls and the message handler check it and stop.
     */
    private boolean closed;
    /**
     * Becomes true on the first valid progress message; until then push() writes nothing, so
     * closing before playback does not overwrite saved progress with zero.
     */
    private boolean observed;
    /**
     * Playback position and duration in seconds, as last reported by the page.
     */
    private double position;
    private double duration;

    @SuppressLint("SetJavaScriptEnabled")
    NativeVideoDialog(
        Activity owner,
        MediaController controller,
        JSONObject data,
        double start,
        Runnable onClosed
    )
            throws Exception {
        // The check runs before any view is created, and the thrown message is meant to be shown
        // to the user.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw new Exception("Perbarui Android System WebView untuk menonton di aplikasi. Kamu tetap bisa membuka video melalui website.");
        }
        this.activity = owner;
        this.controller = controller;
        video = data;
        this.onClosed = onClosed;
        origin = VideoPolicy.origin(owner.getPackageName());
        ownerFingerprint = VideoPolicy.fingerprint(new SecureSession(owner).get("token"));
        dialog = new Dialog(owner, android.R.style.Theme_Material_NoActionBar) {
            // Back first leaves fullscreen; only a second back dismisses the dialog, which leads
            // to finish() through the dismiss listener.
            @Override public void onBackPressed() {
                if (fullscreen != null) hideFullscreen();
                else dismiss();
            }
        };
        dialog.setCanceledOnTouchOutside(false);
        root = new FrameLayout(owner);
        root.setBackgroundColor(Color.rgb(7, 19, 32));
        web = new WebView(owner);
        web.setBackgroundColor(Color.rgb(7, 19, 32));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dialog.setContentView(root);
        // Every dismissal, whatever triggers it, goes through finish().
        dialog.setOnDismissListener(value -> finish());
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // A main-frame navigation never loads inside the player: it is blocked, and only when
            // it comes from a user gesture is it handed to external(). Subframe navigations load
            // normally.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.isForMainFrame()) {
                    if (request.hasGesture()) external(request.getUrl().toString());
                    return true;
                }
                return false;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is active is refused at once through its
                // own callback.
                if (fullscreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreen = view;
                fullCallback = callback;
                // The WebView is hidden while the fullscreen view covers the root.
                web.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                bars(true);
            }

            @Override public void onHideCustomView() { hideFullscreen(); }

            @Override public boolean onCreateWindow(
                WebView view,
                boolean userGesture,
                boolean userTriggered,
                Message message
            ) {
                // Returning false cancels windows opened without a user action.
                if (!userTriggered) return false;
                // This popup WebView is never attached to a view. It exists only to catch the
                // first real URL the new window loads, pass it to external() and destroy itself.
                WebView popup = new WebView(owner);
                popup.getSettings().setJavaScriptEnabled(false);
                popup.getSettings().setAllowFileAccess(false);
                popup.getSettings().setAllowContentAccess(false);
                popup.setWebViewClient(new WebViewClient() {
                    boolean done = false;
                    private void open(String url) {
                        // about:blank is skipped because it is the new window's initial page. done
                        // makes sure only one URL is opened, even though onPageStarted and
                        // shouldOverrideUrlLoading can both fire for it.
                        if (done || url.equals("about:blank")) return;
                        done = true;
                        external(url);
                        popup.stopLoading();
                        popup.destroy();
                    }
                    @Override public void onPageStarted(WebView value, String url, Bitmap icon) { open(url); }
                    @Override public boolean shouldOverrideUrlLoading(WebView value, WebResourceRequest request) {
                        open(request.getUrl().toString());
                        return true;
                    }
                });
                ((WebView.WebViewTransport) message.obj).setWebView(popup);
                message.sendToTarget();
                return true;
            }
        });
        WebViewCompat.addWebMessageListener(
            web,
            "ElvanorVideo",
            Collections.singleton(origin),
            (view, message, source, main, reply) -> {
                // The listener is injected only into frames from origin. Messages are also dropped
                // after closing, when they are not strings, or when VideoPolicy.trustedMessage
                // rejects the source.
                if (closed || message.getType() != WebMessageCompat.TYPE_STRING || !VideoPolicy.trustedMessage(origin, source.toString(), main)) return;
                String text = message.getData();
                // Longer texts are ignored without parsing.
                if (text == null || text.length() > 4096) return;
                try {
                    JSONObject value = new JSONObject(text);
                    String type = value.optString("type");
                    if (type.equals("close")) {
                        close();
                    } else if (type.equals("share")) {
                        // A missing field defaults to NaN and fails the isFinite check. Only
                        // values from 0 to 86400 pass.
                        double seconds = value.optDouble("seconds", Double.NaN);
                        if (!Double.isFinite(seconds) || seconds < 0 || seconds > 86400) return;
                        // With workId "w", episodeId "e" and seconds 75.9, the path is
                        // "/show/w?episode=e&t=75"; the cast to long truncates.
                        String path = "/show/" + video.getString("workId")
                            + "?episode=" + video.getString("episodeId")
                            + "&t=" + (long) seconds;
                        // Sharing goes ahead only when LinkPolicy.path returns exactly the same
                        // path for the full URL.
                        if (!path.equals(LinkPolicy.path("https://streaming.example" + path))) return;
                        pause();
                        owner.startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, "https://streaming.example" + path),
                            "Bagikan ELVANOR PLAY"
                        ));
                    } else if (type.equals("progress")) {
                        double seconds = value.optDouble("seconds", Double.NaN);
                        double length = value.optDouble("duration", Double.NaN);
                        if (VideoPolicy.progress(seconds, length)) {
                            position = seconds;
                            // When the page sends no positive duration, the stored millisecond
                            // value is used: 90000 becomes 90.0, and 0 is used if nothing is
                            // stored.
                            duration = length > 0 ? length : owner.getSharedPreferences("listening", Activity.MODE_PRIVATE)
                                .getLong(video.optString("episodeId") + ":duration", 0) / 1000d;
                            observed = true;
                            // The screen stays on only while the page reports that it is playing.
                            this.web.setKeepScreenOn(value.optBoolean("playing", false));
                            push(value.optBoolean("force", false));
                        }
                    }
                } catch (Exception ignored) {}
            }
        );
        JSONObject config = new JSONObject();
        for (String key : new String[] {
            "workId", "episodeId", "workTitle", "episodeTitle",
            "creator", "youtubeId"
        }) config.put(key, video.getString(key));
        config.put("origin", origin);
        // A negative start is clamped to 0.
        config.put("start", Math.max(0, start));
        config.put("logo", "data:image/webp;base64," + Base64.encodeToString(read("public/brand/logo-play.webp"), Base64.NO_WRAP));
        // 18 bytes encode to exactly 24 Base64 characters, because 18 is a multiple of 3 and so no
        // padding is added.
        byte[] nonceBytes = new byte[18];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP);
        // The template's placeholders are replaced by the nonce and by the config passed through
        // VideoPolicy.scriptJson.
        String html = new String(read("video/player.html"), StandardCharsets.UTF_8)
            .replace("__ELVANOR_NONCE__", nonce)
            .replace("__ELVANOR_VIDEO_CONFIG__", VideoPolicy.scriptJson(config.toString()));
        // Using origin as the base URL gives the page the same origin that the message listener
        // accepts.
        web.loadDataWithBaseURL(origin + "/", html, "text/html", "UTF-8", null);
    }

    /**
     * Reads the whole asset into memory in 8 KiB chunks.
     */
    private byte[] read(String path) throws Exception {
        try (InputStream stream = activity.getAssets().open(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1;) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    void show() {
        dialog.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, back is also registered with OnBackInvokedDispatcher. It leaves
            // fullscreen first, otherwise calls close(); both routes reach finish().
            Api33.bind(dialog, () -> { if (fullscreen != null) hideFullscreen(); else close(); });
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setStatusBarColor(Color.rgb(7, 19, 32));
            window.setNavigationBarColor(Color.rgb(7, 19, 32));
            WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, root);
            bars.setAppearanceLightStatusBars(false);
            bars.setAppearanceLightNavigationBars(false);
        }
    }

    void pause() {
        if (closed) return;
        // The guard makes this a no-op when the page has not defined elvanorPauseVideo.
        web.evaluateJavascript("window.elvanorPauseVideo && window.elvanorPauseVideo()", null);
        web.onPause();
        web.setKeepScreenOn(false);
    }

    void resume() {
        if (!closed) web.onResume();
    }

    void close() {
        // Only dismisses the dialog; the actual cleanup happens in finish() through the dismiss
        // listener.
        if (!closed) dialog.dismiss();
    }

    private void external(String url) {
        // URLs rejected by VideoPolicy.external are dropped. If no app can handle the intent, the
        // exception is ignored.
        if (!VideoPolicy.external(url)) return;
        pause();
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }

    private void bars(boolean hide) {
        Window window = dialog.getWindow();
        if (window == null) return;
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, root);
        // While the bars are hidden, a swipe shows them for a short time.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (hide) controller.hide(WindowInsetsCompat.Type.systemBars());
        else controller.show(WindowInsetsCompat.Type.systemBars());
    }

    private void hideFullscreen() {
        if (fullscreen == null) return;
        root.removeView(fullscreen);
        fullscreen = null;
        web.setVisibility(View.VISIBLE);
        if (fullCallback != null) {
            // The field is cleared before the callback runs, and fullscreen is already null, so a
            // re-entrant onHideCustomView returns at once.
            WebChromeClient.CustomViewCallback callback = fullCallback;
            fullCallback = null;
            callback.onCustomViewHidden();
        }
        bars(false);
    }

    private void push(boolean force) {
        if (!observed) return;
        // Keys are derived from episodeId: the position and duration in milliseconds (12.345 s is
        // stored as 12345), the workId and the time of the update. apply() writes asynchronously.
        activity.getSharedPreferences("listening", Activity.MODE_PRIVATE)
            .edit()
            .putLong(video.optString("episodeId"), (long) (position * 1000))
            .putLong(video.optString("episodeId") + ":duration", (long) (duration * 1000))
            .putString(video.optString("episodeId") + ":workId", video.optString("workId"))
            .putLong(video.optString("episodeId") + ":updatedAt", System.currentTimeMillis())
            .apply();
        Bundle bundle = new Bundle();
        bundle.putString("workId", video.optString("workId"));
        bundle.putString("episodeId", video.optString("episodeId"));
        bundle.putString("ownerFingerprint", ownerFingerprint);
        bundle.putDouble("seconds", position);
        bundle.putDouble("duration", duration);
        bundle.putBoolean("force", force);
        try {
            controller.sendCustomCommand(new SessionCommand("VIDEO_PROGRESS", Bundle.EMPTY), bundle);
        } catch (RuntimeException ignored) {
            // Progress is already kept in the local preferences.
        }
    }

    private void finish() {
        if (closed) return;
        // A last forced save runs while the WebView and the progress data are still in place.
        push(true);
        closed = true;
        hideFullscreen();
        web.setKeepScreenOn(false);
        // The listener is removed before the WebView is stopped, detached and destroyed, so no
        // message arrives during teardown.
        WebViewCompat.removeWebMessageListener(web, "ElvanorVideo");
        web.stopLoading();
        root.removeView(web);
        web.destroy();
        // Runs once, after all cleanup, because closed now blocks any repeat of finish().
        onClosed.run();
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private static final class Api33 {
        static void bind(Dialog dialog, Runnable back) {
            dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                back::run
            );
        }
    }
}
