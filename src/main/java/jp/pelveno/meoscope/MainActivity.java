/*
 * Starts the Capacitor bridge activity with three app plugins available to the web layer.
 */
package jp.pelveno.meoscope;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ChatGptPlugin.class);
        registerPlugin(LocalPlugin.class);
        registerPlugin(UpdatePlugin.class);
        // Plugins are registered first because this call builds the bridge that loads them.
        super.onCreate(savedInstanceState);
    }
}
