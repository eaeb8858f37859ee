package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app object (Google's push service and Play services can't be had
 * here): it only remembers that the app initialised Firebase, and with which context.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The initialised app, or null when initializeApp never ran.
     */
    public static synchronized FirebaseApp getInstanceOrNull() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
