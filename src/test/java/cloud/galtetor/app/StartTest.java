/*
 * Starts the app through its Capacitor bridge and checks that the Galtetor plugin is loaded and
 * that a call from the web layer is answered by JavaScript run in the bridge's WebView.
 */
package cloud.galtetor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import phone.Phone;

public class StartTest extends Jobs {
    @Test
    public void bridgeLoadsPluginAndAnswersTheWebLayer() throws Exception {
        assertNotNull(phone.activity.getBridge().getPlugin("Galtetor").getInstance());
        store.setAccount("https://cloud.example", "alice", "secret");
        ShadowWebView web = shadowOf(phone.activity.getBridge().getWebView());
        phone.send("getAccount", "{}");
        // The reply is evaluated later, so the test polls until the getAccount answer appears.
        Phone.waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("getAccount"));
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
        // The slashes in the server address come escaped as \/ in the JSON.
        assertTrue(js, js.contains("\"data\":{\"loggedIn\":true,\"server\":\"https:\\/\\/cloud.example\",\"user\":\"alice\"}"));
    }
}
