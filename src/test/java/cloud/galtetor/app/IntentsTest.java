/*
 * Checks the plugin calls that leave the app's page: sharing text through a chooser, opening a
 * page in WebActivity with or without the account header, closing it, and handing a link to an
 * outside viewer.
 */
package cloud.galtetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class IntentsTest extends Jobs {
    @Test
    public void shareTextOffersTheText() {
        // The send intent is wrapped in a chooser whose title is the given title.
        phone.ok("shareText", opts("text", "Regarde ce lien", "title", "Partager le lien"));
        Intent chooser = phone.started().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Partager le lien", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Regarde ce lien", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openWebShowsThePageInTheAppAndCloseWebClosesIt() {
        signIn();
        phone.ok("openWeb", opts("url", server.url() + "/apps/files", "title", "Fichiers"));
        // The intent recorded by openWeb is used to create the WebActivity, whose WebView
        // phone.page() returns.
        WebActivity web = phone.launch(phone.started().get(0));
        assertEquals("Fichiers", web.getTitle().toString());
        assertEquals(server.url() + "/apps/files", shadowOf(phone.page()).getLastLoadedUrl());
        // The account server's page is loaded with the same Basic value that Store holds.
        assertEquals(store.basic(), shadowOf(phone.page()).getLastAdditionalHttpHeaders().get("Authorization"));

        phone.ok("closeWeb", "{}");
        // closeWeb posts finish through runOnUiThread, so the main looper must run before
        // isFinishing turns true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());

        phone.ok("openWeb", opts("url", server.url() + "/login/v2/flow"));
        phone.launch(phone.started().get(0));
        // The login-flow page on the same server opens without the Authorization header.
        assertNull(shadowOf(phone.page()).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("Adresse manquante", phone.fails("openWeb", "{}"));
    }

    @Test
    public void linksInThePageKeepTheHeaderOnlyOnTheSameHost() {
        signIn();
        phone.ok("openWeb", opts("url", server.url() + "/apps/files"));
        phone.launch(phone.started().get(0));
        WebView view = phone.page();
        ShadowWebView page = shadowOf(view);

        // A link on the account's host is taken over and reloaded with the header; another host
        // returns false, so the WebView loads it itself, without credentials.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(view, link(server.url() + "/apps/photos")));
        assertEquals(server.url() + "/apps/photos", page.getLastLoadedUrl());
        assertEquals(store.basic(), page.getLastAdditionalHttpHeaders().get("Authorization"));
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(view, link("https://ailleurs.example/")));
    }

    @Test
    public void openExternalStartsAViewer() {
        phone.ok("openExternal", opts("url", "https://example.org/doc"));
        Intent view = phone.started().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/doc"), view.getData());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // handles an intent, which is how the unknown "nulle-part" scheme reaches the error
        // message.
        shadowOf(phone.activity.getApplication()).checkActivities(true);
        assertEquals("Impossible d'ouvrir le lien", phone.fails("openExternal", opts("url", "nulle-part:x")));
    }

    /**
     * Only getUrl matters to WebActivity's check; the other answers describe a plain main-frame
     * GET from a tap.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
