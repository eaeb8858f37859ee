package ru.telralor.td.call;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chatserver.ChatServer;
import io.flutter.plugin.common.DartSideMessenger;
import io.flutter.plugin.common.MethodCall;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;

import ru.telralor.td.AppTestBase;
import ru.telralor.td.MainActivity;
import ru.telralor.td.R;
import ru.telralor.td.call.service.custom.VoIPService;
import ru.telralor.td.call.service.custom.call.Call;
import ru.telralor.td.call.view.VoIPWindowActivity;

/**
 * Runs the app against the chat-server replacement, and plays Android's part where Robolectric
 * only records it: started services are created and given their command, binds reach the running
 * service, started activities are launched.
 */
@Config(shadows = KeyguardShadow.class)
public abstract class CallTestBase extends AppTestBase {

    protected static final String CALLS = "ru.telralor.td/android_calls";
    protected static final String TEAM = "t1";

    protected Application app;
    protected ChatServer server;
    protected MainActivity main;
    protected DartSideMessenger dart;
    protected ServiceController<VoIPService> serviceController;
    protected final List<ActivityController<VoIPWindowActivity>> windows = new ArrayList<>();
    private int startId;

    @Before
    public void startAppAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ChatServer("secret-token");
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.__host__", server.httpHost())
                .putString("flutter.__authToken__", "secret-token")
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.outgoing_call_sound),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getDartSide();
    }

    @After
    public void stopServer() throws Exception {
        for (ActivityController<VoIPWindowActivity> window : windows) {
            if (!window.get().isDestroyed()) {
                window.pause().stop().destroy();
            }
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        server.close();
    }

    @Override
    protected void idle() {
        super.idle();
        runStartedServices();
    }

    @Override
    protected String state() {
        return "; the server received " + server.received();
    }

    /** Gives each started VoIPService intent to the service, creating it first as Android does. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the window's bind here too; the app starts the service only with
            // an action.
            if (!VoIPService.class.getName().equals(intent.getComponent().getClassName())
                    || intent.getAction() == null) {
                continue;
            }
            if (serviceController == null || shadowOf(serviceController.get()).isStoppedBySelf()) {
                serviceController = Robolectric.buildService(VoIPService.class, intent).create();
                // The service's start notification asks for a hang-up PendingIntent with the
                // force-stop extra; the call notifications then ask for the same one with
                // FLAG_UPDATE_CURRENT, which on Android replaces its extras, while Robolectric
                // merges them and the force-stop flag would stay. Forgetting Robolectric's
                // PendingIntents here gives the call notifications their own extras.
                ShadowPendingIntent.reset();
                VoIPService service = serviceController.get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(app, VoIPService.class),
                        new ComponentName(app, VoIPService.class), service.onBind(intent));
            }
            serviceController.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Launches the activity that the app last started, which must be the call window. */
    protected VoIPWindowActivity launchStartedWindow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        ActivityController<VoIPWindowActivity> window = Robolectric.buildActivity(VoIPWindowActivity.class, intent).setup();
        windows.add(window);
        shadowOf(Looper.getMainLooper()).idle();
        return window.get();
    }

    protected Map<String, String> buzz(String chat) {
        Map<String, String> data = new HashMap<>();
        data.put("call_buzz", "true");
        data.put("host", server.httpHost());
        data.put("team", TEAM);
        data.put("chat", chat);
        data.put("display_name", "Alice");
        return data;
    }

    /** Fires a notification action's or content PendingIntent, as a tap does. */
    protected void tap(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
        idle();
    }

    protected VoIPService service() {
        return serviceController.get();
    }

    /** The newest call that the service still holds, as Flutter learnt of it. */
    protected Call currentCall() {
        List<MethodCall> sent = dart.sentOn(CALLS);
        for (int i = sent.size() - 1; i >= 0; i--) {
            Map<?, ?> data = (Map<?, ?>) sent.get(i).arguments;
            Call call = data == null ? null : service().getCall((String) data.get("uuid"));
            if (call != null) {
                return call;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> lastCallData() {
        List<MethodCall> sent = dart.sentOn(CALLS);
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("onCallDataChanged".equals(sent.get(i).method)) {
                return (Map<String, Object>) sent.get(i).arguments;
            }
        }
        return null;
    }

    protected Notification callNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(VoIPService.NOTIFICATION_ID);
    }

    protected boolean serverGot(String event) {
        for (ChatServer.Received received : server.received()) {
            if (received.event.equals(event)) {
                return true;
            }
        }
        return false;
    }

    protected Map<String, Object> callArgs(String chat) {
        Map<String, Object> args = new HashMap<>();
        args.put("host", server.httpHost());
        args.put("team", TEAM);
        args.put("chat", chat);
        return args;
    }
}
