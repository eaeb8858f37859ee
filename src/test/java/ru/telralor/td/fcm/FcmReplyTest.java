/*
 * Robolectric tests of replying to a chat notification. A pushed message shows one notification,
 * the test fires its reply action as the shade would, and the reply must arrive as a POST to the
 * chat's messages endpoint on a local chat server reached over HTTPS. Setup writes the server's
 * trust store to a temporary PKCS12 file and points the javax.net.ssl properties at it, starts the
 * WorkManager initializer provider, then sets up and pauses MainActivity. Teardown closes the
 * server, clears those properties and resets WorkManagerImpl's static instances. signIn stores the
 * server host and the token in Flutter's shared preferences before a reply is sent.
 */
package ru.telralor.td.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.work.impl.WorkManagerInitializer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import chatserver.ChatServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.telralor.td.AppTestBase;
import ru.telralor.td.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FcmReplyTest extends AppTestBase {

    private Application app;
    private ChatServer server;
    private NotificationManager notifications;

    @Before
    public void startAppAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server's token matches the one each test signs in with.
        server = new ChatServer("secret-token");
        File trustStore = server.writeTrustStore(File.createTempFile("chat-server", ".p12"), "changeit".toCharArray());
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Android starts the providers that the manifest declares; Robolectric does not.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "ru.telralor.td.workmanager-init");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Setting up and then pausing MainActivity leaves the app running but not in the
        // foreground when messages arrive.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        // WorkManagerImpl keeps its instances in statics that outlive a test; clearing both lets
        // the next test's provider set up a fresh one.
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        clear("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
    }

    private void signIn(String token) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.__host__", server.httpsHost())
                .putString("flutter.__authToken__", token)
                .commit();
    }

    /**
     * Exactly one notification must be showing after the push, and that one is returned for the
     * reply.
     */
    private Notification postMessage(String body) {
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "Alice");
        data.put("body", body);
        data.put("chat", "c1");
        data.put("team", "t1");
        data.put("message_id", "m1");
        push(data);
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(1, shown.length);
        return shown[0].getNotification();
    }

    /** Fires the reply action with the typed text, as the notification shade does. */
    private void reply(Notification notification, String text) throws PendingIntent.CanceledException {
        // The reply action is action 0; with text, the words go under the "replyMessage"
        // remote-input key, and with null the intent carries no input results.
        NotificationCompat.Action action = NotificationCompat.getAction(notification, 0);
        Intent typed = new Intent();
        if (text != null) {
            Bundle results = new Bundle();
            results.putCharSequence("replyMessage", text);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        }
        // The typed intent is passed as a fill-in, so its extras are merged into the pending
        // intent's own.
        action.getActionIntent().send(app, 0, typed);
        idle();
    }

    /**
     * Only POSTs to chat c1's messages endpoint in team t1 count as posted replies.
     */
    private List<ChatServer.Received> posted() {
        return server.received().stream().filter(r -> r.event.equals("POST /api/v3/teams/t1/messages/c1"))
                .collect(Collectors.toList());
    }

    @Test
    public void typedReplyIsPostedOverHttpsAndTheNotificationGoes() throws Exception {
        signIn("secret-token");
        reply(postMessage("hello"), "Hi there");
        // A successful reply both reaches the server and removes the notification.
        until("reply posted", () -> !posted().isEmpty() && notifications.getActiveNotifications().length == 0);
        assertEquals("Hi there", posted().get(0).params.get("text"));
    }

    @Test
    public void quotedReplyPutsTheBodyLinesFirst() {
        signIn("secret-token");
        postMessage("first line\n\nsecond line");
        HashMap<String, String> data = new HashMap<>();
        data.put("chat", "c1");
        data.put("team", "t1");
        data.put("body", "first line\n\nsecond line");
        // The quoted-reply intent is built by hand for FcmReplyReceiver, with the message data and
        // the chat's hashCode as the notification id.
        Intent quoted = new Intent(FcmConstants.INTENT_NOTIFICATION_REPLY_QUOTED);
        quoted.setClass(app, FcmReplyReceiver.class);
        quoted.putExtra(FcmConstants.EXTRA_DATA_NAME, data);
        quoted.putExtra("notificationId", "c1".hashCode());
        Bundle results = new Bundle();
        results.putCharSequence("replyMessage", "Agreed");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("replyMessage").build()}, quoted, results);
        app.sendBroadcast(quoted);
        until("reply posted", () -> !posted().isEmpty());
        // Worked example: "first line\n\nsecond line" becomes "> first line\n> second line"; each
        // non-empty line gets a "> " prefix, the blank line is dropped, and the reply follows on
        // its own line.
        assertEquals("> first line\n> second line\nAgreed", posted().get(0).params.get("text"));
    }

    @Test
    public void noTextOnlyDismissesAndNoTokenSendsNothing() throws Exception {
        signIn("secret-token");
        // With no text, the action only dismisses the notification.
        reply(postMessage("hello"), null);
        assertEquals(0, notifications.getActiveNotifications().length);

        // Without a token a reply still clears the notification but must post nothing; the sleep
        // and idle give a stray request time to show up before the check.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .remove("flutter.__authToken__").commit();
        reply(postMessage("again"), "Hi");
        assertEquals(0, notifications.getActiveNotifications().length);
        Thread.sleep(300);
        idle();
        assertTrue(posted().isEmpty());
    }
}
