/*
 * Checks downloads, to open or to save, and picked-file uploads against the local server,
 * including the progress events kept in phone.events.
 */
package cloud.galtetor.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class TransferTest extends Jobs {
    // Over 256 KiB, so that progress is also sent before the end.
    private static final String BIG = "x".repeat(400_000);

    @Test
    public void downloadToOpenLandsInTheCacheAndOffersAViewer() throws Exception {
        signIn();
        write(cloud, "Docs/rapport final.txt", BIG);
        // Mode "open" writes into the cache, then offers a viewer.
        phone.ok("download", opts("path", "/Docs/rapport final.txt", "mode", "open", "id", "d1"));

        assertEquals(BIG, read(new File(phone.activity.getCacheDir(), "ouverts/rapport final.txt")));
        JSObject last = lastProgress("d1");
        // The final progress event has done equal to total, the full 400,000 bytes.
        assertEquals(400_000, last.getInt("done"));
        assertEquals(400_000, last.getInt("total"));
        Intent chooser = phone.started().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a FileProvider content URI, with the space encoded and read permission
        // granted.
        assertEquals(Uri.parse("content://cloud.galtetor.app.fileprovider/ouverts/rapport%20final.txt"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A missing file gives the server's 404 inside the message.
        assertEquals("Téléchargement refusé (code 404)", phone.fails("download", opts("path", "/Docs/absent.txt")));
    }

    @Test
    public void downloadToSavePublishesInDownloads() throws Exception {
        signIn();
        write(cloud, "facture.pdf", "%PDF");
        // The path may lack its leading slash; without an id, progress is keyed by that path.
        JSObject out = phone.ok("download", opts("path", "facture.pdf", "mode", "save"));

        // "saved" is the shown location, while the file lands under Download/Galtetor in the
        // gallery folder.
        assertEquals("Téléchargements/Galtetor/facture.pdf", out.getString("saved"));
        assertEquals("%PDF", read(new File(gallery, "Download/Galtetor/facture.pdf")));
        // The single entry in phone.media.pending ends at 0.
        assertEquals(List.of(0), List.copyOf(phone.media.pending.values()));
        assertEquals(4, lastProgress("facture.pdf").getInt("done"));
    }

    @Test
    public void pickedFilesAreUploadedIntoTheFolder() throws Exception {
        signIn();
        new File(cloud, "Envois").mkdir();
        File a = write(tmp.getRoot(), "phone/a.txt", BIG);
        File b = write(tmp.getRoot(), "phone/b é.txt", "B");

        // The call waits on the picker; phone.pick answers it with the chosen files.
        String id = phone.send("pickAndUpload", opts("dir", "/Envois"));
        phone.pick(a, b);
        JSObject out = phone.await(id).getJSObject("data");

        assertEquals("[\"a.txt\",\"b é.txt\"]", out.getJSONArray("uploaded").toString());
        assertEquals(BIG, read(new File(cloud, "Envois/a.txt")));
        assertEquals("B", read(new File(cloud, "Envois/b é.txt")));
        // Upload progress is keyed by "up:" and the file name.
        assertEquals(400_000, lastProgress("up:a.txt").getInt("done"));

        id = phone.send("pickAndUpload", opts("dir", "/Envois"));
        // Picking nothing resolves with an empty list rather than an error.
        phone.pick();
        assertEquals("[]", phone.await(id).getJSObject("data").getJSONArray("uploaded").toString());
    }
}
