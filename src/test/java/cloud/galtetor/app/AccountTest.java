/*
 * Exercises account handling through the plugin calls setAccount, getAccount and logout against
 * the local file server, checking what lands in Store, the backup work queue, the server's view of
 * the credentials and the WebView cookies.
 */
package cloud.galtetor.app;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import androidx.work.WorkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class AccountTest extends Jobs {
    @Test
    public void setAccountStoresAndSchedulesBackup() throws Exception {
        // Without a password setAccount is refused and leaves nothing stored: the user stays
        // empty.
        assertEquals("Compte incomplet", phone.fails("setAccount", opts("server", server.url(), "user", "alice")));
        assertFalse(store.loggedIn());
        assertEquals("", store.user());

        // Backup is switched on before signing in, so the enqueued galtetor-backup work below
        // comes from setAccount itself.
        store.setBackup(true, true, "Photos");
        // The trailing "//" is stripped: getAccount below reports exactly server.url().
        phone.ok("setAccount", opts("server", server.url() + "//", "user", "alice", "password", "secret"));
        assertEquals("secret", store.password());
        assertEquals(WorkInfo.State.ENQUEUED, work("galtetor-backup").get(0).getState());
        assertEquals(opts("loggedIn", true, "server", server.url(), "user", "alice"), phone.ok("getAccount", "{}").toString());
    }

    @Test
    public void logoutRevokesThePasswordAndErasesAll() throws Exception {
        signIn();
        store.setBackup(true, false, "Photos");
        BackupWorker.schedule(phone.activity);
        CookieManager.getInstance().setCookie(server.url(), "session=1");

        phone.ok("logout", "{}");
        // Logout revokes the app password on the server, which then answers 401 to any request, so
        // these old credentials fail.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/remote.php/dav/files/alice/").openConnection();
        c.setRequestProperty("Authorization", "Basic YWxpY2U6c2VjcmV0");
        assertEquals(401, c.getResponseCode());
        assertFalse(store.loggedIn());
        assertFalse(store.backupOn());
        assertEquals(WorkInfo.State.CANCELLED, work("galtetor-backup").get(0).getState());
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void logoutClearsAllWhenTheServerIsUnreachable() {
        signIn();
        // With the server down the revocation cannot succeed, yet logout still resolves and clears
        // the local account.
        server.stop();
        phone.ok("logout", "{}");
        assertFalse(store.loggedIn());
        assertEquals("", store.server());
    }
}
