/*
 * String keys shared by the FCM classes. The intent actions and extras carry tokens, clicks and
 * foreground messages from the messaging service to the Flutter plugin. There is the remote-input
 * key for inline replies, and the work input keys that the reply receiver writes and the reply
 * worker reads back, so both sides must use the same constant.
 */
package ru.telralor.td.fcm;

public final class FcmConstants {
    static final String TAG = "FirebaseNotification";

    static final String EXTRA_TOKEN_NAME = "token";
    /**
     * Key under which the service stores a HashMap copy of the message data on click, foreground
     * and reply intents.
     */
    public static final String EXTRA_DATA_NAME = "data";

    static final String INTENT_TOKEN_ACTION = "ru.telralor.td.FLUTTER_FIREBASE_NOTIFICATION_TOKEN";
    public static final String INTENT_NOTIFICATION_CLICK = "ru.telralor.td.FLUTTER_FIREBASE_NOTIFICATION_CLICK";
    static final String INTENT_NOTIFICATION_FOREGROUND = "ru.telralor.td.FLUTTER_FIREBASE_NOTIFICATION_FOREGROUND";
    public static final String INTENT_FIREBASE_NOTIFICATION_REPLY_KEY = "replyMessage";
    public static final String INTENT_NOTIFICATION_REPLY_NORMAL = "ru.telralor.td.FLUTTER_FIREBASE_NOTIFICATION_REPLY_NORMAL";
    static final String INTENT_NOTIFICATION_REPLY_QUOTED = "ru.telralor.td.FLUTTER_FIREBASE_NOTIFICATION_REPLY_QUOTED";

    static final String WORKER_HOST = "host";
    static final String WORKER_TOKEN = "token";
    static final String WORKER_TEAM = "team";
    static final String WORKER_CHAT = "chat";
    static final String WORKER_REPLY_MESSAGE = "replyMessage";
    static final String WORKER_NOTIFICATION_ID = "notificationId";

    FcmConstants() {
    }
}
