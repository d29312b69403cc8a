/*
 * Capacitor bridge activity that registers the app's two native plugins, starts the launcher intro
 * on a fresh create and sets light system-bar icons. onNewIntent and onPause both dismiss any
 * intro still on screen, so the intro never outlives leaving the activity or the arrival of a new
 * intent.
 */
package id.elvanor.play;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate().
        registerPlugin(PlayNativePlugin.class);
        registerPlugin(PlayPushPlugin.class);
        super.onCreate(savedInstanceState);

        // Passing the saved state lets show() skip the intro when the activity is being recreated.
        LauncherIntro.show(this, savedInstanceState);

        // Keep the native system bar icons light regardless of theme.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
            getWindow(),
            getWindow().getDecorView()
        );
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intro is removed before the new intent reaches the bridge.
        LauncherIntro.dismiss(this);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        // Pausing closes the intro for good; it is not shown again on resume.
        LauncherIntro.dismiss(this);
        super.onPause();
    }
}
