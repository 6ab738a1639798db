/*
 * Bridges the web layer to native Android work for one file-server account: HTTP requests,
 * previews, downloads that open in a viewer or land in Downloads, multi-file upload from the
 * system picker, sharing, an in-app browser and photo-backup settings. Every method reads account
 * and backup settings through the store field created in load, so load must run before any plugin
 * method. Network work runs on a four-thread pool, and the PluginCall is settled from there.
 * Download and upload report bytes through "progress" events keyed by an id. Enabling backup may
 * detour through a permission request whose callback finishes the change.
 */
package cloud.galtetor.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

/**
 * Capacitor plugin exposed to the web layer as "Galtetor". The "media" alias holds the per-type
 * read permissions used from Android 13 on, and "storage" holds the older single read permission.
 * mediaAlias picks one of them at run time.
 */
@CapacitorPlugin(
    name = "Galtetor",
    permissions = {
        @Permission(alias = "media", strings = { "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO" }),
        @Permission(alias = "storage", strings = { "android.permission.READ_EXTERNAL_STORAGE" })
    }
)
public class GaltetorPlugin extends Plugin {

    // Assigned in load, so it is null until the bridge has loaded the plugin.
    private Store store;
    // Blocking OkHttp calls run here, off the thread that delivers plugin calls; up to four
    // requests can be in flight at once.
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    @Override
    public void load() {
        store = new Store(getContext());
    }

    // --- Compte ----------------------------------------------------------

    @PluginMethod
    public void getAccount(PluginCall call) {
        // The password is deliberately left out; only the login state, server and user name go
        // back to the web layer.
        JSObject out = new JSObject();
        out.put("loggedIn", store.loggedIn());
        out.put("server", store.server());
        out.put("user", store.user());
        call.resolve(out);
    }

    @PluginMethod
    public void setAccount(PluginCall call) {
        // Trailing slashes are cut so later concatenations such as server + "/ocs/..." never
        // produce a double slash.
        String server = trimSlash(call.getString("server", ""));
        String user = call.getString("user", "");
        String password = call.getString("password", "");
        // All three values are required, and an empty string counts as missing because each
        // getString defaults to "".
        if (server.isEmpty() || user.isEmpty() || password.isEmpty()) {
            call.reject("Compte incomplet");
            return;
        }
        store.setAccount(server, user, password);
        // Rescheduled on every account change so the backup job follows the new credentials.
        BackupWorker.schedule(getContext());
        call.resolve();
    }

    @PluginMethod
    public void logout(PluginCall call) {
        // On tente de supprimer le mot de passe d'application côté serveur,
        // puis on oublie tout en local dans tous les cas.
        String server = store.server();
        // Server and credentials are read before going async because store.clear below erases
        // them; the captured copies are what the background request uses.
        String auth = store.loggedIn() ? store.basic() : null;
        pool.execute(() -> {
            if (auth != null) {
                try {
                    Request req = new Request.Builder()
                        .url(server + "/ocs/v2.php/core/apppassword")
                        .delete()
                        .header("Authorization", auth)
                        .header("OCS-APIRequest", "true")
                        .header("User-Agent", Store.UA)
                        .build();
                    // The response is opened only so try-with-resources closes it and releases the
                    // connection.
                    try (Response res = Store.http().newCall(req).execute()) {
                        // réponse ignorée
                    }
                } catch (Exception ignored) {
                    // échec réseau : la déconnexion locale a lieu quand même.
                }
            }
            store.clear();
            // Called after clear so backup scheduling sees the logged-out, reset settings.
            BackupWorker.schedule(getContext());
            // CookieManager must be used on the UI thread, so the cookie wipe and the resolve are
            // posted there.
            getActivity().runOnUiThread(() -> {
                // On efface aussi la session du navigateur intégré.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                call.resolve();
            });
        });
    }

    // Vrai si l'adresse vise le serveur du compte, et non un hôte dont le nom
    // commencerait de la même façon.
    private boolean isServerUrl(String url) {
        // Example: with server "h", "h" and "h/x" match but "h2/x" does not, because the match
        // needs the exact string or a following slash.
        String server = store.server();
        return url.equals(server) || url.startsWith(server + "/");
    }

