// Stand-in for Firebase Cloud Messaging: Google's servers and Play services can't be had here.
// The token is made on the device (random), kept for the app while auto-init stays on, and made
// anew after auto-init was turned off and on again. Its Task completes on the main thread.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private boolean autoInit;
  private String token;

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public synchronized void setAutoInitEnabled(boolean enabled) {
    autoInit = enabled;
    if (!enabled) token = null;
  }

  public Task<String> getToken() {
    TaskCompletionSource<String> source = new TaskCompletionSource<>();
    String value;
    synchronized (this) {
      if (token == null && autoInit) {
        byte[] bytes = new byte[105];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      }
      value = token;
    }
    TaskExecutors.MAIN_THREAD.execute(() -> {
      if (value != null) source.setResult(value);
      else source.setException(new IllegalStateException("Auto-init is off"));
    });
    return source.getTask();
  }
}
