package ru.telralor.td;

import java.lang.reflect.Field;

import org.junit.After;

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

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
