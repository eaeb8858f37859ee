/*
 * Flutter host activity that registers the generated and app-specific plugins on create and
 * records in Preferences whether it is in the foreground. It also forwards permission results to
 * the contact-book plugin and disposes the plugins on destroy.
 */
package ru.telralor.td;

import android.os.Build;
import android.os.Bundle;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;
import ru.telralor.td.call.VoIPFlutterPlugin;
import ru.telralor.td.fcm.FcmFlutterPlugin;
import ru.telralor.td.notification.NativeNotification;
import ru.telralor.td.preferences.Preferences;

public class MainActivity extends FlutterActivity {

  private CustomContactBookPlugin contactBookPlugin;

  private VoIPFlutterPlugin voIPFlutterPlugin;

  @Override

  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Generated plugins are registered first; the custom plugins follow, each on its own registrar
    // key.
    GeneratedPluginRegistrant.registerWith(this);

    FcmFlutterPlugin.registerWith(this.registrarFor("plugins.flutter.io/android_firebase_messaging"));

    // Kept in fields so that permission results and teardown can reach these plugins.
    contactBookPlugin = CustomContactBookPlugin.registerWith(this);

    voIPFlutterPlugin = VoIPFlutterPlugin.registerWith(this.registrarFor("ru.telralor.td/android_calls"));

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Foreground status becomes false after destroy and pause and is set true only in onResume.
    Preferences.getInstance(this).setForegroundStatus(false);

    if (voIPFlutterPlugin != null) {
      voIPFlutterPlugin.dispose();
    }

    if (contactBookPlugin != null) {
      contactBookPlugin.dispose();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Preferences.getInstance(this).setForegroundStatus(false);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // The plugin gets the result before the superclass does; it ignores request codes other than
    // its own.
    if (contactBookPlugin != null) {
      contactBookPlugin.handlePermissionRequestResult(requestCode, permissions, grantResults);
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override

  public void onResume() {

    super.onResume();

    Preferences.getInstance(this).setForegroundStatus(true);

    // Notifications are cleared on resume only on API 24 (N) and below.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
      NativeNotification.getInstance(this).removeAllNotifications();
    }

  }

}
