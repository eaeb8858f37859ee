package ru.telralor.td.call;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Android takes a null callback in requestDismissKeyguard (the call window passes one);
 * Robolectric's shadow dereferences it.
 */
@Implements(KeyguardManager.class)
public class KeyguardShadow extends ShadowKeyguardManager {

    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback != null) {
            super.requestDismissKeyguard(activity, callback);
        }
    }
}
