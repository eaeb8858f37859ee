/*
 * Registers the notification channel group and the two call channels that VoIPNotificationCenter
 * posts to. One is a high-importance buzzing channel with ringtone, lights and vibration; the
 * other is a low-importance silent system channel. createChannels is the entry point and creates
 * the group first, since both channels attach to it. Each channel is created only when the system
 * has none with that id. NotificationChannel needs Android O, and only later features are
 * version-checked here, so callers must run this on O or newer.
 */
package ru.telralor.td.call.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import ru.telralor.td.R;
import ru.telralor.td.call.VoIPPluginConstants;

public class VoIPNotificationChannels {

    private static String GROUP_ID = "VOIP_NOTIFICATION_GROUP";
    /**
     * Group id that both channels attach to through setGroup.
     */
    private static String GROUP_ID_2 = "VOIP_NOTIFICATION_GROUP_2";

    //region Buzzing

    private static void createBuzzingChannel(
            Context context
    ) {

        // Ringtone usage attributes make the system treat the channel sound as a ringtone for
        // volume and audio focus.
        Uri path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel channel = new NotificationChannel(
                "tada_notification_buzzing_voip_channel_2",
                context.getString(R.string.notification_buzzing_voip_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(context.getString(R.string.notification_buzzing_voip_channel_description));
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(path, audioAttributes);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setGroup(GROUP_ID_2);
        // The same vibration pattern that the pre-O buzzing notification sets on its builder.
        channel.setVibrationPattern(VoIPPluginConstants.VIBRATION_PATTERN_2);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app can't change the sound, vibration or importance of an existing channel. An
        // existing channel with this id is therefore left as it is, and new settings need a new
        // id.
        if (manager != null && manager.getNotificationChannel(channel.getId()) == null) {
            manager.createNotificationChannel(channel);
        }
    }

    //endregion

    public static void createChannels(Context context) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }


        NotificationChannelGroup groupSecond = null;

        // getNotificationChannelGroup exists only from Android P. On older versions groupSecond
        // stays null, so the group is created on every call, re-registering the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            groupSecond = manager.getNotificationChannelGroup(GROUP_ID_2);
        }

        if (groupSecond == null) {
            String groupName = context.getString(R.string.voip_notification_group_name);
            groupSecond = new NotificationChannelGroup(GROUP_ID_2, groupName);
            manager.createNotificationChannelGroup(groupSecond);
        }

        // The channels are created after the group because each one references GROUP_ID_2.
        createDefaultChannel(context);
        createBuzzingChannel(context);
    }

    //region Default

    private static void createDefaultChannel(
            Context context
    ) {

        // Low importance keeps call-state updates silent and without heads-up display.
        NotificationChannel channel = new NotificationChannel(
                "tada_notification_system_voip_channel_2",
                context.getString(R.string.notification_system_voip_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );

        channel.setDescription(context.getString(R.string.notification_system_voip_channel_description));
        channel.setShowBadge(true);
        channel.enableLights(false);
        channel.enableVibration(false);
        // A null sound turns off the channel's default notification sound.
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // setAllowBubbles exists only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            channel.setAllowBubbles(false);
        }

        channel.setGroup(GROUP_ID_2);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fetches the manager again rather than receiving it from createChannels. A null manager
        // or an existing channel skips creation.
        if (mNotificationManager != null && mNotificationManager.getNotificationChannel(channel.getId()) == null) {
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    //endregion
}
