package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import cloud.galtetor.app.MainActivity;
import cloud.galtetor.app.WebActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for what a phone adds around the app (its media store, document picker, permission
 * prompt, job scheduler and WebView provider) and for the web layer that calls the plugin. Robolectric
 * is Android here; every result comes from the app's own code. Run with a calls file:
 * mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=FILE
 * Each line is a web-layer call `METHOD {json options}` or a phone's answer: `@gallery DIR`,
 * `@pick FILE...` (alone: cancel), `@grant`, `@deny`, `@work`. Tests use the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public Media media;
    public MainActivity activity;
    public WebActivity web;
    /** The data of each "progress" event. */
    public final List<JSObject> events = new ArrayList<>();
    private final Map<String, JSObject> answers = new ConcurrentHashMap<>();
    private ShadowActivity.PermissionsRequest asked;
    private PrintStream out;
    private int next;

    /** What the phone does before the app runs, then the app's start. */
    public Phone start(File gallery) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(null);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // FileProvider keeps the paths of an earlier application.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        media = Robolectric.setupContentProvider(Media.class, "media");
        media.dir = gallery;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the place of the bridge's own "androidBridge" handler.
        new WebLayer(activity.getBridge().getWebView());
        send("addListener", "{\"eventName\":\"progress\"}");
        return this;
    }

    /** The web layer's side of the bridge: what the app sends back through it is kept. */
    private class WebLayer extends MessageHandler {
        WebLayer(WebView webView) {
            super(activity.getBridge(), webView, null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            try {
                JSObject answer = new JSObject();
                answer.put("success", error == null);
                if (error != null) answer.put("error", new JSObject(error.toString()));
                else answer.put("data", ok != null ? new JSObject(ok.toString()) : new JSObject());
                if (call.getMethodName().equals("addListener")) {
                    synchronized (events) { events.add(answer.getJSObject("data")); }
                    say("progress " + answer.getJSObject("data"));
                } else {
                    answers.put(call.getCallbackId(), answer);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.sendResponseMessage(call, ok, error);
        }
    }

    /** Sends a call as the web layer does (postMessage on "androidBridge"); returns its callbackId. */
    public String send(String method, String options) {
        String id = String.valueOf(++next);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Galtetor\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer {success, data | error} to a call that was sent. */
    public JSObject await(String id) {
        if (!waitFor(() -> answers.containsKey(id))) throw new AssertionError("no answer to call " + id);
        return answers.remove(id);
    }

    public JSObject call(String method, String options) {
        return await(send(method, options));
    }

    /** The data of a call that must succeed. */
    public JSObject ok(String method, String options) {
        JSObject answer = call(method, options);
        if (!answer.getBool("success")) throw new AssertionError(method + " failed: " + answer);
        return answer.getJSObject("data");
    }

    /** The message of a call that must fail. */
    public String fails(String method, String options) {
        JSObject answer = call(method, options);
        if (answer.getBool("success")) throw new AssertionError(method + " succeeded: " + answer);
        return answer.getJSObject("error").getString("message");
    }

    /** Answers the document picker that the app opened with these files; none: cancelled. */
    public void pick(File... files) {
        if (!waitFor(() -> waiting(Intent.ACTION_OPEN_DOCUMENT) != null)) throw new AssertionError("no picker");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = null;
        for (File f : files) {
            ClipData.Item item = new ClipData.Item(media.uri(f));
            if (data == null) {
                data = new Intent();
                data.setClipData(new ClipData("picked", new String[] { "*/*" }, item));
            } else {
                data.getClipData().addItem(item);
            }
        }
        shadowOf(activity).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** Answers the permission prompt that the app opened, as the system does. */
    public void permission(boolean grant) {
        if (!waitFor(() -> prompt() != null)) throw new AssertionError("no permission prompt");
        asked = prompt();
        String[] perms = asked.requestedPermissions;
        if (grant) shadowOf(activity.getApplication()).grantPermissions(perms);
        int[] results = new int[perms.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(perms),
            Activity.RESULT_OK, data);
    }

    /** The permission prompt that the app opened and that waits for its answer, if any. */
    private ShadowActivity.PermissionsRequest prompt() {
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        boolean showing = ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest");
        return last != asked && showing ? last : null;
    }

    /** What the app started for a result with this action and waits on, if any. */
    private Intent waiting(String action) {
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult i; (i = shadow.peekNextStartedActivityForResult()) != null; ) {
            if (action.equals(i.intent.getAction())) return i.intent;
            shadow.getNextStartedActivityForResult();
        }
        return null;
    }

    /** Runs the backup work that WorkManager holds, its constraints met; returns the states. */
    public List<String> work() throws Exception {
        WorkManager wm = WorkManager.getInstance(activity);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(activity);
        List<String> states = new ArrayList<>();
        for (String name : new String[] { "galtetor-backup-now", "galtetor-backup" }) {
            for (WorkInfo info : wm.getWorkInfosForUniqueWork(name).get()) {
                if (info.getState() != WorkInfo.State.ENQUEUED) continue;
                if (name.equals("galtetor-backup")) driver.setPeriodDelayMet(info.getId());
                driver.setAllConstraintsMet(info.getId());
                states.add(name + " " + wm.getWorkInfoById(info.getId()).get().getState());
            }
        }
        return states;
    }

    /** The activities the app started since the last look, oldest first; the prompt left out. */
    public List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) all.add(0, i);
        }
        return all;
    }

    /** Launches an activity of the app's own, as Android does for the intent it started. */
    public WebActivity launch(Intent intent) {
        return web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** The page that the open WebActivity shows. */
    public WebView page() {
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Lets the main looper run until done holds, for 20 s at most. */
    public static boolean waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private void say(String line) {
        if (out != null) out.println(line);
    }

    // --- The calls file ------------------------------------------------------

    @Test
    public void run() throws Exception {
        out = System.out;
        start(Files.createTempDirectory("gallery").toFile());
        List<String[]> pending = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            say("> " + line);
            switch (words[0]) {
                case "@gallery": media.dir = new File(rest); break;
                case "@pick": pick(rest.isEmpty() ? new File[0]
                    : Arrays.stream(rest.split("\\s+")).map(File::new).toArray(File[]::new)); break;
                case "@grant": permission(true); break;
                case "@deny": permission(false); break;
                case "@work": work().forEach(s -> say("work " + s)); break;
                default: pending.add(new String[] { send(words[0], rest.isEmpty() ? "{}" : rest), words[0] });
            }
            // Until each call is answered, or the app waits on the phone (picker, prompt).
            waitFor(() -> pending.stream().allMatch(w -> answers.containsKey(w[0]))
                || waiting(Intent.ACTION_OPEN_DOCUMENT) != null || prompt() != null);
            for (String[] w : new ArrayList<>(pending)) {
                JSObject answer = answers.remove(w[0]);
                if (answer == null) continue;
                pending.remove(w);
                say(answer.getBool("success") ? w[1] + " -> " + answer.getJSObject("data")
                    : w[1] + " !! " + answer.getJSObject("error").getString("message"));
            }
            for (Intent i : started()) {
                say("started " + describe(i));
                Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (inner != null) say("  inner " + describe(inner));
                if (i.getComponent() != null && i.getComponent().getClassName().equals(WebActivity.class.getName())) {
                    launch(i);
                    ShadowWebView page = shadowOf(page());
                    say("  WebActivity \"" + web.getTitle() + "\" loaded " + page.getLastLoadedUrl()
                        + (page.getLastAdditionalHttpHeaders().containsKey("Authorization") ? " with" : " without")
                        + " Authorization");
                }
            }
            if (web != null && web.isFinishing()) {
                say("  WebActivity finished");
                web = null;
            }
        }
        for (String[] w : pending) say(w[1] + " ?? no answer");
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getComponent() != null) s.append(" ").append(i.getComponent().getShortClassName());
        if (i.getType() != null) s.append(" type=").append(i.getType());
        if (i.getData() != null) s.append(" data=").append(i.getData());
        Bundle extras = i.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) {
                if (!k.equals(Intent.EXTRA_INTENT)) s.append(" ").append(k).append("=").append(extras.get(k));
            }
        }
        return s.toString();
    }

    // --- The media store ---------------------------------------------------------

    /**
     * The phone's media store over a folder (the gallery): its images and videos, the Downloads
     * entries that download "save" writes under Download/Galtetor, and the files a picker hands over.
     */
    public static class Media extends ContentProvider {
        public File dir;
        /** is_pending of each Downloads entry. */
        public final Map<Uri, Integer> pending = new ConcurrentHashMap<>();
        private final List<File> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        private synchronized long id(File f) {
            if (!rows.contains(f)) rows.add(f);
            return rows.indexOf(f) + 1;
        }

        /** The content URI that the picker hands over for a file. */
        public Uri uri(File f) {
            return ContentUris.withAppendedId(Uri.parse("content://media/picked"), id(f));
        }

        private synchronized File file(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        private static String mime(File f) {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            return type != null ? type : "application/octet-stream";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<File> found = new ArrayList<>();
            List<String> path = uri.getPathSegments();
            if (path.size() == 3 && path.get(2).equals("media")) {
                // Images or Video of the gallery, "date_added > ?", "date_added ASC".
                String kind = path.get(1).equals("images") ? "image/" : "video/";
                File[] all = dir.listFiles();
                for (File f : all == null ? new File[0] : all) {
                    if (f.isFile() && mime(f).startsWith(kind)
                            && (selection == null || f.lastModified() / 1000 > Long.parseLong(args[0]))) found.add(f);
                }
                found.sort(Comparator.comparingLong(f -> f.lastModified() / 1000));
            } else {
                found.add(file(uri));
            }
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : found) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: row[i] = id(f); break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = f.getName(); break;
                        case MediaStore.MediaColumns.SIZE: row[i] = f.length(); break;
                        case MediaStore.MediaColumns.DATE_ADDED: row[i] = f.lastModified() / 1000; break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[i] = mime(f); break;
                        default: row[i] = null;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File f = new File(dir, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) return null;
            Uri entry = ContentUris.withAppendedId(uri, id(f));
            pending.put(entry, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            return entry;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            pending.put(uri, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
