/*
 * Checks the request and thumb calls: arbitrary HTTP requests to the server, with the account's
 * Authorization added only for the account's own server, and previews returned as data URLs.
 */
package cloud.galtetor.app;

import static org.junit.Assert.*;

import android.util.Base64;

import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

public class RequestTest extends Jobs {
    private String dav() {
        return server.url() + "/remote.php/dav/files/alice";
    }

    @Test
    public void requestReachesTheServerWithTheAccount() throws Exception {
        signIn();
        write(cloud, "Docs/a.txt", "A");
        write(cloud, "Docs/b c.txt", "B");
        // The lowercase "propfind" still gets 207 although the server matches methods exactly, so
        // the method goes out in upper case.
        JSObject res = phone.ok("request", opts("method", "propfind", "url", dav() + "/Docs",
            "headers", new JSObject().put("Depth", "1")));
        assertEquals(207, res.getInt("status"));
        // Names come back percent-encoded, a space as %20.
        assertTrue(res.getString("body").contains("/Docs/a.txt") && res.getString("body").contains("/Docs/b%20c.txt"));
        // Header names are returned in lower case, although the server sets "Content-Type".
        assertTrue(res.getJSObject("headers").getString("content-type").startsWith("application/xml"));

        phone.ok("request", opts("method", "PUT", "url", dav() + "/Docs/new.txt", "body", "texte",
            "headers", new JSObject().put("Content-Type", "text/plain")));
        assertEquals("texte", read(new File(cloud, "Docs/new.txt")));

        assertEquals("Adresse manquante", phone.fails("request", opts("method", "GET")));
        // Port 1 on the loopback address is closed, so the connection fails.
        assertTrue(phone.fails("request", opts("url", "http://127.0.0.1:1/")).startsWith("Serveur injoignable : "));
    }

    @Test
    public void authorizationGoesOnlyToTheAccountsServer() throws Exception {
        signIn();
        // Starts like the server's address but names another host after "@".
        String lookalike = server.url() + "@" + server.url().substring(7) + "/remote.php/dav/files/alice";
        assertEquals(401, phone.ok("request", opts("method", "PROPFIND", "url", lookalike)).getInt("status"));
        assertEquals(207, phone.ok("request", opts("method", "PROPFIND", "url", dav())).getInt("status"));
    }

    @Test
    public void bodylessMethodsThatNeedABodyGetAnEmptyOne() throws Exception {
        signIn();
        // A PUT with no body still creates an empty file (201).
        assertEquals(201, phone.ok("request", opts("method", "PUT", "url", dav() + "/vide.txt")).getInt("status"));
        assertEquals(0, new File(cloud, "vide.txt").length());
        // The server answers 405 to these methods, so getting that status back shows the request
        // reached it rather than failing in the app.
        for (String m : new String[] { "POST", "PATCH", "PROPPATCH", "REPORT" }) {
            assertEquals(m, 405, phone.ok("request", opts("method", m, "url", dav() + "/vide.txt")).getInt("status"));
        }
    }

    @Test
    public void thumbIsTheServersPreviewAsADataUrl() throws Exception {
        signIn();
        new File(cloud, "Photos").mkdirs();
        // A 40 x 20 image: for size 16 the server scales by max(16/40, 16/20) = 0.8 to 32 x 16,
        // then crops the centre to 16 x 16.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "Photos/p.png"));
        write(cloud, "Photos/notes.txt", "pas une image");
        String body = phone.ok("request", opts("method", "PROPFIND", "url", dav() + "/Photos",
            "headers", new JSObject().put("Depth", "1"))).getString("body");

        String url = phone.ok("thumb", opts("fileId", fileId(body, "p.png"), "size", 16)).getString("url");
        assertTrue(url.startsWith("data:image/png;base64,"));
        // 22 is the length of "data:image/png;base64,".
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.decode(url.substring(22), Base64.DEFAULT)));
        assertEquals(16, img.getWidth());
        assertEquals(16, img.getHeight());
        // notes.txt is not readable as an image, so the server answers 404.
        assertEquals("Pas d'aperçu", phone.fails("thumb", opts("fileId", fileId(body, "notes.txt"))));
    }

    private static String fileId(String multistatus, String name) {
        // Takes the first oc:fileid after the entry whose href ends in this name; the server
        // writes the href before the id within an entry.
        Matcher m = Pattern.compile(Pattern.quote(name) + "</d:href>.*?<oc:fileid>(\\d+)").matcher(multistatus);
        assertTrue(m.find());
        return m.group(1);
    }
}
