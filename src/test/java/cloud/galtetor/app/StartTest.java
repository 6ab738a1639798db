package cloud.galtetor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends Jobs {
    @Test
    public void bridgeLoadsPluginAndAnswersTheWebLayer() throws Exception {
        assertNotNull(phone.activity.getBridge().getPlugin("Galtetor").getInstance());
        store.setAccount("https://cloud.example", "alice", "secret");
        ShadowWebView web = shadowOf(phone.activity.getBridge().getWebView());
        phone.send("getAccount", "{}");
        String js = null;
        for (int i = 0; i < 1000 && (js == null || !js.contains("getAccount")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            js = web.getLastEvaluatedJavascript();
        }
        assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
        assertTrue(js, js.contains("\"data\":{\"loggedIn\":true,\"server\":\"https:\\/\\/cloud.example\",\"user\":\"alice\"}"));
    }
}
