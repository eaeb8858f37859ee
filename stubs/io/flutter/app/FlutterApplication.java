package io.flutter.app;

import android.app.Application;

/**
 * Stand-in for the Flutter engine's v1 application class (a host program that is not served
 * here): a plain Application.
 */
public class FlutterApplication extends Application {
}
