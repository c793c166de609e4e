/*
 * Replaces ServiceWorkerController.getInstance() with a controller whose methods do nothing, so
 * Capacitor's Bridge can start under Robolectric.
 */
package com.ellelix.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance(),
 * which Capacitor's Bridge calls, would throw. This returns a plain controller that does nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers get null settings, so the bridge code that reaches this path must cope
                // with no service-worker settings.
                return null;
            }

            @Override
            public void setServiceWorkerClient(final ServiceWorkerClient client) {
            }
        };
    }
}
