/*
 * Builds, posts and cancels the app's message and call notifications on a single channel. A caller
 * gets the shared instance and creates the channel once. It then calls send for messages or
 * sendCall for calls, and send picks a stacking builder on API 26 and up and a plain one below. On
 * the stacking path, a notification already showing with the same ID is read back, and its text,
 * count and tap target are carried into the replacement, so messages build up in one notification.
 * Every post uses the same tag, and IDs and PendingIntent request codes all come from the shared
 * NotificationID counter.
 */
package ru.telralor.td.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.telralor.td.R;
import ru.telralor.td.call.VoIPPluginConstants;

public final class NativeNotification {
    /**
     * Intent extra carrying the ID of the notification a reply belongs to; it is public so other
     * classes can read the extra back with the same key.
     */
    public static final String NOTIFICATION_ID_KEY = "notificationId";
    /**
     * Also used as the notification tag in every notify call and in removeNotification, so a
     * cancel by ID matches only notifications posted by this class.
     */
    private static final String TAG = "NativeNotification";

    @SuppressLint("StaticFieldLeak")
    private static NativeNotification instance = null;

    private final Context context;

    /**
     * Lazily creates the single instance on the first call, and later calls ignore their argument.
     * Only the application context is kept, so the instance never holds an Activity.
     */
    public static NativeNotification getInstance(Context context) {
        if (NativeNotification.instance == null) {
            NativeNotification.instance = new NativeNotification(context.getApplicationContext());
        }

        return NativeNotification.instance;
    }

    private NativeNotification(Context context) {
        this.context = context;
    }

