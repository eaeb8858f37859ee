/*
 * Reads and writes app settings in the shared-preferences file named and keyed the way the Flutter
 * shared_preferences plugin stores them, with a "flutter." prefix on each key. A single lazily
 * created instance wraps the store. The auth token is looked up for the stored host in a
 * serialized host-token list, and a single stored token is used when the host has no entry.
 */
package ru.telralor.td.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.List;

import ru.telralor.td.util.CommonUtils;

public class Preferences {
    private static final String TAG = "Preferences";
    private static Preferences instance;
    private final SharedPreferences sharedPreferences;

    /**
     * The first call fixes the store; later calls return the same instance whatever context they
     * pass.
     */
    public static Preferences getInstance(Context context){
         if (Preferences.instance == null) {
            Preferences.instance = new Preferences(
                    context.getSharedPreferences(
                            PreferencesConstants.SHARED_PREFERENCES_NAME,
                            Context.MODE_PRIVATE));
         }
         return Preferences.instance;
    }

    private Preferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Looks up the per-host token for the current host, falling back to the single token key when
     * the list has no entry or cannot be read.
     */
    public String getAuthToken() {
        String host = this.getHost();

        if (host == null)
            return null;

        String token = this.getToken(host);

        if (token == null)
            token = sharedPreferences.getString(PreferencesConstants.SP_AUTH_TOKEN_KEY,
                    null);

        return token;
    }

    public String getHost() {
        return this.sharedPreferences.getString(PreferencesConstants.SP_HOST_KEY,
                PreferencesConstants.DEFAULT_HOST);
    }

    public boolean isAudioRecordEnable() {
        return this.sharedPreferences.getBoolean(PreferencesConstants.SP_CALLS_RECORD_ENABLED_KEY,
                false);
    }

    public Boolean getForegroundStatus() {
        return this.sharedPreferences.getBoolean(PreferencesConstants.SP_FOREGROUND_KEY,
                false);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a read
     * right after this sees the new value.
     */
    public void setForegroundStatus(Boolean status){
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(PreferencesConstants.SP_FOREGROUND_KEY, status);
        editor.apply();
    }

    public Boolean getNotificationsIsBlocked() {
        return this.sharedPreferences.getBoolean(PreferencesConstants.SP_NOTIFICATIONS_IS_BLOCKED, false);
    }

    public void setNotificationsIsBlocked(boolean status) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(PreferencesConstants.SP_NOTIFICATIONS_IS_BLOCKED, status);
        editor.apply();
    }

    /**
     * Hosts are normalized on both sides and compared ignoring case. For example, with the list
     * [x.example, t1, y.example, t2], host Y.example yields t2. A trailing host with no token
     * yields null, and any error while reading is logged and turned into null.
     */
    public String getToken(String host) {
        if (host == null)
            return null;

        try {
            List<String> tokens = this.getListOfTokens();
            if (tokens == null || tokens.isEmpty())
                return null;

            host = CommonUtils.normalizeHost(host);
            String token = null;

            // The list alternates host and token entries
            for (Iterator<String> iter = tokens.iterator(); iter.hasNext(); ) {
                String listedHost = CommonUtils.normalizeHost(iter.next());
                String listedToken = null;
                if (iter.hasNext())
                    listedToken = iter.next();

                if (listedHost.equalsIgnoreCase(host)) {
                    token = listedToken;
                    break;
                }
            }
            return token;
        } catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "[getToken] Error: " + e);
        }

        return null;
    }

    /**
     * Returns null when nothing is stored. Otherwise the text after the prefix is Base64-decoded
     * and read back as a serialized Java List. Any failure, including a value shorter than the
     * prefix, is rethrown as IOException, and the stream is closed in every case.
     */
    private List<String> getListOfTokens() throws IOException {
        ObjectInputStream input = null;

        try {
            String strTokens = this.sharedPreferences.getString(PreferencesConstants.SP_TOKENS_KEY, null);
            if (strTokens == null || strTokens.length() == 0)
                return null;

            // Skip the 40-character list prefix before the Base64 payload
            String base64Tokens = strTokens.substring(40);
            byte[] serializedTokens = Base64.decode(base64Tokens, Base64.DEFAULT);

            input = new ObjectInputStream( new ByteArrayInputStream(serializedTokens));
            return (List) input.readObject();
        }
        catch (Exception e){
            throw new IOException(e);
        }
        finally {
            if(input != null)
                input.close();
        }
    }
}
