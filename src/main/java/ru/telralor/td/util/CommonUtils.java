/*
 * Android helpers for checking whether this process is in the foreground, reading the keyguard
 * state, trimming a URL to its host and formatting UTC timestamps. isApplicationForeground calls
 * isScreenLocked first, so a locked device counts as background. The other methods are independent
 * and keep no state.
 */
package ru.telralor.td.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class CommonUtils {

    private static final String TAG = "Util";

    public static boolean isApplicationForeground(Context context) {

        // A locked screen short-circuits the check, so the process list is not queried while the
        // keyguard is shown.
        boolean screenLocked = isScreenLocked(context);
        if (screenLocked) {
            return false;
        }

        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningProcessInfoList = activityManager.getRunningAppProcesses();

        // getRunningAppProcesses may return null; that case and a list lacking this pid both yield
        // false, and only IMPORTANCE_FOREGROUND counts as true.
        if (runningProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningProcessInfoList) {

                if (appProcessInfo.pid == pid) {

                    return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean isScreenLocked(Context context) {
        // Any failure reading the keyguard is logged and treated as unlocked, so callers never
        // receive an exception.
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager == null) {
                return false;
            }
            return keyguardManager.isKeyguardLocked();
        } catch (Exception e) {
            Log.e(TAG, "[CommonUtils.isScreenLocked] Error: " + e);
            return false;
        }
    }

    public static String normalizeHost(String url) {
        String host;
        if (url.startsWith("http://")) {
            host = url.replaceAll("http://", "");
        } else {
            host = url.replaceAll("https://", "");
        }
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    public static String toISO(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // A new formatter is built on each call; the 'Z' is a literal suffix that is correct only
        // because the zone is forced to UTC, and milliseconds are dropped.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        return df.format(date);
    }
}
