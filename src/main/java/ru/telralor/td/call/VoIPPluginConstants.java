/*
 * Holds the string keys, actions, timing value and notification channel settings shared by the
 * plugin and its senders and receivers. Intents are matched by string equality, so both sides must
 * use these constants rather than their own copies.
 */
package ru.telralor.td.call;

public final class VoIPPluginConstants {

    /**
     * Unlike the keys below, this has no "ru.telralor.td" prefix. The sender and the plugin's receiver
     * filter must use this exact action.
     */
    public static final String EVENT_UPDATE_CALL = "EVENT_UPDATE_CALL";

    /**
     * Log tag used by the plugin's log messages.
     */
    public static final String TAG = "VoIPFlutterPlugin";
    /**
     * Each key is a compile-time constant, so for example "ru.telralor.td" + ".EXTRA_ICON" becomes
     * "ru.telralor.td.EXTRA_ICON".
     */
    public static final String EXTRA_CALL_BUZZ_TIMEOUT = "ru.telralor.td" + ".EXTRA_CALL_BUZZ_TIMEOUT";
    public static final String EXTRA_CALL_UID = "ru.telralor.td" + ".EXTRA_CALL_UID";
    public static final String EXTRA_DECLINED_FLAG = "ru.telralor.td" + ".EXTRA_DECLINED_FLAG";
    public static final String EXTRA_FORCE_STOP_FLAG = "ru.telralor.td" + ".EXTRA_FORCE_STOP_FLAG";
    public static final String EXTRA_DISPLAY_NAME = "ru.telralor.td" + ".EXTRA_DISPLAY_NAME";
    public static final String EXTRA_PERMISSION_GRANTED = "ru.telralor.td" + ".EXTRA_PERMISSION_GRANTED";
    public static final String EXTRA_SOURCE_HOST_ADDRESS = "ru.telralor.td" + ".EXTRA_SOURCE_HOST_ADDRESS";
    public static final String EXTRA_SOURCE_TEAM = "ru.telralor.td" + ".EXTRA_SOURCE_TEAM";
    public static final String EXTRA_SOURCE_CHAT = "ru.telralor.td" + ".EXTRA_SOURCE_CHAT";
    /**
     * The key string ends in EXTRA_ANSWER_FROM_NOTIFICATION, without the _FLAG suffix of the
     * constant's name. Renaming the constant changes nothing that is sent.
     */
    public static final String EXTRA_ANSWER_FROM_NOTIFICATION_FLAG = "ru.telralor.td" + ".EXTRA_ANSWER_FROM_NOTIFICATION";
    public static final String EXTRA_ICON = "ru.telralor.td" + ".EXTRA_ICON";

    /**
     * Intent actions, each checked by exact match in intent filters or switches.
     */
    public static final String INTENT_INCOMING_CALL = "ru.telralor.td" + ".INTENT_INCOMING_CALL";
    public static final String INTENT_INCOMING_CALL_REJECT = "ru.telralor.td" + ".INTENT_INCOMING_CALL_REJECT";
    public static final String INTENT_INCOMING_CALL_ANSWER = "ru.telralor.td" + ".INTENT_INCOMING_CALL_ANSWER";
    public static final String INTENT_INCOMING_CALL_CANCEL_REMOTE = "ru.telralor.td" + ".INTENT_INCOMING_CALL_CANCEL_REMOTE";
    public static final String INTENT_CALL_HANG_UP = "ru.telralor.td" + ".INTENT_CALL_HANG_UP";
    public static final String INTENT_OPEN_CURRENT_CALL_WINDOW = "ru.telralor.td" + ".INTENT_OPEN_CURRENT_CALL_WINDOW";
    public static final String INTENT_REQUEST_EMIT_CALL = "ru.telralor.td" + ".INTENT_REQUEST_EMIT_CALL";
    public static final String INTENT_START_OUTGOING_CALL = "ru.telralor.td" + ".INTENT_START_OUTGOING_CALL";

    public static final int BUZZ_DELAY = 35000;

    /**
     * On Android O and later, a channel's vibration and importance stay fixed for its id once
     * created, so different settings need a different channel id.
     */
    public static final String VOIP_BUZZING_NOTIFICATION_CHANNEL = "tada_notification_buzzing_voip_channel";
    public static final String VOIP_SYSTEM_NOTIFICATION_CHANNEL = "tada_notification_system_voip_channel";
    /**
     * In Android's vibration pattern format, the first value is the delay before starting and the
     * rest alternate on and off durations in milliseconds. Here that means wait 10, then repeat
     * 500 on and 1500 off.
     */
    public static final long[] VIBRATION_PATTERN = {10, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500};
    public static final String VOIP_BUZZING_NOTIFICATION_CHANNEL_2 = "tada_notification_buzzing_voip_channel_2";
    public static final String VOIP_SYSTEM_NOTIFICATION_CHANNEL_2 = "tada_notification_system_voip_channel_2";
    /**
     * The on and off lengths are swapped from the first pattern, giving 1500 ms of vibration and a
     * 500 ms pause in each cycle.
     */
    public static final long[] VIBRATION_PATTERN_2 = {10, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500};
}
