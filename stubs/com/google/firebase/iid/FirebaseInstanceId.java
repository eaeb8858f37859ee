package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (Google's push servers make the real token): the token is
 * made once per install and kept in the app's own preferences. Like the real one it fails while
 * FirebaseApp is not initialised.
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES = "firebase_instance_id_stand_in";
    private static final String TOKEN_KEY = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        FirebaseApp app = FirebaseApp.getInstanceOrNull();
        if (app == null) {
            return new Task<>(null, new IllegalStateException(
                    "Default FirebaseApp is not initialized in this process"));
        }
        String token = token(app.getApplicationContext());
        return new Task<>(() -> token, null);
    }

    private static synchronized String token(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(TOKEN_KEY, token).apply();
        }
        return token;
    }
}
