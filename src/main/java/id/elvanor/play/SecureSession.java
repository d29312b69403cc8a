package id.elvanor.play;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account's stored values (token, state, verifier, loginAt), kept in the app's
 * private storage.
 */
final class SecureSession {
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    SecureSession(Context context) {
        preferences = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE);
    }

    // An absent value reads as "".
    String get(String key) {
        return preferences.getString(key, "");
    }

    void put(String key, String value) {
        synchronized (LOCK) {
            preferences.edit().putString(key, value).commit();
        }
    }

    void remove(String... keys) {
        synchronized (LOCK) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : keys) editor.remove(key);
            editor.commit();
        }
    }

    // Removes the value only while it still equals the given one, so a newer sign-in survives.
    void removeIfMatches(String key, String value) {
        synchronized (LOCK) {
            if (get(key).equals(value)) preferences.edit().remove(key).commit();
        }
    }
}
