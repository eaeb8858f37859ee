package ru.telralor.td;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.telralor.td.fcm.FcmService;

/**
 * The app's singletons live as long as the process, which on a device is the app's life; here
 * each test gets a new application, so they are cleared after each test.
 */
public abstract class AppTestBase {

    @After
    public void clearProcessSingletons() throws Exception {
        clear("ru.telralor.td.preferences.Preferences", "instance");
        clear("ru.telralor.td.notification.NativeNotification", "instance");
        clear("ru.telralor.td.call.service.WakeLockManager", "instance");
        clear("com.google.firebase.FirebaseApp", "instance");
    }

    protected static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what + state());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What a timed-out wait reports besides its name. */
    protected String state() {
        return "";
    }

    /** Hands a push message to FcmService as the push service does: its data keys as extras. */
    protected void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setClass(RuntimeEnvironment.getApplication(), FcmService.class);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        Robolectric.buildService(FcmService.class, intent).create().startCommand(0, 1);
        idle();
    }
}
