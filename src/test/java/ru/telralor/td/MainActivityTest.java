/*
 * Starts MainActivity and checks that exactly the four expected channels are registered, and that
 * the flutter.__foreground__ flag in FlutterSharedPreferences follows whether the activity is
 * resumed.
 */
package ru.telralor.td;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startRegistersEveryChannelAndResumeSetsTheForegroundFlag() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof App);
        // Compared as sets, so registration order does not matter but an extra or missing channel
        // fails.
        assertEquals(new HashSet<>(Arrays.asList(
                        "flutter_appmetrica",
                        "plugins.flutter.io/android_firebase_messaging",
                        "custom_contact_book_plugin",
                        "ru.telralor.td/android_calls")),
                activity.getDartSide().channels());

        // The key carries the flutter. prefix that Flutter's shared_preferences plugin uses, so
        // the Dart side can read the flag.
        SharedPreferences flutter = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        assertTrue(flutter.getBoolean("flutter.__foreground__", false));
        controller.pause();
        // Each read's default is the opposite of the expected value, so a missing key fails the
        // check too.
        assertFalse(flutter.getBoolean("flutter.__foreground__", true));
        controller.resume();
        assertTrue(flutter.getBoolean("flutter.__foreground__", false));
        // The flag is false after the activity is stopped and destroyed.
        controller.pause().stop().destroy();
        assertFalse(flutter.getBoolean("flutter.__foreground__", true));
    }
}