    /**
     * Registers the high-importance channel that every builder here posts to; on API 26 and up it
     * must exist before the first post. This method needs API 26, since NotificationChannel is
     * used without a version check.
     */
    public void createMainChannel() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        CharSequence name = context.getString(R.string.main_channel_name);
        String description = context.getString(R.string.main_channel_description);
        final String channelIdKey = context.getString(R.string.main_channel_id);
        NotificationChannel channel = new NotificationChannel(channelIdKey, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(sound, attributes);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when absent; for an existing channel the system keeps the
        // user's sound, vibration and importance settings.
        if (notificationManager != null && notificationManager.getNotificationChannel(channelIdKey) == null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Finds a currently shown notification of this app by ID alone, ignoring its tag, and returns
     * null if there is none or no manager. getActiveNotifications needs API 23, which holds
     * because only sendNewType calls this.
     */
    private StatusBarNotification getOldNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            if (notification.getId() == notificationId) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Builds the count caption with the noun form chosen by Russian plural rules. If the last two
     * digits are 11 to 14, the many-form is used; otherwise the last digit decides. For example,
     * 21 gives the singular form, 23 the few-form, and both 12 and 111 the many-form.
     */
    private String getMessageNumText(int messageNum) {
        if ((messageNum % 100) / 10 == 1) {
            return messageNum + " новых сообщений";
        }
        switch (messageNum % 10) {
            case 1:
                return messageNum + " новое сообщение";
            case 2:
            case 3:
            case 4:
                return messageNum + " новых сообщения";
            default:
                return messageNum + " новых сообщений";
        }
    }

    /**
     * Keeps the stacked text short. Blank lines are dropped, and when five or more non-empty lines
     * remain, only the last five are kept, each ending in a newline. With fewer than five, the
     * input is returned unchanged, blank lines included. For example, six lines a through f become
     * b through f, each followed by a newline.
     */
    private String formatMessage(String message) {
        List<String> lines = new ArrayList<>(Arrays.asList(message.split("\n")));
        lines.removeAll(Collections.singleton(""));
        String result = message;
        if (lines.size() >= 5) {
            lines = lines.subList(lines.size() - 5, lines.size());
            StringBuilder sb = new StringBuilder();
            for(String str: lines) {
                sb.append(str).append("\n");
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Returns null when no reply intent is given, which callers treat as no action. Otherwise the
     * intent is changed in place to carry the notification ID. It is then wrapped in a broadcast
     * PendingIntent with a fresh request code, so each action gets its own PendingIntent instead
     * of overwriting another one's extras.
     */
    private NotificationCompat.Action createReplyAction(Intent replyIntent, int notificationId) {
        if (replyIntent == null) {
            return null;
        }
        replyIntent.putExtra(NOTIFICATION_ID_KEY, notificationId);
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, NotificationID.getID(),
                replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String replyLabel = "Ответ на сообщение:";
        // Text typed into the inline reply comes back in the RemoteInput results under this key.
        RemoteInput.Builder replyLabelBuilder = new RemoteInput.Builder("replyMessage");
        replyLabelBuilder.setLabel(replyLabel);
        RemoteInput remoteInput = replyLabelBuilder.build();
        String title = "Ответить";
        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send,
                title,
                replyPendingIntent
        );
        action.addRemoteInput(remoteInput);
        action.setAllowGeneratedReplies(true);
        return action.build();
    }

    /**
     * Posts a message on API 26 and up, merging it into a notification already shown with the same
     * ID. Using the pushId hash as the ID lets later pushes with an equal pushId find and extend
     * that notification. A null pushId gets a fresh counter value, so that notification never
     * stacks.
     */
    private void sendNewType(String pushId, String title, String body, Intent contentIntent, Intent replyIntent) {
        int notificationId;
        if (pushId == null) {
            notificationId = NotificationID.getID();
        } else {
            notificationId = pushId.hashCode();
        }
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, NotificationID.getID(),
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A title such as "Group - Alice" gives the content title "Group" and prefixes the sender
        // to the body, so "hi" becomes "Alice : hi". Text after a second separator is dropped, and
        // a title with no separator stays whole as titles[0].
        String[] titles = title.split(" - ");
        if (titles.length > 1) {
           body = titles[1] + " : " + body;
        }

        final String channelId = context.getString(R.string.main_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        StatusBarNotification oldNotification = getOldNotification(notificationId);
        if (oldNotification != null) {
            // Append the new message to the text of the notification already shown
            NotificationCompat.BigTextStyle summary = new NotificationCompat.BigTextStyle();
            // The old expanded text and the new body are joined, then trimmed to the last five
            // lines. The count is the previous notification's number plus one, so a third message
            // shows 3 with the matching caption.
            String newSummaryString = (String) oldNotification.getNotification().extras.get(NotificationCompat.EXTRA_BIG_TEXT) + "\n" + body;
            String formatSummary = formatMessage(newSummaryString);
            int messageNum = oldNotification.getNotification().number + 1;
            String messageNumStr = getMessageNumText(messageNum);
            summary.bigText(formatSummary);
            summary.setSummaryText(messageNumStr);
            // Reuses the old notification's tap target instead of contentPendingIntent, so a tap
            // opens what the first message in the stack pointed to.
            notificationBuilder
                    .setColor(ResourcesCompat.getColor(context.getResources(), R.color.accent_color, null))
                    .setPriority(4)
                    .setContentTitle(titles[0])
                    .setContentText(body)
                    .setContentIntent(oldNotification.getNotification().contentIntent)
                    .setStyle(summary)
                    .setNumber(messageNum)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setOnlyAlertOnce(false)
                    .setShowWhen(true)
                    .setAutoCancel(true);
            NotificationCompat.Action action = createReplyAction(replyIntent, notificationId);
            if (action != null) {
                notificationBuilder.addAction(action);
            }
        } else {
            // This is the first message under this ID: the full body is the expanded text and the
            // count starts at 1, which the stacking branch above increments on the next post.
            notificationBuilder
                    .setColor(ResourcesCompat.getColor(context.getResources(), R.color.accent_color, null))
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(titles[0])
                    .setContentText(body);
            NotificationCompat.BigTextStyle summary = new NotificationCompat.BigTextStyle();
            summary.bigText(body);
            notificationBuilder
                    .setStyle(summary)
                    .setContentIntent(contentPendingIntent)
                    .setPriority(4)
                    .setNumber(1)
                    .setShowWhen(true)
                    .setOnlyAlertOnce(false)
                    .setAutoCancel(true);
            NotificationCompat.Action action = createReplyAction(replyIntent, notificationId);
            if (action != null) {
                notificationBuilder.addAction(action);
            }
        }
        // Posting again with the same tag and ID replaces the shown notification instead of adding
        // a second one.
        NotificationManagerCompat.from(context)
                .notify(TAG, notificationId, notificationBuilder.build());
    }

    /**
     * Pre-API 26 path with no stacking: each call posts a standalone notification with default
     * sound, vibration and lights. The title is split as in sendNewType, but only the part before
     * the separator is shown, and the sender is not prefixed to the body.
     */
    private void sendOldType(String pushId, String title, String body, Intent contentIntent,  Intent replyIntent) {
        int notificationId;
        if (pushId == null) {
            notificationId = NotificationID.getID();
        } else {
            notificationId = pushId.hashCode();
        }
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, NotificationID.getID(),
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String[] titles = title.split(" - ");

        final String channelId = context.getString(R.string.main_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.accent_color, null))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(titles[0])
                .setContentText(body);
        NotificationCompat.BigTextStyle summary = new NotificationCompat.BigTextStyle();
        summary.bigText(body);
        notificationBuilder
                .setStyle(summary)
                .setContentIntent(contentPendingIntent)
                .setPriority(5)
                .setAutoCancel(true);

        NotificationCompat.Action action = createReplyAction(replyIntent, notificationId);
        if (action != null) {
            notificationBuilder.addAction(action);
        }

        NotificationManagerCompat.from(context)
                .notify(TAG, notificationId, notificationBuilder.build());
    }

    /**
     * Entry point for message pushes. Below API 26 the pushId is not passed on, so each message
     * there gets a new counter ID and its own notification.
     */
    public void send(String pushId, String title, String body, Intent contentIntent, Intent replyIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendNewType(pushId, title, body, contentIntent, replyIntent);
        } else {
            sendOldType(null, title, body, contentIntent, replyIntent);
        }
    }

    /**
     * Cancels only a notification posted with this class's tag and the given ID, such as one from
     * sendNewType whose ID is the pushId hash.
     */
    public void removeNotification(int notificationId) {
        NotificationManagerCompat.from(context)
                .cancel(TAG, notificationId);
    }

    /**
     * Cancels every notification of the app whatever its tag, call notifications included.
     */
    public void removeAllNotifications() {
        NotificationManagerCompat.from(context)
                .cancelAll();
    }

    /**
     * Posts a call notification using the call vibration pattern from VoIPPluginConstants. Its ID
     * is a new counter value that is not returned, so each call gets a separate notification, and
     * removeAllNotifications clears it.
     */
    public void sendCall(String title, String body, Intent contentIntent) {
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, NotificationID.getID(),
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String[] titles = title.split(" - ");

        final String channelId = context.getString(R.string.main_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.accent_color, null))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(titles[0])
                .setContentText(body);
        NotificationCompat.BigTextStyle summary = new NotificationCompat.BigTextStyle();
        summary.bigText(body);
        notificationBuilder
                .setStyle(summary)
                .setContentIntent(contentPendingIntent)
                .setVibrate(VoIPPluginConstants.VIBRATION_PATTERN_2)
                .setPriority(5)
                .setAutoCancel(true);

        NotificationManagerCompat.from(context)
                .notify(TAG, NotificationID.getID(), notificationBuilder.build());
    }
}