    @PluginMethod
    public void request(PluginCall call) {
        pool.execute(() -> {
            try {
                // Upper-cased so the method names compared below match whatever case the caller
                // used.
                String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
                String url = call.getString("url");
                if (url == null) {
                    call.reject("Adresse manquante");
                    return;
                }
                Request.Builder b = new Request.Builder().url(url).header("User-Agent", Store.UA);
                JSObject headers = call.getObject("headers", new JSObject());
                String contentType = "application/octet-stream";
                // Each header is copied as given; the content-type value is also remembered
                // because it becomes the body's media type.
                for (Iterator<String> it = headers.keys(); it.hasNext();) {
                    String k = it.next();
                    String v = headers.getString(k);
                    if (v == null) continue; // en-tête sans valeur texte : on l'ignore
                    // Without such a header the body is sent as application/octet-stream.
                    if (k.equalsIgnoreCase("content-type")) contentType = v;
                    b.header(k, v);
                }
                // N'envoie les identifiants que vers le serveur du compte.
                if (call.getBoolean("auth", true) && store.loggedIn() && isServerUrl(url)) {
                    b.header("Authorization", store.basic());
                }
                String body = call.getString("body");
                RequestBody rb = null;
                // Porteur vide pour les méthodes qui en exigent un.
                if (body != null) {
                    // A text body is encoded as UTF-8 by OkHttp unless the content type names
                    // another charset.
                    rb = RequestBody.create(body, MediaType.parse(contentType));
                } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")
                        || method.equals("PROPPATCH") || method.equals("REPORT")) {
                    // OkHttp's Request.Builder.method throws for these methods when the body is
                    // null, so an empty byte body is supplied instead.
                    rb = RequestBody.create(new byte[0], null);
                }
                b.method(method, rb);
                // Any HTTP status, including 4xx and 5xx, resolves the call; only a thrown
                // exception rejects it.
                try (Response res = Store.http().newCall(b.build()).execute()) {
                    JSObject out = new JSObject();
                    out.put("status", res.code());
                    ResponseBody resBody = res.body();
                    out.put("body", resBody == null ? "" : resBody.string());
                    JSObject resHeaders = new JSObject();
                    Headers rh = res.headers();
                    // Names are lowercased, and Headers.get returns only the last value of a
                    // repeated header, so one value per name reaches JS.
                    for (String name : rh.names()) resHeaders.put(name.toLowerCase(Locale.ROOT), rh.get(name));
                    out.put("headers", resHeaders);
                    call.resolve(out);
                }
            } catch (Exception e) {
                call.reject("Serveur injoignable : " + e.getMessage());
            }
        });
    }

    // Aperçu d'un fichier via l'endpoint de prévisualisation du serveur,
    // récupéré côté natif et rendu en data URL.
    @PluginMethod
    public void thumb(PluginCall call) {
        pool.execute(() -> {
            try {
                String fileId = call.getString("fileId");
                // The same size is used for width and height; cover mode fills that square.
                int size = call.getInt("size", 128);
                String url = store.server() + "/index.php/core/preview?fileId=" + fileId
                    + "&x=" + size + "&y=" + size + "&a=1&mode=cover";
                Request req = new Request.Builder()
                    .url(url)
                    .header("Authorization", store.basic())
                    .header("User-Agent", Store.UA)
                    .build();
                try (Response res = Store.http().newCall(req).execute()) {
                    ResponseBody rb = res.body();
                    // A non-2xx status rejects with the same message as a network failure.
                    if (!res.isSuccessful() || rb == null) {
                        call.reject("Pas d'aperçu");
                        return;
                    }
                    // Falls back to image/jpeg when the server sends no Content-Type.
                    String mime = res.header("Content-Type", "image/jpeg");
                    String dataUrl = "data:" + mime + ";base64,"
                        + Base64.encodeToString(rb.bytes(), Base64.NO_WRAP);
                    JSObject out = new JSObject();
                    out.put("url", dataUrl);
                    call.resolve(out);
                }
            } catch (Exception e) {
                call.reject("Pas d'aperçu");
            }
        });
    }

    // --- Téléchargement de fichiers : ouvrir ou enregistrer --------------

    @PluginMethod
    public void download(PluginCall call) {
        pool.execute(() -> {
            String path = call.getString("path", "");
            String mode = call.getString("mode", "open");
            // The progress id defaults to the path, so the web layer can match events to the file
            // it asked for.
            String id = call.getString("id", path);
            // Example: "/Docs/report.pdf" gives "report.pdf"; a path without a slash is used
            // whole.
            String name = path.substring(path.lastIndexOf('/') + 1);
            String mime = mimeOf(name);
            Request req = new Request.Builder()
                .url(store.davRoot() + Store.encodePath(path))
                .header("Authorization", store.basic())
                .header("User-Agent", Store.UA)
                .build();
            try (Response res = Store.http().newCall(req).execute()) {
                ResponseBody rb = res.body();
                if (!res.isSuccessful() || rb == null) {
                    call.reject("Téléchargement refusé (code " + res.code() + ")");
                    return;
                }
                // OkHttp returns -1 when the length is unknown, and that -1 is passed through to
                // progress events as the total.
                long total = rb.contentLength();
                if ("save".equals(mode)) {
                    // Enregistrer dans Téléchargements/Galtetor : MediaStore sur Android
                    // 10+, chemin direct sur les versions antérieures.
                    Uri target = saveTarget(name, mime);
                    try (InputStream in = rb.byteStream();
                         OutputStream out = getContext().getContentResolver().openOutputStream(target)) {
                        // openOutputStream can return null; copy turns that into an IOException so
                        // the cleanup below still runs.
                        copy(in, out, total, id);
                    } catch (IOException e) {
                        // A copy cut short leaves no pending entry behind.
                        if ("content".equals(target.getScheme())) getContext().getContentResolver().delete(target, null, null);
                        throw e;
                    }
                    // Runs only after a complete copy, so the entry becomes visible to other apps
                    // only when fully written.
                    finishSave(target);
                    JSObject out = new JSObject();
                    out.put("saved", "Téléchargements/Galtetor/" + name);
                    call.resolve(out);
                } else {
                    File dir = new File(getContext().getCacheDir(), "ouverts");
                    // Le répertoire est dans le cache : le système peut l'avoir supprimé.
                    if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cache indisponible");
                    // Même nom de fichier : une nouvelle ouverture écrase la copie précédente.
                    File file = new File(dir, name);
                    try (InputStream in = rb.byteStream();
                         OutputStream out = new FileOutputStream(file)) {
                        copy(in, out, total, id);
                    }
                    // getUriForFile throws when the authority or the cache path is not configured
                    // for the provider; that lands in the outer catch as a download failure.
                    Uri uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", file);
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    view.setDataAndType(uri, mime);
                    // The read grant lets the chosen app open the content URI without any storage
                    // permission of its own.
                    view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // NEW_TASK is set on the chooser too, because the chooser, not the inner
                        // intent, is what gets started.
                        getContext().startActivity(Intent.createChooser(view, "Ouvrir avec")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        call.resolve();
                    } catch (Exception e) {
                        // A missing handler rejects the call, but the downloaded copy stays in the
                        // cache directory.
                        call.reject("Aucune application ne sait ouvrir ce type de fichier");
                    }
                }
            } catch (Exception e) {
                call.reject("Téléchargement impossible : " + e.getMessage());
            }
        });
    }

    // On Android 10+ this creates a pending MediaStore Downloads entry under Download/Galtetor,
    // which stays pending until finishSave clears IS_PENDING. Earlier versions get a file URI
    // inside the app's external files directory.
    private Uri saveTarget(String name, String mime) throws IOException {
        // Q is API level 29, where MediaStore.Downloads and RELATIVE_PATH exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Galtetor");
            // Marking the entry pending hides it from other apps while bytes are still being
            // written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Enregistrement impossible");
            return uri;
        }
        File dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Galtetor");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Dossier de téléchargement indisponible");
        // A file URI, which ContentResolver.openOutputStream can also open, so the caller uses one
        // write path for both cases.
        return Uri.fromFile(new File(dir, name));
    }

    private void finishSave(Uri target) {
        // The scheme check skips file URIs, which have no pending flag to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "content".equals(target.getScheme())) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContext().getContentResolver().update(target, values, null, null);
        }
    }

    private void copy(InputStream in, OutputStream out, long total, String id) throws IOException {
        if (out == null) throw new IOException("Écriture impossible");
        // 64 KiB reads, with progress emitted once more than 256 KiB have passed since the last
        // event.
        byte[] buf = new byte[65536];
        long done = 0, lastEmit = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            // Example: with full 64 KiB reads, the fifth read brings done to 327680, which exceeds
            // 262144 and emits; the next event comes five reads later.
            if (done - lastEmit > 256 * 1024) {
                progress(id, done, total);
                lastEmit = done;
            }
        }
        // A final event always reports the full byte count, even for files smaller than one
        // progress step.
        progress(id, done, total);
    }

    private void progress(String id, long done, long total) {
        JSObject ev = new JSObject();
        ev.put("id", id);
        ev.put("done", done);
        ev.put("total", total);
        // Listeners registered under "progress" in the web layer receive id, done and total.
        notifyListeners("progress", ev);
    }

    // --- Envoi de fichiers depuis le téléphone ----------------------------
    //
    // Les fichiers choisis dans le sélecteur système sont lus et téléversés
    // côté natif ; seule la liste des noms envoyés revient au JS.

    @PluginMethod
    public void pickAndUpload(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The result is routed by name to pickResult, which gets this same call back.
        startActivityForResult(call, intent, "pickResult");
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        // The bridge can hand over a null call when the saved call is no longer available; there
        // is nothing to resolve then.
        if (call == null) return;
        Intent data = result.getData();
        // Cancelling the picker resolves with an empty list rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            JSObject out = new JSObject();
            out.put("uploaded", new JSArray());
            call.resolve(out);
            return;
        }
        // Un seul fichier, ou tous ceux d'une sélection multiple.
        List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData, a single pick as the intent's data URI.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Read before going async; "/" plus "/" plus a name still yields one slash because
        // encodePath skips empty segments.
        String dir = call.getString("dir", "/");
        pool.execute(() -> {
            JSArray uploaded = new JSArray();
            ContentResolver cr = getContext().getContentResolver();
            try {
                // Files go up one after another; the first failure rejects the whole call, and
                // names sent before it are not reported.
                for (Uri uri : uris) {
                    String[] meta = meta(cr, uri);
                    String name = meta[0];
                    // The "-1" fallback from meta parses to -1, which marks the size as unknown.
                    final long size = Long.parseLong(meta[1]);
                    String url = store.davRoot() + Store.encodePath(dir + "/" + name);
                    // Two picked files with the same name share this progress id.
                    final String id = "up:" + name;
                    final MediaType mediaType = MediaType.parse(mimeOf(name));
                    RequestBody body = new RequestBody() {
                        @Override public MediaType contentType() { return mediaType; }
                        // A length of -1 makes OkHttp send the body without a fixed length.
                        @Override public long contentLength() { return size > 0 ? size : -1; }
                        @Override public void writeTo(BufferedSink sink) throws IOException {
                            // Each call to writeTo opens a fresh stream, so a repeated write
                            // starts again from the first byte.
                            try (InputStream in = cr.openInputStream(uri)) {
                                if (in == null) throw new IOException("Fichier illisible");
                                byte[] buf = new byte[65536];
                                long done = 0, lastEmit = 0;
                                int n;
                                while ((n = in.read(buf)) > 0) {
                                    sink.write(buf, 0, n);
                                    done += n;
                                    if (done - lastEmit > 256 * 1024) {
                                        progress(id, done, size);
                                        lastEmit = done;
                                    }
                                }
                                progress(id, done, size);
                            }
                        }
                    };
                    Request req = new Request.Builder()
                        .url(url)
                        .put(body)
                        .header("Authorization", store.basic())
                        .header("User-Agent", Store.UA)
                        .build();
                    try (Response res = Store.http().newCall(req).execute()) {
                        if (!res.isSuccessful()) {
                            // A non-2xx answer stops the loop through the catch below, with the
                            // file's name in the message.
                            throw new IOException("« " + name + " » refusé (code " + res.code() + ")");
                        }
                    }
                    uploaded.put(name);
                }
                JSObject out = new JSObject();
                out.put("uploaded", uploaded);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("Envoi interrompu : " + e.getMessage());
            }
        });
    }

    private static String[] meta(ContentResolver cr, Uri uri) {
        // Fallbacks used when the provider returns no row, a null column or throws.
        String name = "fichier";
        String size = "-1";
        try (Cursor c = cr.query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                if (!c.isNull(0)) name = c.getString(0);
                if (!c.isNull(1)) size = String.valueOf(c.getLong(1));
            }
        } catch (Exception ignored) {
            // métadonnées absentes : on garde les valeurs de secours.
        }
        // Slashes are replaced so a display name cannot add path segments to the upload URL.
        return new String[] { name.replace("/", "_"), size };
    }

    private static String mimeOf(String name) {
        String ext = "";
        int i = name.lastIndexOf('.');
        // Example: "Photo.JPG" gives "jpg"; "a.tar.gz" gives only "gz"; a name without a dot looks
        // up "".
        if (i >= 0) ext = name.substring(i + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Unknown or empty extensions fall back to the generic binary type.
        return mime != null ? mime : "application/octet-stream";
    }

    // Partage : ouvre le sélecteur de destinataire d'Android.
    @PluginMethod
    public void shareText(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
        // The title is reused twice, as the subject with default "Galtetor" and as the chooser
        // heading with default "Partager".
        intent.putExtra(Intent.EXTRA_SUBJECT, call.getString("title", "Galtetor"));
        Intent chooser = Intent.createChooser(intent, call.getString("title", "Partager"));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        // Resolves as soon as the chooser is launched; whether anything was shared is not
        // reported.
        call.resolve();
    }

    // --- Navigateur intégré -----------------------------------------------
    //
    // Ouvre une page dans notre propre activité, sans quitter l'app.

    @PluginMethod
    public void openWeb(PluginCall call) {
        String url = call.getString("url");
        if (url == null) { call.reject("Adresse manquante"); return; }
        Intent intent = new Intent(getContext(), WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", call.getString("title", ""));
        // The host is passed separately from the full address.
        intent.putExtra("host", Uri.parse(url).getHost());
        // Identifiants seulement vers le serveur du compte, et pas pour le
        // flux de connexion lui-même.
        if (store.loggedIn() && isServerUrl(url) && !url.contains("/login/v2")) {
            // The Basic header is passed in the intent only under the conditions above; otherwise
            // no "auth" extra is set.
            intent.putExtra("auth", store.basic());
        }
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void closeWeb(PluginCall call) {
        // Resolves right after the request, with no result reported back.
        WebActivity.closeCurrent();
        call.resolve();
    }

    // Ouvre un lien dans le navigateur externe.
    @PluginMethod
    public void openExternal(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString("url", "")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Reached when startActivity throws, for example when no installed app handles the
            // address.
            call.reject("Impossible d'ouvrir le lien");
        }
    }

    // --- Sauvegarde des photos --------------------------------------------
    //
    // Le réglage vit dans Store, où BackupWorker le lit. Activer la
    // sauvegarde demande en plus l'autorisation d'accès aux médias.

    private String mediaAlias() {
        // TIRAMISU is API level 33, where the per-type media read permissions replace
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "media" : "storage";
    }

    @PluginMethod
    public void getBackup(PluginCall call) {
        JSObject out = new JSObject();
        out.put("enabled", store.backupOn());
        out.put("wifiOnly", store.wifiOnly());
        out.put("dir", store.backupDir());
        out.put("count", store.count());
        out.put("lastRun", store.lastRun());
        out.put("lastError", store.lastError());
        out.put("current", store.current());
        // Reported as a boolean; every state other than GRANTED counts as false.
        out.put("permission", getPermissionState(mediaAlias()) == PermissionState.GRANTED);
        call.resolve(out);
    }

    @PluginMethod
    public void setBackup(PluginCall call) {
        // Activation sans l'accès aux photos : on le demande d'abord,
        // puis mediaPermission termine.
        boolean enabled = call.getBoolean("enabled", false);
        // Only enabling needs media access, so turning backup off never prompts.
        if (enabled && getPermissionState(mediaAlias()) != PermissionState.GRANTED) {
            // The same call is kept and passed to mediaPermission by name once the user answers.
            requestPermissionForAlias(mediaAlias(), call, "mediaPermission");
            return;
        }
        applyBackup(call);
    }

    @PermissionCallback
    private void mediaPermission(PluginCall call) {
        // The state is read again because the callback runs whether the user allowed or refused.
        if (getPermissionState(mediaAlias()) != PermissionState.GRANTED) {
            call.reject("Autorisation d'accès aux photos refusée");
            return;
        }
        applyBackup(call);
    }

    private void applyBackup(PluginCall call) {
        // Read before setBackup so it reflects the state prior to this change.
        boolean wasOn = store.backupOn();
        boolean enabled = call.getBoolean("enabled", false);
        // Options the caller leaves out keep their stored values.
        String dir = call.getString("dir", store.backupDir());
        if (dir == null || dir.trim().isEmpty()) dir = "Photos du téléphone";
        store.setBackup(enabled, call.getBoolean("wifiOnly", store.wifiOnly()),
            dir.trim().replaceAll("^/+|/+$", ""));
        // The reference timestamp is reset only on an off-to-on change; saving settings while
        // already on keeps it.
        if (enabled && !wasOn) {
            // Première activation : on part de maintenant, sans rapatrier
            // d'un coup toute la galerie — sauf si on demande le contraire.
            boolean includeExisting = call.getBoolean("includeExisting", false);
            // Epoch seconds; 0 sets the reference to the very start, now sets it to the present
            // moment.
            store.setLastTs(includeExisting ? 0 : System.currentTimeMillis() / 1000);
        }
        BackupWorker.schedule(getContext());
        if (enabled) BackupWorker.runNow(getContext());
        // Resolves the call with the refreshed settings, the same shape getBackup returns.
        getBackup(call);
    }

    @PluginMethod
    public void backupNow(PluginCall call) {
        // Starts the backup job immediately without checking whether backup is enabled.
        BackupWorker.runNow(getContext());
        call.resolve();
    }

    private static String trimSlash(String s) {
        // Example: "h///" becomes "h"; null becomes "", which setAccount then treats as missing.
        return s != null ? s.replaceAll("/+$", "") : "";
    }
}
