package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.DartSideMessenger;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Stand-in for the Flutter engine's v1 FlutterActivity (a host program that is not served here).
 * It shows a plain empty view, since the Flutter screens are not in this project, and it is the
 * plugins' registry: every registrar shares the activity's one messenger, which stands for the
 * Dart side.
 */
public class FlutterActivity extends Activity implements PluginRegistry {

    private final DartSideMessenger messenger = new DartSideMessenger();
    private final List<NewIntentListener> newIntentListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }

    /**
     * The Dart side of this activity's channels.
     */
    public DartSideMessenger getDartSide() {
        return messenger;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public Registrar addNewIntentListener(NewIntentListener listener) {
                newIntentListeners.add(listener);
                return this;
            }
        };
    }

    /**
     * Hands the intent to the listeners in turn until one handles it, as the embedding does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (NewIntentListener listener : newIntentListeners) {
            if (listener.onNewIntent(intent)) {
                return;
            }
        }
    }
}
