package cloud.galtetor.app;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Navigateur intégré : une page ouverte par openWeb dans notre propre activité, titre dans la
 * barre d'action, et fermée par closeWeb.
 */
public class WebActivity extends AppCompatActivity {

    // L'activité ouverte, que closeWeb ferme depuis le fil du plugin.
    private static volatile WebActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        String title = getIntent().getStringExtra("title");
        if (title != null && !title.isEmpty()) setTitle(title);
        String host = getIntent().getStringExtra("host");
        // Valeur Basic du compte : openWeb ne la donne que pour le serveur du compte.
        String auth = getIntent().getStringExtra("auth");
        Map<String, String> headers = new HashMap<>();
        if (auth != null) headers.put("Authorization", auth);

        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Un lien suivi dans la page garde l'en-tête seulement sur le même hôte ;
                // ailleurs, le WebView le charge sans identifiants.
                if (auth == null || host == null || !host.equals(request.getUrl().getHost())) return false;
                view.loadUrl(request.getUrl().toString(), headers);
                return true;
            }
        });
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"), headers);
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Ferme la page ouverte, s'il y en a une, sur le fil de l'interface. */
    static void closeCurrent() {
        WebActivity open = current;
        if (open != null) open.runOnUiThread(open::finish);
    }
}
