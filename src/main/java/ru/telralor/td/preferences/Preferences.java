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

/**
 * Reads values written by Flutter's shared_preferences plugin, which stores them in this file
 * under keys prefixed "flutter.".
 */
public class Preferences {
    private static final String TAG = "Preferences";
    private static Preferences instance;
    private final SharedPreferences sharedPreferences;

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
     * Prefers the token listed for the current host and falls back to the single stored auth
     * token.
     */
    public String getAuthToken() {
        String host = this.getHost();

        if (host == null)
            return null;

        String result_token = this.getToken(host);

        if (result_token == null)
            result_token = sharedPreferences.getString(PreferencesConstants.SP_AUTH_TOKEN_KEY,
                    null);

        return  result_token;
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
     * Hosts are compared after normalizeHost on both sides, ignoring case. Any failure to read the
     * list is logged and gives null.
     */
    public String getToken(String host) {
        if (host == null)
            return null;

        try {
            List<String> tokens_or = this.getListOfTokens();
            if (tokens_or == null || tokens_or.isEmpty())
                return null;

            List<String> tokens = tokens_or;

            host = CommonUtils.normalizeHost(host);
            String hn = null;

            // The list alternates host and token entries
            for (Iterator<String> iter = tokens.iterator(); iter.hasNext(); ) {
                String hostTo = CommonUtils.normalizeHost(iter.next());
                String tokenStr = null;
                if (iter.hasNext())
                    tokenStr = iter.next();

                if (hostTo.equalsIgnoreCase(host)) {
                    hn = tokenStr;
                    break;
                }
            }
            return hn;
        } catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "[getToken] Error: " + e);
        }

        return null;
    }

    /**
     * Returns null when nothing is stored. Any decoding or deserialization failure is rethrown as
     * IOException, including a stored string shorter than 40 characters.
     */
    private List<String> getListOfTokens() throws IOException {
        List<String> tokens = null;
        ObjectInputStream istream = null;

        try {
            String strTokens = this.sharedPreferences.getString(PreferencesConstants.SP_TOKENS_KEY, null);
            if (strTokens == null || strTokens.length() == 0)
                return null;

            // Skip the 40-character list prefix before the Base64 payload
            String without_prefix = strTokens.substring(40);
            byte[] b_token = Base64.decode(without_prefix, Base64.DEFAULT);

            // The decoded bytes must be a Java-serialized List whose entries are strings.
            istream = new ObjectInputStream( new ByteArrayInputStream(b_token));
            tokens = (List) istream.readObject();

            return tokens;
        }
        catch (Exception e){
            throw new IOException(e);
        }
        finally {
            if(istream != null)
                istream.close();
        }
    }
}
