/*
 * Receives FCM messages and new tokens. onMessageReceived filters each message and forwards it to
 * the Flutter plugin by local broadcast when the app is in the foreground, then shows it. A
 * notification payload becomes a simple notification, and a data payload with title and body
 * becomes a chat or call notification. Any other data payload may clear a chat's notification. New
 * tokens are broadcast to the plugin, which passes them to Dart.
 */
package ru.telralor.td.fcm;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import ru.telralor.td.call.notifications.VoIPNotificationCenter;
import ru.telralor.td.notification.NativeNotification;
import ru.telralor.td.preferences.Preferences;

public class FcmService extends FirebaseMessagingService {

    /**
     * Title and body must both be non-empty for a visible notification; for example, an empty body
     * sends the message down the silent path.
     */
    private void processDataNotification(Map<String, String> data) {
        final String title = data.get("title");
        final String body = data.get("body");
        if (title != null && !title.isEmpty() && body != null && !body.isEmpty()) {
            processRegularDataNotification(data);
        } else {
            processSilentDataNotification(data);
        }
    }

    private void processNotification(RemoteMessage.Notification remoteMessageNotification) {
        Log.i(FcmConstants.TAG, "[processNotification] Called");

        if (remoteMessageNotification == null) {
            return;
        }

        final String title = remoteMessageNotification.getTitle();
        final String body = remoteMessageNotification.getBody();

        if (title == null || body == null) {
            return;
        }

        // The click intent carries no extras, so the plugin hands Dart an empty map for this
        // click.
        final Intent intent = new Intent(FcmConstants.INTENT_NOTIFICATION_CLICK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final NativeNotification notificationCenter = NativeNotification.getInstance(this);
        notificationCenter.send(null, title, body, intent, null);
    }

    private void processRegularDataNotification(Map<String, String> data) {
        try {
            // The copy is a HashMap, so it can be stored as a serializable extra on both the click
            // and reply intents.
            final HashMap<String, String> newData = new HashMap<>(data);
            final Intent intent = new Intent(FcmConstants.INTENT_NOTIFICATION_CLICK);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(FcmConstants.EXTRA_DATA_NAME, newData);
            String title = newData.get("title");
            if (title == null) {
                title = "No title";
            }
            String body = newData.get("body");
            if (body == null) {
                body = "Empty message";
            } else {
                // Newlines are removed from the shown text, so "a\nb" appears as "ab"; the reply
                // intent keeps the original body.
                body = body.replaceAll("\n", "");
            }
            final NativeNotification notificationCenter = NativeNotification.getInstance(this);
            // Data that VoIPNotificationCenter reports as any type other than NONE is shown as a
            // call notification.
            final boolean isCalling = VoIPNotificationCenter.getType(data) != VoIPNotificationCenter.VoIPNotificationType.NONE;
            if (isCalling) {
                notificationCenter.sendCall(title, body, intent);
            } else {
                final String chatId = newData.get("chat");
                Intent replyIntent = null;
                // A reply action is offered only when message_id, chat and team are all present;
                // otherwise replyIntent stays null.
                if (newData.containsKey("message_id") && newData.containsKey("chat") && newData.containsKey("team")) {
                    replyIntent = new Intent(this, FcmReplyReceiver.class);
                    replyIntent.setAction(FcmConstants.INTENT_NOTIFICATION_REPLY_NORMAL);
                    replyIntent.putExtra(FcmConstants.EXTRA_DATA_NAME, newData);
                }
                notificationCenter.send(chatId, title, body, intent, replyIntent);
            }
        } catch (Exception exception) {
            Log.e(FcmConstants.TAG, "[processRegularDataNotification] Error: \"" + exception + "\", data: " + data);
        }
    }

    private void processSilentDataNotification(Map<String, String> data) {
        String name = "NONE";
        boolean success = false;
        try {
            final String resetChat = data.get("reset_chat");
            // parseBoolean is true only for "true" in any letter case; a missing key gives false,
            // and nothing is removed.
            final boolean parsedResetChat = Boolean.parseBoolean(resetChat);
            if (parsedResetChat) {
                name = "reset_chat";
                final String chatId = data.get("chat");
                if (chatId == null) {
                    // Returns before the log line, so a reset without a chat id is not logged.
                    return;
                }
                // This is the same String.hashCode id that the plugin's removeNotificationHashCode
                // uses for a chat.
                final int hashCode = chatId.hashCode();
                NativeNotification notificationCenter = NativeNotification.getInstance(this);
                notificationCenter.removeNotification(hashCode);
                success = true;
            }
            Log.i(FcmConstants.TAG, "[processSilentDataNotification] Type: \"" + name + "\", success: " + success);
        } catch (Exception exception) {
            Log.e(FcmConstants.TAG, "[processSilentDataNotification] Error: \"" + exception + "\", data: " + data);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> remoteMessageData = remoteMessage.getData();
        // This mutable copy serves the checks below, and the later handlers receive the original
        // map.
        HashMap<String, String> data = new HashMap<>(remoteMessageData);

        final String callBuzzcancel = data.get("call_buzzcancel");
        // A buzz-cancel message clears the blocked flag before any filtering, so later messages
        // can show again.
        if (callBuzzcancel != null && callBuzzcancel.equals("true")) {
            final Preferences preferences = Preferences.getInstance(this);
            preferences.setNotificationsIsBlocked(false);
        }

        // Messages whose data text contains either of two fixed phrases are dropped before any
        // other handling.
        if (data.toString().contains("\u0412\u044b\u0437\u044b\u0432\u0430\u0435\u043c:")) {
            return;
        }

        if (data.toString().contains("\u0417\u0432\u043e\u043d\u043e\u043a \u043d\u0430\u0447\u0430\u043b\u0441\u044f")) {
            return;
        }

        // When the VoIP handler takes the message, nothing else happens.
        if (VoIPNotificationCenter.handleData(this, remoteMessageData)) {
            return;
        }

        final Preferences preferences = Preferences.getInstance(this);
        if (preferences.getNotificationsIsBlocked()) {
            return;
        }

        // In the foreground the data is broadcast to the plugin, and the message is still shown as
        // a notification afterwards.
        if (Preferences.getInstance(this).getForegroundStatus()) {
            Intent intent = new Intent(FcmConstants.INTENT_NOTIFICATION_FOREGROUND);
            intent.putExtra(FcmConstants.EXTRA_DATA_NAME, new HashMap<>(remoteMessageData));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        final RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            processNotification(notification);
        } else {
            processDataNotification(remoteMessageData);
        }
    }

    @Override
    public void onNewToken(String token) {
        Intent intent = new Intent(FcmConstants.INTENT_TOKEN_ACTION);
        intent.putExtra(FcmConstants.EXTRA_TOKEN_NAME, token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
