package cloud.galtetor.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class BackupWorker extends Worker {
    private static final String PERIODIC = "galtetor-backup";
    private static final String NOW = "galtetor-backup-now";

    public BackupWorker(Context c, WorkerParameters p) { super(c, p); }

    /** Réseau requis : Wi-Fi (non mesuré) si "Wi-Fi seulement", sinon n'importe quel réseau. */
    private static Constraints constraints(Store s) {
        return new Constraints.Builder()
                .setRequiredNetworkType(s.wifiOnly() ? NetworkType.UNMETERED
                                                    : NetworkType.CONNECTED)
                .build();
    }

    /** Planifie (ou retire) la vérification périodique selon le réglage. */
    public static void schedule(Context ctx) {
        Store s = new Store(ctx);
        WorkManager wm = WorkManager.getInstance(ctx);
        if (!s.backupOn() || !s.loggedIn()) {
            wm.cancelUniqueWork(PERIODIC);
            wm.cancelUniqueWork(NOW);
            return;
        }
        // Fifteen minutes is WorkManager's minimum interval for periodic work.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(BackupWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints(s)).build();
        // UPDATE : met à jour la contrainte réseau si le réglage Wi-Fi change.
        wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, req);
    }

    /** Déclenche une sauvegarde immédiate ("Sauvegarder maintenant"). */
    public static void runNow(Context ctx) {
        Store s = new Store(ctx);
        if (!s.backupOn() || !s.loggedIn()) return;
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setConstraints(constraints(s)).build();
        // KEEP ignores repeated taps while a run is still pending or in progress.
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, req);
    }

    private static final class Item {
        String name; Uri uri; long size; long added; String mime;
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Store s = new Store(ctx);
        // Settings may have changed since the work was enqueued.
        if (!s.backupOn() || !s.loggedIn()) return Result.success(); // rien à faire
        try {
            List<Item> items = new ArrayList<>();
            collect(ctx.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, s.lastTs(), items);
            collect(ctx.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, s.lastTs(), items);
            // Each query is ordered, but the image and video lists are appended one after the
            // other. This global sort keeps recorded timestamps increasing, so lastTs never jumps
            // past an item that has not been handled.
            items.sort((a, b) -> Long.compare(a.added, b.added));

            // Eight minutes (480000 ms) keeps a pass under WorkManager's ten-minute limit for a
            // single run; whatever remains is picked up by the next pass.
            final int MAX_RUN_MS = 8 * 60 * 1000; // ~8 min/passe
            // This cache is scoped to one pass, so each folder gets at most one MKCOL per pass.
            HashSet<String> ensured = new HashSet<>();
            // Locale.US keeps the digits ASCII; formatting uses the device's default time zone.
            SimpleDateFormat fy = new SimpleDateFormat("yyyy", Locale.US);
            SimpleDateFormat fm = new SimpleDateFormat("MM", Locale.US);
            long t0 = System.currentTimeMillis();

            for (Item it : items) {
                // Every item before this one is handled, so lastTs moves to the second before it:
                // breaking here, or failing on it, leaves it and the others of its second to the
                // next pass.
                s.setLastTs(it.added - 1);
                if (isStopped() || System.currentTimeMillis() - t0 > MAX_RUN_MS) break; // reprendra à la prochaine passe
                // DATE_ADDED is in seconds, while Date expects milliseconds.
                Date d = new Date(it.added * 1000L);
                String folder = s.backupDir() + "/" + fy.format(d) + "/" + fm.format(d);
                ensureFolders(s, folder, ensured);

                String dest = s.davRoot() + Store.encodePath(folder + "/" + it.name);
                s.setCurrent(it.name); // fichier en cours
                boolean there = alreadyThere(s, dest, it.size);
                // A file of this name but of another size is another file: it stays, and this one
                // goes beside it, its name prefixed with its row id.
                if (!there && alreadyThere(s, dest, 0)) {
                    dest = s.davRoot() + Store.encodePath(folder + "/" + ContentUris.parseId(it.uri) + "-" + it.name);
                    there = alreadyThere(s, dest, it.size);
                }
                if (!there) { // idempotent : ne renvoie pas un fichier déjà présent
                    upload(ctx.getContentResolver(), s, dest, it);
                }
                // The timestamp is saved after every item, skipped ones included, so an
                // interrupted pass resumes at the first second not yet finished.
                s.setLastTs(it.added);
                s.addCount();
            }
            s.setCurrent("");
            s.setRun(System.currentTimeMillis(), "");
            return Result.success();
        } catch (SecurityException se) {
            // SecurityException is treated as the media-read permission being missing.
            s.setRun(System.currentTimeMillis(), "Autorisation d'accès aux photos refusée");
            return Result.failure(); // inutile de réessayer sans permission
        } catch (Exception e) {
            s.setCurrent("");
            s.setRun(System.currentTimeMillis(), e.getMessage() == null ? e.toString() : e.getMessage());
            return Result.retry(); // WorkManager retentera avec backoff
        }
    }

    private static void collect(ContentResolver cr, Uri col, long since, List<Item> out) {
        String[] proj = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.MIME_TYPE };
        // The strict "greater than" excludes items whose timestamp equals the recorded lastTs.
        try (Cursor c = cr.query(col, proj, MediaStore.MediaColumns.DATE_ADDED + " > ?",
                new String[]{ String.valueOf(since) }, MediaStore.MediaColumns.DATE_ADDED + " ASC")) {
            if (c == null) return;
            while (c.moveToNext()) {
                Item it = new Item();
                it.uri = ContentUris.withAppendedId(col, c.getLong(0));
                // Falls back to the row ID when the name is null, so the file still gets a name.
                it.name = c.getString(1) == null ? "media-" + c.getLong(0) : c.getString(1);
                it.size = c.getLong(2);
                it.added = c.getLong(3);
                it.mime = c.getString(4);
                out.add(it);
            }
        }
    }

    private static void ensureFolders(Store s, String path, Set<String> done) throws IOException {
        StringBuilder p = new StringBuilder();
        for (String seg : path.split("/")) {
            // Skips the empty segments left by a leading slash or by doubled slashes.
            if (seg.isEmpty()) continue;
            p.append('/').append(seg);
            String folder = p.toString();
            if (done.contains(folder)) continue;
            Request r = new Request.Builder().url(s.davRoot() + Store.encodePath(folder))
                    .header("Authorization", s.basic()).header("User-Agent", Store.UA)
                    .method("MKCOL", null).build();
            try (Response resp = Store.http().newCall(r).execute()) {
                int c = resp.code();
                // A folder is recorded only after MKCOL is accepted, so a folder that failed is
                // tried again next time.
                if (c != 201 && c != 405) { // 405 = déjà existant, c'est OK
                    throw new IOException("Création du dossier « " + folder + " » impossible (code " + c + ")");
                }
            }
            done.add(folder);
        }
    }

    private static boolean alreadyThere(Store s, String dest, long size) throws IOException {
        Request r = new Request.Builder().url(dest).head()
                .header("Authorization", s.basic()).header("User-Agent", Store.UA).build();
        try (Response resp = Store.http().newCall(r).execute()) {
            // Any status other than 200 means the file has to be sent.
            if (resp.code() != 200) return false;
            String len = resp.header("Content-Length"); // absent ou taille inconnue → considéré comme présent
            if (len == null || size <= 0) return true;
            // A size mismatch means another file, so this one is sent beside it.
            try { return Long.parseLong(len) == size; } catch (NumberFormatException e) { return true; }
        }
    }

    private static void upload(ContentResolver cr, Store s, String dest, Item it) throws IOException {
        final MediaType type = MediaType.parse(it.mime == null ? "application/octet-stream" : it.mime);
        RequestBody body = new RequestBody() {
            @Override public MediaType contentType() { return type; }
            // -1 tells OkHttp the length is unknown, so the body is sent chunked.
            @Override public long contentLength() { return it.size > 0 ? it.size : -1; }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                // The stream is opened inside writeTo, so each write of the body reopens it.
                try (InputStream in = cr.openInputStream(it.uri)) { // content:// Android, ouvert à la demande
                    if (in == null) throw new IOException("Fichier illisible : " + it.name);
                    try (Source src = Okio.source(in)) { sink.writeAll(src); } // copie en streaming
                }
            }
        };
        Request req = new Request.Builder().url(dest).put(body)
                .header("Authorization", s.basic()).header("User-Agent", Store.UA)
                .header("X-OC-Mtime", String.valueOf(it.added)) // conserve l'horodatage d'origine
                .build();
        try (Response resp = Store.http().newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("Envoi de « " + it.name + " » refusé (code " + resp.code() + ")");
            }
        }
    }
}
