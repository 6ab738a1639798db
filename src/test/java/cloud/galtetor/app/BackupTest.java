/*
 * Drives photo backup end to end: setBackup checks the media permissions and settings, then the
 * scheduled work reads the phone's gallery and PUTs new items to the account under dir/year/month,
 * recording the newest time, a count and the last error in Store.
 */
package cloud.galtetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import com.getcapacitor.JSObject;

import java.io.File;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;

public class BackupTest extends Jobs {
    /**
     * Kept in sorted order, because the first test sorts the requested permissions before
     * comparing them with this array.
     */
    private static final String[] MEDIA = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };

    /**
     * Stamps the file at noon UTC on the given day; that time picks the year/month folder and is
     * what lastTs is compared with, so "2021-03-15" goes to 2021/03.
     */
    private File photo(String name, String text, String date) throws Exception {
        File f = write(gallery, name, text);
        f.setLastModified(Instant.parse(date + "T12:00:00Z").toEpochMilli());
        return f;
    }

    private void grant() {
        // Grants both permissions up front so setBackup resolves without a prompt.
        shadowOf(phone.activity.getApplication()).grantPermissions(MEDIA);
    }

    private void enable() {
        grant();
        // includeExisting true resets lastTs to 0, so photos already in the gallery are sent too.
        phone.ok("setBackup", opts("enabled", true, "wifiOnly", false, "dir", "Sauvegarde", "includeExisting", true));
    }

    @Test
    public void enablingAsksForThePhotosThenSchedules() throws Exception {
        signIn();
        String settings = opts("enabled", true, "wifiOnly", false, "dir", "Photos");
        // send starts the call without waiting, so the permission prompt can be answered before
        // await.
        String id = phone.send("setBackup", settings);
        phone.permission(false);
        assertEquals("Autorisation d'accès aux photos refusée", phone.await(id).getJSObject("error").getString("message"));
        assertFalse(store.backupOn());

        id = phone.send("setBackup", settings);
        phone.permission(true);
        JSObject out = phone.await(id).getJSObject("data");
        String[] asked = shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions;
        Arrays.sort(asked);
        assertArrayEquals(MEDIA, asked);
        assertTrue(out.getBool("enabled") && out.getBool("permission"));
        assertEquals("Photos", out.getString("dir"));
        // wifiOnly false gives the periodic job a CONNECTED constraint, and enabling also queues a
        // one-off galtetor-backup-now run.
        assertEquals(NetworkType.CONNECTED, work("galtetor-backup").get(0).getConstraints().getRequiredNetworkType());
        assertEquals(WorkInfo.State.ENQUEUED, work("galtetor-backup-now").get(0).getState());

        // After the queued work has run, backupNow queues the one-off job again.
        phone.work();
        phone.ok("backupNow", "{}");
        assertEquals(WorkInfo.State.ENQUEUED, work("galtetor-backup-now").get(0).getState());
    }

    @Test
    public void settingsKeepTheirFolderAndReferenceTimeRules() throws Exception {
        signIn();
        grant();
        // Spaces and leading or trailing slashes are trimmed from the folder; without
        // includeExisting, lastTs starts at the current time, so older photos are left out.
        phone.ok("setBackup", opts("enabled", true, "dir", " /Photos/Téléphone/ "));
        assertEquals("Photos/Téléphone", store.backupDir());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - store.lastTs()) < 60);

        store.setLastTs(5);
        // A blank folder falls back to "Photos du téléphone", re-enabling an active backup keeps
        // lastTs, and wifiOnly true needs an unmetered network.
        phone.ok("setBackup", opts("enabled", true, "dir", "  ", "wifiOnly", true));
        assertEquals("Photos du téléphone", store.backupDir());
        assertEquals(5, store.lastTs());
        assertEquals(NetworkType.UNMETERED, work("galtetor-backup").get(0).getConstraints().getRequiredNetworkType());

        // Off then on with includeExisting brings lastTs back to 0.
        phone.ok("setBackup", opts("enabled", false));
        phone.ok("setBackup", opts("enabled", true, "includeExisting", true));
        assertEquals(0, store.lastTs());
    }

    @Test
    public void workSendsNewPhotosAndVideosIntoYearAndMonthFolders() throws Exception {
        signIn();
        File img = photo("IMG_1.jpg", "jpeg", "2021-03-15");
        File vid = photo("VID_2.mp4", "video", "2021-04-15");
        enable();

        assertEquals("galtetor-backup-now SUCCEEDED", phone.work().get(0));
        File sent = new File(cloud, "Sauvegarde/2021/03/IMG_1.jpg");
        assertEquals("jpeg", read(sent));
        // The sent copy keeps the phone file's modification time, which the server sets from the
        // X-OC-Mtime header.
        assertEquals(img.lastModified(), sent.lastModified());
        assertEquals("video", read(new File(cloud, "Sauvegarde/2021/04/VID_2.mp4")));
        // lastTs is the newest item's time in seconds, here the video's 2021-04-15T12:00:00Z.
        assertEquals(vid.lastModified() / 1000, store.lastTs());
        assertEquals(2, store.count());
        assertEquals("", store.lastError());
    }

    @Test
    public void workSkipsCopiesOfTheSameSizeKeepsOtherFilesAndResumesAfterARefusal() throws Exception {
        signIn();
        photo("same.jpg", "AAAA", "2021-03-15");
        File other = photo("other.jpg", "BBBB", "2021-03-16");
        // Added in the same second as other.jpg.
        photo("late.mp4", "CCCC", "2021-03-16");
        // Same size as same.jpg (4 bytes), so that photo is taken as already sent and left
        // untouched.
        write(cloud, "Sauvegarde/2021/03/same.jpg", "aaaa");
        // Different size from other.jpg, so the remote file is kept and the photo goes up under
        // its media id as a prefix.
        write(cloud, "Sauvegarde/2021/03/other.jpg", "b");
        // A folder where the video should go: its PUT is refused.
        File block = new File(cloud, "Sauvegarde/2021/03/late.mp4");
        block.mkdirs();
        enable();

        // The refused PUT leaves the one-off job ENQUEUED for another run instead of SUCCEEDED.
        assertEquals("galtetor-backup-now ENQUEUED", phone.work().get(0));
        assertEquals("aaaa", read(new File(cloud, "Sauvegarde/2021/03/same.jpg")));
        assertEquals("b", read(new File(cloud, "Sauvegarde/2021/03/other.jpg")));
        long id = ContentUris.parseId(phone.media.uri(other));
        assertEquals("BBBB", read(new File(cloud, "Sauvegarde/2021/03/" + id + "-other.jpg")));
        // The server answers 405 to a PUT onto a folder, and that code ends the recorded error.
        assertTrue(store.lastError(), store.lastError().endsWith("(code 405)"));

        block.delete();
        phone.work();
        // The rerun still sends late.mp4 although it carries the same second as other.jpg.
        assertEquals("CCCC", read(new File(cloud, "Sauvegarde/2021/03/late.mp4")));
        assertEquals(other.lastModified() / 1000, store.lastTs());
    }
}
