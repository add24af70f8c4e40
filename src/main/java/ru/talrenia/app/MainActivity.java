package ru.talrenia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ru.talrenia.app.update.AppUpdaterPlugin;
import ru.talrenia.app.widget.WidgetBridgePlugin;

/**
 * Launcher: the Capacitor bridge with the app's native plugins, registered before it starts.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WidgetBridgePlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
