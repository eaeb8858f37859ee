/*
 * Flutter application that installs MultiDex as soon as its base context is attached, after the
 * superclass call.
 */
package ru.telralor.td;

import android.content.Context;

import androidx.multidex.MultiDex;

import io.flutter.app.FlutterApplication;

public class App extends FlutterApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        MultiDex.install(this);
    }
}
