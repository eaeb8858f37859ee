/*
 * Holds the preferences file name, the keys Preferences reads and writes, and the host used when
 * none is saved. Each key carries the "flutter." prefix used by the store's entries.
 */
package ru.telralor.td.preferences;

final class PreferencesConstants {
    static final String SP_FOREGROUND_KEY = "flutter.__foreground__";
    static final String SP_AUTH_TOKEN_KEY = "flutter.__authToken__";
    static final String SP_TOKENS_KEY = "flutter.__tokens__";
    static final String SP_CALLS_RECORD_ENABLED_KEY = "flutter.__callsRecord__";
    static final String SP_HOST_KEY = "flutter.__host__";
    static final String SP_NOTIFICATIONS_IS_BLOCKED = "flutter.__notificationsIsBlocked__";
    static final String DEFAULT_HOST = "chat.example";
    static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
}
