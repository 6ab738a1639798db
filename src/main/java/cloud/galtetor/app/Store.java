package cloud.galtetor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Réglages et identifiants de l'application, dans un fichier de préférences
 * privé à l'app.
 */
public final class Store {

    public static final String UA = "Galtetor (Android)";

    private final SharedPreferences prefs;

    public Store(Context context) {
        // The application context keeps the store from holding on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences("galtetor", Context.MODE_PRIVATE);
    }

    // Un seul client HTTP partagé, pour réutiliser son pool de connexions.
    private static OkHttpClient client;

    /**
     * Synchronized so that pool threads calling at the same moment still create only one client.
     */
    public static synchronized OkHttpClient http() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                // Un canal rompu (veille, bascule Wi-Fi/forfait) est retenté
                // au lieu d'échouer d'un bloc.
                .retryOnConnectionFailure(true)
                .build();
        }
        return client;
    }

    public String server() {
        return prefs.getString("server", "");
    }

    public String user() {
        return prefs.getString("user", "");
    }

    public String password() {
        return prefs.getString("password", "");
    }

    public boolean loggedIn() {
        // True only when all three values are non-empty, so clear() makes it false.
        return !server().isEmpty() && !user().isEmpty() && !password().isEmpty();
    }

    public void setAccount(String server, String user, String password) {
        prefs.edit().putString("server", server).putString("user", user).putString("password", password).apply();
    }

    public void clear() {
        // Retire aussi tout le réglage de sauvegarde.
        prefs.edit().clear().apply();
    }

    public String basic() {
        // HTTP Basic value: "user:password" in UTF-8, base64-encoded without line breaks, since a
        // wrapped value would break the header.
        return "Basic " + Base64.encodeToString((user() + ":" + password()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String davRoot() {
        // The user name is encoded as a single segment: "a b" becomes "a%20b".
        return server() + "/remote.php/dav/files/" + Uri.encode(user());
    }

    // --- Sauvegarde des photos -------------------------------------------

    public boolean backupOn() { return prefs.getBoolean("b_on", false); }

    /**
     * Defaults to true, so backups wait for Wi-Fi until the user says otherwise.
     */
    public boolean wifiOnly() { return prefs.getBoolean("b_wifi", true); }

    /** Dossier de destination, relatif à l'espace du compte. */
    public String backupDir() {
        return prefs.getString("b_dir", "Photos du téléphone");
    }

    /** Horodatage de référence de la sauvegarde, en secondes epoch. */
    public long lastTs() { return prefs.getLong("b_ts", 0); }

    /** Nombre de fichiers envoyés par la sauvegarde. */
    public int count() { return prefs.getInt("b_count", 0); }

    public long lastRun() { return prefs.getLong("b_run", 0); }

    public String lastError() { return prefs.getString("b_err", ""); }

    /** Photo en cours d'envoi, pour affichage seulement. */
    public String current() { return prefs.getString("b_cur", ""); }

    public void setBackup(boolean on, boolean wifiOnly, String dir) {
        prefs.edit().putBoolean("b_on", on).putBoolean("b_wifi", wifiOnly).putString("b_dir", dir).apply();
    }

    public void setLastTs(long ts) { prefs.edit().putLong("b_ts", ts).apply(); }

    /**
     * Read-then-write without a lock, so increments made at the same moment can be lost.
     */
    public void addCount() { prefs.edit().putInt("b_count", count() + 1).apply(); }

    public void setRun(long at, String error) {
        prefs.edit().putLong("b_run", at).putString("b_err", error != null ? error : "").apply();
    }

    public void setCurrent(String name) {
        prefs.edit().putString("b_cur", name != null ? name : "").apply();
    }

    /** Encode un chemin WebDAV segment par segment (les « / » restent). */
    public static String encodePath(String path) {
        StringBuilder out = new StringBuilder();
        // Empty segments are dropped: "/a//b c/" becomes "/a/b%20c", and "/" becomes an empty
        // string.
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            out.append('/').append(Uri.encode(seg));
        }
        return out.toString();
    }
}
