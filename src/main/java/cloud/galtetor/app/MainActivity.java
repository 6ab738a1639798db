package cloud.galtetor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Notre pont natif, avant le démarrage du WebView.
        registerPlugin(GaltetorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
