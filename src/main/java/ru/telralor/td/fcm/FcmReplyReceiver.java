/*
 * Handles inline replies typed into a message notification. It reads the payload map that
 * FcmService attached, quotes the original body for the quoted action, and appends the
 * remote-input text. It then hands host, auth token, chat, team, text and notification id to
 * FcmReplyWorker through WorkManager. With no reply text or no stored auth token it only removes
 * the notification.
 */
package ru.telralor.td.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.HashMap;

import ru.telralor.td.notification.NativeNotification;
import ru.telralor.td.preferences.Preferences;

public class FcmReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(FcmConstants.TAG, "GET NEW INTENT IN REPLY- " + intent.getAction());
        final HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra(FcmConstants.EXTRA_DATA_NAME);

        String chat = data.get("chat");
        String team = data.get("team");
        String body = data.get("body");

        // Runs of two or more newlines become one, so an empty line can remain only at the start.
        // For example "a\n\n\nb" gives the lines a and b, while a body that starts with a newline
        // yields an empty first line and no quote.
        body = body.replaceAll("[\n]{2,}", "\n");
        final String[] bodyLines = body.split("\n");
        StringBuilder messageBuilder = new StringBuilder();

        // Only the quoted action prefixes lines; for the body "a\nb" the message begins "> a\n>
        // b\n" before the reply text.
        if (intent.getAction() != null && intent.getAction().equals(FcmConstants.INTENT_NOTIFICATION_REPLY_QUOTED)) {
            for (String line : bodyLines) {
                if (line.isEmpty()) {
                    break;
                }

                // Не даем повторно цитировать что-то уже цитированое
                if (line.charAt(0) == '>') {
                    if (bodyLines.length == 1) {
                        // В случае цитирования сообщения-цитата
                        messageBuilder.append(line + "\n");
                    }
                    break;
                }

                messageBuilder.append("> " + line + "\n");
            }
        }

        // Defaults to 0 when the intent has no id extra.
        final int notificationId = intent.getIntExtra(FcmConstants.WORKER_NOTIFICATION_ID, 0);
        final Bundle bundle = RemoteInput.getResultsFromIntent(intent);

        // Reads the text typed into the notification under the remote-input key.
        final CharSequence reply = bundle == null ? null : bundle.getCharSequence(FcmConstants.INTENT_FIREBASE_NOTIFICATION_REPLY_KEY);

        if (reply == null) {
            NativeNotification notificationCenter = NativeNotification.getInstance(context);
            notificationCenter.removeNotification(notificationId);
            return;
        }

        messageBuilder.append(reply.toString());

        final String message = messageBuilder.toString();

        final String host = Preferences.getInstance(context).getHost();
        final String token = Preferences.getInstance(context).getAuthToken();

        if (token == null) {
            Log.e(FcmConstants.TAG, "Token in shared preferences = NULL!");
            final NativeNotification notificationCenter = NativeNotification.getInstance(context);
            notificationCenter.removeNotification(notificationId);
            return;
        }

        // Every value the worker needs is copied into its input data, because the worker runs
        // later, outside this receiver.
        final Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putString(FcmConstants.WORKER_HOST, host);
        dataBuilder.putString(FcmConstants.WORKER_TOKEN, token);
        dataBuilder.putString(FcmConstants.WORKER_CHAT, chat);
        dataBuilder.putString(FcmConstants.WORKER_TEAM, team);
        dataBuilder.putString(FcmConstants.WORKER_REPLY_MESSAGE, message);
        dataBuilder.putInt(FcmConstants.WORKER_NOTIFICATION_ID, notificationId);

        WorkManager workManager = WorkManager.getInstance();

        final WorkRequest.Builder workRequest = new OneTimeWorkRequest.Builder(FcmReplyWorker.class);
        workRequest.setInputData(dataBuilder.build());

        workManager.enqueue(workRequest.build());
    }

}
