/*
 * Builds and posts the Android notifications for calls, and turns incoming push data into call
 * actions. handleData is the static entry for push payloads: getType classifies the map, and
 * createIntent then either broadcasts a remote cancel or starts VoIPService. The instance methods
 * map a Call's state to one notification. While the call is buzzing this is a full-screen ringing
 * notification; otherwise it is a silent one whose title, icon and buttons follow the missed,
 * connecting, completed or ongoing state. Buttons fire package-scoped broadcasts or service
 * intents carrying host, team and chat extras, and notify posts or cancels the notification by id.
 */
package ru.telralor.td.call.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;
import java.util.Map;

import ru.telralor.td.R;
import ru.telralor.td.call.VoIPPluginConstants;
import ru.telralor.td.call.service.custom.VoIPService;
import ru.telralor.td.call.service.custom.call.Call;
import ru.telralor.td.call.view.VoIPWindowActivity;

public class VoIPNotificationCenter {

    /**
     * Classification of a push payload by getType. For NONE, handleData does nothing and returns
     * false.
     */
    public enum VoIPNotificationType {
        NONE,
        BUZZ,
        BUZZ_CANCEL
    }

    /**
     * Used for builders, strings and pending intents. The static push-data path takes its Context
     * as an argument instead.
     */
    private final Context context;

    public VoIPNotificationCenter(Context context) {
        this.context = context;
    }

    /**
     * Ringing notification with Decline and Answer actions and a full-screen intent. It does not
     * pass through removeNotificationAlerts, so on devices before Android O its ringtone and
     * vibration stay.
     */
    private Notification createBuzzingNotification(Call call) {

        // Must match the id that VoIPNotificationChannels creates with high importance, ringtone
        // and vibration. From Android O onward, the sound comes from that channel.
        String channel = "tada_notification_buzzing_voip_channel_2";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, channel);

        // When the call has no bitmap, no large icon is set; the small icon is still set further
        // down.
        Bitmap largeIcon = call.getIconBitmap();
        if (largeIcon != null) {
            mBuilder.setLargeIcon(largeIcon);
        }

        // Both actions get the same caller extras, so their receivers see host, team, chat,
        // display name and icon.
        Bundle extras = new Bundle();
        extras.putString("ru.telralor.td.EXTRA_SOURCE_HOST_ADDRESS", call.getHostAddress());
        extras.putString("ru.telralor.td.EXTRA_SOURCE_TEAM", call.getTeam());
        extras.putString("ru.telralor.td.EXTRA_SOURCE_CHAT", call.getChat());
        extras.putString("ru.telralor.td.EXTRA_DISPLAY_NAME", call.getCallerName());
        extras.putString("ru.telralor.td.EXTRA_ICON", call.getIcon());

        String packageName = this.context.getApplicationContext().getPackageName();

        // Decline
        Intent declineIntent = new Intent();
        // setPackage limits the broadcast to this app's own receivers.
        declineIntent.setPackage(packageName);
        declineIntent.setAction("ru.telralor.td.INTENT_INCOMING_CALL_REJECT");
        declineIntent.putExtras(extras);

        // Decline and Answer both use request code 0, but their actions differ, so the system
        // keeps two separate pending intents. FLAG_UPDATE_CURRENT replaces the extras of an
        // earlier intent with the same action, so a new call's data overwrites the old.
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                this.context,
                0,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.addAction(
                0,
                this.context.getString(R.string.text_incoming_call_decline),
                declinePendingIntent
        );

        // Answer
        Intent answerIntent = new Intent();
        answerIntent.setPackage(packageName);
        answerIntent.setAction("ru.telralor.td.INTENT_INCOMING_CALL_ANSWER");
        // This flag is the only extra that sets the answer payload apart from the decline payload.
        answerIntent.putExtra("ru.telralor.td.EXTRA_ANSWER_FROM_NOTIFICATION", true);
        answerIntent.putExtras(extras);

        PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                this.context,
                0,
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.addAction(
                0,
                this.context.getString(R.string.text_incoming_call_answer),
                answerPendingIntent
        );

        // A null caller name is shown as "Unknown"; an empty string is shown as it is.
        String title = call.getCallerName();
        if (title == null) {
            title = "Unknown";
        }

        mBuilder.setContentText(title);
        mBuilder.setContentTitle(this.context.getString(R.string.text_incoming_call));
        mBuilder.setSmallIcon(R.drawable.ic_call_24dp);

        mBuilder.setPriority(5);

        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setCategory("call");
        // getActiveContentIntent opens VoIPWindowActivity. Passing true marks the intent as high
        // priority, so the system may launch it directly instead of only showing the notification.
        mBuilder.setFullScreenIntent(getActiveContentIntent(call), true);

