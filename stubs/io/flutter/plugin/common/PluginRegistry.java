/*
 * The engine's registry and its Registrar offer many more methods than these.
 */
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Flutter engine's v1 plugin registry.
 */
public interface PluginRegistry {

    Registrar registrarFor(String pluginKey);

    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();

        Registrar addNewIntentListener(NewIntentListener listener);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
