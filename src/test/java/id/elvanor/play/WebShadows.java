/*
 * Robolectric shadows that record web message listener registrations in two static maps keyed by
 * listener name. They also answer feature checks and service worker setup. Tests read the maps to
 * post messages to a page's listener directly. Nothing here clears the maps between tests, so an
 * entry lasts until its name is registered again or removed.
 */
package id.elvanor.play;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider: these stand in for the parts the app's pages use. */
public class WebShadows {
    /** Web message listeners by WebView and name, as a page would reach them. */
    public static final Map<String, WebViewCompat.WebMessageListener> listeners = new ConcurrentHashMap<>();
    /**
     * The WebView each listener name was last registered on, passed along with posted messages.
     */
    public static final Map<String, WebView> views = new ConcurrentHashMap<>();

    /**
     * The controller returns no settings and drops any client it is given.
     */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Only the web message listener feature reports as supported; every other feature check gives
     * false.
     */
    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Messages {
        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            // Keyed by name alone, so a later registration under the same name replaces the
            // earlier one; the allowed origins are not kept, so any origin check happens in the
            // listener.
            listeners.put(name, listener);
            views.put(name, view);
        }

        @Implementation
        protected static void removeWebMessageListener(WebView view, String name) {
            // Removes the listener only if that view still holds the name, so closing an old page
            // cannot drop a newer page's listener; the views entry stays.
            if (views.get(name) == view) listeners.remove(name);
        }
    }
}
