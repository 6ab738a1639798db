package phone;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the part of a phone's WebView provider that Robolectric lacks: the
 * ServiceWorkerController that Capacitor's bridge asks for on API 24+. It keeps the client it is
 * given; no service worker ever runs here, so nothing calls it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static ServiceWorkerController instance;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new ServiceWorkerController() {
                private ServiceWorkerClient client;

                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    this.client = client;
                }
            };
        }
        return instance;
    }
}
