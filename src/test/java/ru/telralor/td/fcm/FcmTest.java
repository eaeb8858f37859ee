/*
 * Robolectric tests of the app's Firebase messaging handling. Chat pushes become one notification
 * per chat with id chat.hashCode(), and call pushes go to VoIPService. Dart uses the messaging
 * channel for removal, configure and token calls, and the app uses it to send onClick, onLaunch,
 * onResume and onToken back. Each test starts from a freshly set-up MainActivity and reads what
 * the app sent to Dart through that activity's DartSideMessenger. chatNotification returns null
 * when a chat has no notification showing, which is how removed and held-back messages are
 * asserted.
 */
package ru.telralor.td.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.DartSideMessenger;
import io.flutter.plugin.common.MethodCall;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.telralor.td.AppTestBase;
import ru.telralor.td.MainActivity;
import ru.telralor.td.call.service.custom.VoIPService;

@RunWith(RobolectricTestRunner.class)
public class FcmTest extends AppTestBase {

    /**
     * Channel shared by the app and Dart for messaging calls; sent() filters what the app sent on
     * it by method name.
     */
    private static final String FCM = "plugins.flutter.io/android_firebase_messaging";

    private Application app;
    private NotificationManager notifications;
    private SharedPreferences flutter;
    private ActivityController<MainActivity> main;
    private DartSideMessenger dart;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        dart = main.get().getDartSide();
    }

    /**
     * The message_id comes from the body's hashCode, so messages with different bodies in one chat
     * get different ids.
     */
    private static HashMap<String, String> message(String chat, String body) {
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "Alice - Team");
        data.put("body", body);
        data.put("chat", chat);
        data.put("team", "t1");
        data.put("message_id", "m-" + body.hashCode());
        return data;
    }

    private Notification chatNotification(String chat) {
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            if (shown.getId() == chat.hashCode()) {
                return shown.getNotification();
            }
        }
        return null;
    }

    private List<MethodCall> sent(String method) {
        return dart.sentOn(FCM).stream().filter(c -> c.method.equals(method)).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void chatMessagesPostAndMergeWithTheCountText() {
        push(message("c1", "hello"));
        Notification first = chatNotification("c1");
        // The "Alice - Team" title is split: Alice becomes the title and Team prefixes the text as
        // "Team : hello"; action 0 is a reply with remote input.
        assertEquals("Alice", first.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Team : hello", first.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals("Ответить", first.actions[0].title.toString());
        assertNotNull(first.actions[0].getRemoteInputs());

        push(message("c1", "second"));
        Notification merged = chatNotification("c1");
        // A second message for the same chat updates that same notification: the big text joins
        // both lines, number is 2, and only one notification remains.
        assertEquals("Team : hello\nTeam : second", merged.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        // The summary's word endings follow Russian plural agreement, so the form for 2 differs
        // from the form for 5.
        assertEquals("2 новых сообщения", merged.extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(2, merged.number);
        assertEquals(1, notifications.getActiveNotifications().length);

        for (String body : new String[]{"3", "4", "5"}) {
            push(message("c1", body));
        }
        assertEquals("5 новых сообщений", chatNotification("c1").extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT).toString());
        push(message("c1", "6"));
        // Worked example: after six messages only the last five lines remain ("hello" is dropped),
        // and the big text now ends with a newline, unlike the two-message case.
        assertEquals("Team : second\nTeam : 3\nTeam : 4\nTeam : 5\nTeam : 6\n",
                chatNotification("c1").extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void notificationPayloadOpensMainActivityWithTheClickAction() {
        Map<String, String> message = new HashMap<>();
        // A payload with only gcm.notification keys still posts a notification whose click intent
        // has INTENT_NOTIFICATION_CLICK and resolves to MainActivity.
        message.put("gcm.notification.title", "News");
        message.put("gcm.notification.body", "Body");
        push(message);
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(1, shown.length);
        Notification notification = shown[0].getNotification();
        assertEquals("News", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FcmConstants.INTENT_NOTIFICATION_CLICK, click.getAction());
        ResolveInfo target = app.getPackageManager().resolveActivity(click, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
    }

    @Test
    public void resetChatAndRemoveCallsTakeNotificationsAway() {
        push(message("c1", "hello"));
        push(message("c2", "hello"));
        push(message("c3", "hello"));
        Map<String, String> reset = new HashMap<>();
        reset.put("reset_chat", "true");
        reset.put("chat", "c1");
        // reset_chat removes only the named chat's notification.
        push(reset);
        assertNull(chatNotification("c1"));
        assertNotNull(chatNotification("c2"));

        Map<String, Object> code = new HashMap<>();
        code.put("code", "c2");
        // removeNotificationHashCode takes the chat id and removes by its hashCode, whereas
        // removeNotification takes the numeric id; without an id it still answers success, with a
        // null value.
        assertEquals(DartSideMessenger.Reply.Kind.SUCCESS, dart.invoke(FCM, "removeNotificationHashCode", code).kind());
        assertNull(chatNotification("c2"));

        Map<String, Object> id = new HashMap<>();
        id.put("notificationId", "c3".hashCode());
        dart.invoke(FCM, "removeNotification", id);
        assertNull(chatNotification("c3"));
        DartSideMessenger.Reply none = dart.invoke(FCM, "removeNotification", new HashMap<>());
        assertEquals(DartSideMessenger.Reply.Kind.SUCCESS, none.kind());
        assertNull(none.value());

        push(message("c4", "hello"));
        push(message("c5", "hello"));
        // removeAllNotifications clears every shown notification, and an unknown method answers
        // NOT_IMPLEMENTED.
        dart.invoke(FCM, "removeAllNotifications", null);
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(DartSideMessenger.Reply.Kind.NOT_IMPLEMENTED, dart.invoke(FCM, "unknown", null).kind());
    }

    @Test
    public void callPushesGoToTheCallServiceAndHoldChatNotificationsBack() {
        Map<String, String> buzz = new HashMap<>();
        buzz.put("call_buzz", "true");
        buzz.put("title", "Alice");
        buzz.put("body", "calls you");
        buzz.put("host", "chat.example");
        buzz.put("team", "t1");
        buzz.put("chat", "d-alice");
        // A call_buzz push posts no notification itself; instead it starts VoIPService with
        // INTENT_INCOMING_CALL.
        push(buzz);
        assertEquals(0, notifications.getActiveNotifications().length);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoIPService.class.getName(), started.getComponent().getClassName());
        assertEquals("ru.telralor.td.INTENT_INCOMING_CALL", started.getAction());

        // The service takes the call: it rings and blocks chat notifications meanwhile.
        Robolectric.buildService(VoIPService.class, started).create().startCommand(0, 1);
        // While the call rings, the blocking preference is true and chat pushes post nothing; each
        // getBoolean default is the opposite of the expected value, so a missing key fails the
        // check.
        assertTrue(flutter.getBoolean("flutter.__notificationsIsBlocked__", false));
        push(message("c1", "held back"));
        assertNull(chatNotification("c1"));

        Map<String, String> cancel = new HashMap<>(buzz);
        cancel.remove("call_buzz");
        cancel.put("call_buzzcancel", "true");
        // Cancelling the buzz clears the flag, and chat notifications show again.
        push(cancel);
        assertFalse(flutter.getBoolean("flutter.__notificationsIsBlocked__", true));
        push(message("c1", "shown"));
        assertNotNull(chatNotification("c1"));
    }

    @Test
    public void markerTextsAreDroppedAndForegroundMessagesReachFlutter() {
        // These two bodies are dropped outright: no notification and no onClick to Flutter.
        push(message("c1", "Вызываем: Алиса"));
        push(message("c2", "Звонок начался"));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertTrue(sent("onClick").isEmpty());

        // While MainActivity is resumed, a message both posts a notification and sends onClick
        // with its data; after pause, only the notification appears.
        push(message("c3", "hello"));
        assertNotNull(chatNotification("c3"));
        List<MethodCall> clicks = sent("onClick");
        assertEquals(1, clicks.size());
        assertEquals("c3", ((Map<?, ?>) ((Map<?, ?>) clicks.get(0).arguments).get("data")).get("chat"));

        main.pause();
        push(message("c4", "hello"));
        assertNotNull(chatNotification("c4"));
        assertEquals(1, sent("onClick").size());
    }

    @Test
    public void configureAnswersTheLaunchClickAndTokensFollow() {
        // The first activity is torn down and a new one is launched with a click intent carrying
        // the message data, as if opened from a notification.
        main.pause().stop().destroy();
        HashMap<String, String> data = message("c1", "hello");
        Intent launch = new Intent(FcmConstants.INTENT_NOTIFICATION_CLICK);
        launch.putExtra(FcmConstants.EXTRA_DATA_NAME, data);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        dart = main.get().getDartSide();

        // configure answers with the launch data and sends one onLaunch; after idling, one onToken
        // has arrived, and getToken answers that same token.
        DartSideMessenger.Reply configure = dart.invoke(FCM, "configure", null);
        assertEquals(data, ((Map<?, ?>) configure.value()).get("data"));
        assertEquals(1, sent("onLaunch").size());
        idle();
        List<MethodCall> tokens = sent("onToken");
        assertEquals(1, tokens.size());
        DartSideMessenger.Reply token = dart.invoke(FCM, "getToken", null);
        idle();
        assertEquals(tokens.get(0).arguments, token.value());
        assertNotNull(token.value());

        // A NEW_TOKEN intent to FcmService forwards "fresh" to Flutter as the second onToken.
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN");
        newToken.putExtra("token", "fresh");
        Robolectric.buildService(FcmService.class, newToken).create().startCommand(0, 1);
        idle();
        assertEquals("fresh", sent("onToken").get(1).arguments);
    }

    @Test
    public void configureWithoutAClickAnswersNullAndAClickOnTheRunningAppResumes() throws Exception {
        // Without a launching click, configure succeeds with a null value.
        DartSideMessenger.Reply configure = dart.invoke(FCM, "configure", null);
        assertEquals(DartSideMessenger.Reply.Kind.SUCCESS, configure.kind());
        assertNull(configure.value());

        main.pause();
        push(message("c1", "hello"));
        // While the app is paused, sending the notification's content intent starts an activity;
        // passing that intent back through newIntent and resume yields one onResume with the
        // chat's data.
        chatNotification("c1").contentIntent.send();
        idle();
        Intent click = shadowOf(app).getNextStartedActivity();
        main.newIntent(click).resume();
        List<MethodCall> resumed = sent("onResume");
        assertEquals(1, resumed.size());
        assertEquals("c1", ((Map<?, ?>) ((Map<?, ?>) resumed.get(0).arguments).get("data")).get("chat"));
    }
}
