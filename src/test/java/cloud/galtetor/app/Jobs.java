/*
 * Base of the plugin tests: before each test a fresh temp folder holds a cloud folder served by
 * FileServer for alice/secret and a gallery folder given to Phone, with a Store over the same
 * activity; the server is stopped after each test.
 */
package cloud.galtetor.app;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;

import fileserver.FileServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** The app started on the phone stand-in, against the file-server stand-in on a temp folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class Jobs {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected File cloud;
    protected File gallery;
    protected FileServer server;
    protected Phone phone;
    protected Store store;

    @Before
    public void start() throws Exception {
        cloud = tmp.newFolder("cloud");
        gallery = tmp.newFolder("gallery");
        // Port 0 lets the system pick a free port, which url() reports; these credentials are the
        // ones signIn sends.
        server = new FileServer(cloud, "alice", "secret", 0);
        phone = new Phone().start(gallery);
        // Tests read and seed the app's settings through this Store and see what the plugin
        // writes.
        store = new Store(phone.activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    protected void signIn() {
        phone.ok("setAccount", opts("server", server.url(), "user", "alice", "password", "secret"));
    }

    /** Options of a call, from name and value pairs. */
    protected static String opts(Object... pairs) {
        JSObject o = new JSObject();
        // Items go in as name then value, so opts("user", "alice") gives {"user":"alice"}; an odd
        // count runs past the array and a non-String name fails the cast.
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o.toString();
    }

    protected static File write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        // Parent folders are created, so nested paths such as "Docs/a.txt" work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    protected static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    protected List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(phone.activity).getWorkInfosForUniqueWork(name).get();
    }

    /** The last progress event of a transfer. */
    protected JSObject lastProgress(String id) {
        JSObject last = null;
        synchronized (phone.events) {
            // Holds the list's lock while scanning and keeps the last event with this id, or null
            // if there is none.
            for (JSObject e : phone.events) if (id.equals(e.getString("id"))) last = e;
        }
        return last;
    }
}