        // Before Android O there are no channels, so the ringtone and the shared vibration pattern
        // are set on the builder. From O onward, the buzzing channel supplies them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mBuilder.setSound(path);
            mBuilder.setVibrate(VoIPPluginConstants.VIBRATION_PATTERN_2);
        }

        Notification notification = mBuilder.build();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // FLAG_INSISTENT = notification starts playing the ringtone or vibration
            // until a response occurs or it is canceled.
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        return notification;
    }

    /**
     * Copies the push fields into a Bundle and then acts on the type. BUZZ_CANCEL broadcasts
     * within the package and returns true at once. BUZZ starts VoIPService and returns whether a
     * service component came back. Any other type returns false.
     */
    private static boolean createIntent(
            Context context,
            VoIPNotificationType type,
            Map<String, String> data
    ) {

        // Create extra
        String jid = data.get("host");
        String team = data.get("team");
        String chat = data.get("chat");

        // Host, team and chat are always put, even when their keys are missing and the value is
        // null. The optional fields after them are added only when present. The host value goes
        // under the host-address extra despite the local name.
        Bundle extras = new Bundle();
        extras.putString("ru.telralor.td.EXTRA_SOURCE_HOST_ADDRESS", jid);
        extras.putString("ru.telralor.td.EXTRA_SOURCE_TEAM", team);
        extras.putString("ru.telralor.td.EXTRA_SOURCE_CHAT", chat);

        String callUid = data.get("call_uid");
        if (callUid != null) {
            extras.putString("ru.telralor.td.EXTRA_CALL_UID", callUid);
        }

        String callBuzzTimeout = data.get("call_buzz_timeout");
        if (callBuzzTimeout != null) {
            extras.putString("ru.telralor.td.EXTRA_CALL_BUZZ_TIMEOUT", callBuzzTimeout);
        }

        String displayName = data.get("display_name");
        if (displayName != null) {
            extras.putString("ru.telralor.td.EXTRA_DISPLAY_NAME", displayName);
        }

        String icon = data.get("icon");
        if (icon != null) {
            extras.putString("ru.telralor.td.EXTRA_ICON", icon);
        }

        ComponentName result = null;
        switch (type) {

            // Sent as a broadcast rather than a service start, so no foreground-service call is
            // involved and no result is checked.
            case BUZZ_CANCEL: {
                Intent serviceIntent = new Intent();
                serviceIntent.setPackage(context.getApplicationContext().getPackageName());
                serviceIntent.setAction("ru.telralor.td.INTENT_INCOMING_CALL_CANCEL_REMOTE");
                serviceIntent.putExtras(extras);
                context.sendBroadcast(serviceIntent);
                return true;
            }
            case BUZZ: {
                // Explicit intent naming VoIPService, unlike the package-scoped broadcasts
                // elsewhere.
                Intent serviceIntent = new Intent(context, VoIPService.class);
                serviceIntent.setAction("ru.telralor.td.INTENT_INCOMING_CALL");
                serviceIntent.putExtras(extras);

                try {

                    // From Android O, a background app must use startForegroundService. The
                    // started service then has to call startForeground within a short time, or the
                    // system stops it.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        result = context.startForegroundService(serviceIntent);
                    } else {
                        result = context.startService(serviceIntent);
                    }

                } catch (SecurityException e) {
                    // nothing to do
                }

                // A swallowed SecurityException leaves result null, so the method returns false.
                // startService also returns null when no matching service is found.
                return result != null;
            }
            default:
                return false;
        }

    }

    /**
     * Content intent that brings VoIPWindowActivity to the front in a new task and passes the Call
     * under CALL_DATA. Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier matching
     * pending intent and makes a new one, so holders of the old one can no longer fire it.
     */
    private PendingIntent getActiveContentIntent(Call call) {
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null);
        // NO_USER_ACTION suppresses the user-leave-hint callback of the activity being left.
        // REORDER_TO_FRONT brings an existing VoIPWindowActivity forward instead of stacking a
        // second one.
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );

        notificationIntent.setClass(this.context, VoIPWindowActivity.class);
        notificationIntent.putExtra("CALL_DATA", call);

        return PendingIntent.getActivity(this.context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Service pending intent for the call-back action. From Android O it uses
     * getForegroundService, so tapping it can start VoIPService as a foreground service. With
     * request code 0 and FLAG_UPDATE_CURRENT, a later intent with the same action replaces these
     * extras.
     */
    private PendingIntent getServicePendingIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(
                    this.context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        } else {
            return PendingIntent.getService(
                    this.context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
    }

    /**
     * Only the presence of a key matters, not its value. "call_buzz" is checked first, so a map
     * holding both call_buzz and call_buzzcancel is treated as BUZZ.
     */
    public static VoIPNotificationType getType(Map<String, String> data) {

        if (data.containsKey("call_buzz")) {
            return VoIPNotificationType.BUZZ;
        }

        if (data.containsKey("call_buzzcancel") || data.containsKey("call_okbuzzcancel")) {
            return VoIPNotificationType.BUZZ_CANCEL;
        }

        return VoIPNotificationType.NONE;
    }

    /**
     * Returns false for payloads with none of the call keys, and otherwise whatever createIntent
     * reports. The whole map is logged at info level before classification.
     */
    public static boolean handleData(Context context, Map<String, String> data) {

        Log.i("VoIPFlutterPlugin", "[handleData] Data: " + data);

        VoIPNotificationType type = getType(data);
        if (type == VoIPNotificationType.NONE) {
            return false;
        }

        return createIntent(context, type, data);
    }

    /**
     * Clears sound and vibration only before Android O; later versions ignore these fields and
     * follow the channel instead. It changes the given object and returns that same object.
     */
    private Notification removeNotificationAlerts(Notification notification) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.sound = null;
            notification.vibrate = null;
            notification.defaults &= ~Notification.DEFAULT_SOUND;
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        }

        return notification;
    }

    /**
     * Placeholder on the silent system channel with a single Cancel action. It carries no Call
     * data and no caller extras.
     */
    public Notification createDummyNotification() {

        String channel = "tada_notification_system_voip_channel_2";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channel);
        builder.setContentTitle(this.context.getString(R.string.starting_call_service));
        builder.setContentText(this.context.getString(R.string.call_service_initialization));
        builder.setCategory("call");
        builder.setSmallIcon(R.drawable.ic_call_24dp);

        builder.setPriority(5);

        String packageName = this.context.getApplicationContext().getPackageName();

        // Cancel
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("ru.telralor.td.INTENT_CALL_HANG_UP");
        cancelIntent.setPackage(packageName);
        // The force-stop flag is what sets this hang-up apart from the ones in createNotification.
        // All of them use the same action, package and request code 0, so they resolve to one
        // pending intent, and FLAG_UPDATE_CURRENT lets the latest extras win.
        cancelIntent.putExtra("ru.telralor.td.EXTRA_FORCE_STOP_FLAG", true);

        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                this.context,
                0,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.addAction(
                0,
                this.context.getString(R.string.text_call_cancel),
                cancelPendingIntent
        );

        Notification notification = builder.build();
        return this.removeNotificationAlerts(notification);
    }

    /**
     * Picks the notification by state in a fixed order: buzzing first, then missed, connecting,
     * completed and finally ongoing. For example, an ended missed call gets the missed-call title
     * and a Call back button rather than the completed layout. A connecting call that is also
     * ended still shows Cancel.
     */
    public Notification createNotification(Call call) {

        if (call.isBuzzing()) {
            return this.createBuzzingNotification(call);
        }

        // ongoing and completed are exact opposites, both derived from isEnded.
        boolean ongoing = !call.isEnded();
        boolean completed = call.isEnded();
        boolean connecting = call.isConnecting();
        boolean missed = call.isMissed();

        String channel = "tada_notification_system_voip_channel_2";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, channel);

        // An ongoing notification can't be swiped away and stays after a tap; an ended one cancels
        // itself when tapped.
        mBuilder.setOngoing(ongoing);
        mBuilder.setAutoCancel(!ongoing);

        PendingIntent activeContentIntent;
        // A live call opens the call window. An ended call sends its message data to an activity
        // registered for the FLUTTER_FIREBASE_NOTIFICATION_CLICK action.
        if (ongoing) {
            activeContentIntent = getActiveContentIntent(call);
        } else {
            Intent intent = new Intent("ru.telralor.td.FLUTTER_FIREBASE_NOTIFICATION_CLICK");
            // SINGLE_TOP with CLEAR_TOP reuses an existing matching activity and clears any
            // activities above it, instead of starting a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("data", call.getMessageData());

            // Request code 1 is the same as for the call-window intent, but the action differs, so
            // the two stay separate pending intents.
            activeContentIntent = PendingIntent.getActivity(
                    this.context,
                    1,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        mBuilder.setContentIntent(activeContentIntent);

        String title = call.getCallerName();
        if (title == null) {
            title = "Unknown";
        }

        mBuilder.setContentText(title);
        mBuilder.setCategory("call");

        Bitmap largeIcon = call.getIconBitmap();
        if (largeIcon != null) {
            mBuilder.setLargeIcon(largeIcon);
        }

        // Base extras for the action buttons. Display name and icon are added only in the
        // missed-call branch.
        Bundle extras = new Bundle();
        extras.putString("ru.telralor.td.EXTRA_SOURCE_HOST_ADDRESS", call.getHostAddress());
        extras.putString("ru.telralor.td.EXTRA_SOURCE_TEAM", call.getTeam());
        extras.putString("ru.telralor.td.EXTRA_SOURCE_CHAT", call.getChat());

        String packageName = this.context.getApplicationContext().getPackageName();

        String subText;
        int smallIconId;
        if (missed) {
            subText = this.context.getString(R.string.text_missed_call);
            smallIconId = R.drawable.ic_phone_missed_24dp;

            // Back call
            Intent backCallIntent = new Intent(this.context, VoIPService.class);
            // Call back starts VoIPService directly as an outgoing call, reusing the same host,
            // team and chat.
            backCallIntent.setAction("ru.telralor.td.INTENT_START_OUTGOING_CALL");

            extras.putString("ru.telralor.td.EXTRA_DISPLAY_NAME", call.getCallerName());
            extras.putString("ru.telralor.td.EXTRA_ICON", call.getIcon());
            backCallIntent.putExtras(extras);

            PendingIntent backCallPendingIntent = this.getServicePendingIntent(backCallIntent);
            mBuilder.addAction(
                    0,
                    this.context.getString(R.string.text_call_back),
                    backCallPendingIntent
            );
        } else if (connecting) {

            // Cancel
            Intent cancelIntent = new Intent();
            // Cancel while connecting and the ongoing Hang Up share this action and carry
            // identical extras, so receivers can't tell them apart.
            cancelIntent.setAction("ru.telralor.td.INTENT_CALL_HANG_UP");
            cancelIntent.setPackage(packageName);
            cancelIntent.putExtras(extras);
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                    this.context,
                    0,
                    cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            mBuilder.addAction(
                    0,
                    this.context.getString(R.string.text_call_cancel),
                    cancelPendingIntent
            );

            smallIconId = R.drawable.ic_call_24dp;

            // While waiting for the callee to answer, the title says calling. Otherwise it says
            // connecting and shows an indeterminate progress bar.
            if (call.isWaitingCalleeForAnswer()) {
                subText = this.context.getString(R.string.text_call_calling);
            } else {
                subText = this.context.getString(R.string.text_call_connecting);
                mBuilder.setProgress(0, 0, true);
            }
        } else if (completed) {
            // A completed call gets no action buttons and no chronometer.
            subText = this.context.getString(R.string.text_call_completed);
            smallIconId = R.drawable.ic_call_end_24dp;
        } else {
            subText = this.context.getString(R.string.text_call_ongoing);
            smallIconId = R.drawable.ic_call_ongoing_24dp;

            // Hang Up
            Intent hangUpIntent = new Intent();
            hangUpIntent.setAction("ru.telralor.td.INTENT_CALL_HANG_UP");
            hangUpIntent.setPackage(packageName);
            hangUpIntent.putExtras(extras);
            PendingIntent hangupPendingIntent = PendingIntent.getBroadcast(
                    this.context,
                    0,
                    hangUpIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            mBuilder.addAction(
                    0,
                    this.context.getString(R.string.text_call_hang_up),
                    hangupPendingIntent
            );

            // The chronometer counts from the connected time. If no connected time is known, it
            // counts from the moment this notification is built, so each rebuild restarts it at
            // zero until a date is set.
            Date connectedDate = call.getConnectedDate();
            Date now = connectedDate != null ? connectedDate : new Date();

            mBuilder.setWhen(now.getTime());
            mBuilder.setShowWhen(true);
            mBuilder.setUsesChronometer(true);
        }

        mBuilder.setContentTitle(subText);
        mBuilder.setSmallIcon(smallIconId);

        mBuilder.setPriority(5);

        // Every non-buzzing notification passes through removeNotificationAlerts, so state updates
        // stay silent on versions before Android O.
        Notification notification = mBuilder.build();
        return this.removeNotificationAlerts(notification);
    }

    /**
     * Posts or replaces the notification under id. Before Android O, an ended call removes the
     * notification instead. From O onward, the completed or missed notification is shown.
     */
    public void notify(int id, Call call) {

        if (call.isEnded() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(this.context).cancel(id);
            return;
        }

        Notification notification = this.createNotification(call);
        NotificationManagerCompat.from(this.context).notify(id, notification);
    }
}
