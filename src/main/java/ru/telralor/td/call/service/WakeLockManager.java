/*
 * Holds one process-wide proximity wake lock, which turns the screen off while the proximity
 * sensor is covered. The first getInstance call builds the lock. Acquire and release then switch
 * it on and off, and each checks isHeld first so repeated calls do nothing. Errors are logged, not
 * thrown.
 */
package ru.telralor.td.call.service;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

public class WakeLockManager {
    private final String className = WakeLockManager.class.getSimpleName();

    private PowerManager.WakeLock wakeLock;

    private static WakeLockManager instance;

    private WakeLockManager(final Context context) {
        // Fallback value of PROXIMITY_SCREEN_OFF_WAKE_LOCK if the field can't be read
        int proximityScreenOffWakeLock = 0x00000020;

        try {
            // The constant is read by reflection. If the lookup or the read throws, the fallback
            // value above stays in use.
            Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            proximityScreenOffWakeLock = field.getInt(null);
        }
        catch (Exception e) {
            Log.w("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "constructor")  + "Error: " + e);
        }

        PowerManager powerManager = ContextCompat.getSystemService(context, PowerManager.class);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, className);
        } else {
            Log.w("VoIPFlutterPlugin", "[" + className + "] Power Manager is null");
        }
    }

    /**
     * Only the context passed on the first call is used. Once the instance exists, later contexts
     * are ignored.
     */
    public static WakeLockManager getInstance(final Context context) {
        if (instance == null) {
            instance = new WakeLockManager(context);
        }
        return instance;
    }

    public void acquire() {
        try {
            if (!wakeLock.isHeld()) {
                // The timeout is 12 × 3,600,000 ms. After that time the lock lapses even if
                // release is never called.
                wakeLock.acquire(43200000L /*12 hours*/);
            }
        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "acquire") + "Error: " + e);
        }
    }

    public void release() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "release") + "Error: " + e);
        }
    }
}
