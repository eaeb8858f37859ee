package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for AppMetrica (an analytics service): it sends nothing anywhere, and writes each
 * report to the log under the tag "AppMetrica", so that a run can see what was reported.
 */
public final class YandexMetrica {

    public static final String TAG = "AppMetrica";

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate crashReporting=" + config.crashReporting
                + " nativeCrashReporting=" + config.nativeCrashReporting);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "enableActivityAutoTracking " + application.getPackageName());
    }

    public static void setUserProfileID(String profileID) {
        Log.i(TAG, "setUserProfileID " + profileID);
    }

    public static void reportEvent(String eventName) {
        Log.i(TAG, "reportEvent " + eventName);
    }

    public static void reportEvent(String eventName, String jsonValue) {
        Log.i(TAG, "reportEvent " + eventName + " " + jsonValue);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, "reportEvent " + eventName + " " + attributes);
    }
}
