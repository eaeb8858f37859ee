package ru.telralor.td;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): Robolectric creates App and launches MainActivity, with the
 * stand-ins of stubs/ in place, and this prints the channels the Flutter side now sees.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + " (resumed)");
        for (String channel : activity.getDartSide().channels()) {
            System.out.println("Flutter channel: " + channel);
        }
    }
}
