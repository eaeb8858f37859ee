/*
 * Bridges Firebase messaging to Flutter over one method channel. Created once by registerWith, it
 * initialises Firebase, creates the main notification channel on Android O and later, and
 * registers itself for local broadcasts, so token updates and foreground messages from the
 * messaging service reach Dart as onToken and onClick. Dart calls configure first: it starts an
 * async token fetch and answers with the launch click data, if there is any. Notification clicks
 * that arrive later through the activity go to Dart as onResume, and the remove methods clear
 * shown notifications by id.
 */
package ru.telralor.td.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import ru.telralor.td.notification.NativeNotification;

public class FcmFlutterPlugin extends BroadcastReceiver implements MethodChannel.MethodCallHandler, PluginRegistry.NewIntentListener {
    public static final String PLUGIN_KEY = "plugins.flutter.io/android_firebase_messaging";

    // Channel for return data to flutter
    private final MethodChannel channel;

    /**
     * Gives the context for setup and the current activity, which may be null when configure or
     * onNewIntent run.
     */
    private final PluginRegistry.Registrar registrar;


    private FcmFlutterPlugin(PluginRegistry.Registrar registrar, MethodChannel channel) {
        this.registrar = registrar;
        this.channel = channel;
        // Firebase is initialised here, before any token call made through this channel.
        FirebaseApp.initializeApp(registrar.context());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NativeNotification notificationCenter = NativeNotification.getInstance(registrar.context());
            notificationCenter.createMainChannel();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FcmConstants.INTENT_NOTIFICATION_CLICK);
        intentFilter.addAction(FcmConstants.INTENT_NOTIFICATION_FOREGROUND);
        intentFilter.addAction(FcmConstants.INTENT_TOKEN_ACTION);
        // With this filter, click, foreground and new-token broadcasts reach onReceive.
        LocalBroadcastManager.getInstance(registrar.context()).registerReceiver(this, intentFilter);
    }

    /**
     * Copies every non-null extra into a new map. It returns null, not an empty map, when the
     * intent has no extras, and processClick relies on that null to send Dart an empty payload
     * instead.
     */
    private HashMap<String, Object> getData(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }

        HashMap<String, Object> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                data.put(key, value);
            }
        }

        return data;
    }

    /**
     * The token reaches Dart later through onToken, while the result is answered at once with the
     * launch data. That data is a map when the activity was started by a notification click that
     * has extras, and null otherwise. A failed token fetch is only logged.
     */
    private void methodConfigure(MethodChannel.Result result) {
        FirebaseInstanceId.getInstance()
                .getInstanceId().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(FcmConstants.TAG, "getToken, error fetching instanceID: ", task.getException());
                        return;
                    }

                    if (task.getResult() != null) {
                        channel.invokeMethod("onToken", task.getResult().getToken());
                    }
                }
        );

        HashMap<String, Object> intentData = null;

        if (registrar.activity() != null) {
            Intent intent = registrar.activity().getIntent();
            // processClick also sends the data to Dart as onLaunch, so the launch click arrives
            // both as a call and as the configure result.
            if (intent.getAction() != null && FcmConstants.INTENT_NOTIFICATION_CLICK.equals(intent.getAction())) {
                intentData = processClick(intent, "onLaunch");
            }
        }

        result.success(intentData);
    }

    private void methodGetToken(MethodChannel.Result result) {
        FirebaseInstanceId.getInstance()
                .getInstanceId().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(FcmConstants.TAG, "getToken, error fetching instanceID: ", task.getException());
                        result.success(null);
                        return;
                    }

                    if (task.getResult() != null) {
                        result.success(task.getResult().getToken());
                    }
                }
        );
    }

    /**
     * Returns null for any action other than click. For a click with extras, Dart gets the map and
     * the caller gets it back. For a click without extras, Dart gets an empty map and the caller
     * gets null, so onNewIntent reports that click as not handled.
     */
    private HashMap<String, Object> processClick(Intent intent, String methodName) {
        if (!FcmConstants.INTENT_NOTIFICATION_CLICK.equals(intent.getAction())) {
            return null;
        }

        HashMap<String, Object> parsedData = getData(intent);
        if (parsedData == null) {
            channel.invokeMethod(methodName, new HashMap<>());
            return null;
        } else {
            channel.invokeMethod(methodName, parsedData);
            return parsedData;
        }
    }

    /**
     * One instance is both the method-call handler and the new-intent listener, so Dart calls and
     * activity clicks share the same channel.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), PLUGIN_KEY);
        FcmFlutterPlugin instance = new FcmFlutterPlugin(registrar, channel);
        registrar.addNewIntentListener(instance);
        channel.setMethodCallHandler(instance);
    }

    public void methodRemoveAllNotification(MethodChannel.Result result) {
        final NativeNotification notificationCenter = NativeNotification.getInstance(registrar.activity().getApplicationContext());
        notificationCenter.removeAllNotifications();
        result.success(null);
    }

    /**
     * Uses String.hashCode of the chat id, the same id that a silent reset_chat message removes in
     * FcmService; for example the chat "abc" gives 96354.
     */
    public void methodRemoveNotificationHashCode(String chat, MethodChannel.Result result) {
        final int hashCode = chat.hashCode();
        final NativeNotification notificationCenter = NativeNotification.getInstance(registrar.activity().getApplicationContext());
        notificationCenter.removeNotification(hashCode);
        result.success(null);
    }

    /**
     * A missing notificationId is answered with success and removes nothing.
     */
    public void methodRemoveNotification(Integer notificationId, MethodChannel.Result result) {
        if (notificationId == null) {
            result.success(null);
            return;
        }

        final NativeNotification notificationCenter = NativeNotification.getInstance(registrar.activity().getApplicationContext());
        notificationCenter.removeNotification(notificationId);
        result.success(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("configure".equals(call.method)) {
            methodConfigure(result);
        } else if ("getToken".equals(call.method)) {
            methodGetToken(result);
        } else if ("removeNotification".equals(call.method)) {
            // The argument is read as an Integer, so any value that is not an Integer throws
            // ClassCastException.
            final Integer notificationId = call.argument("notificationId");
            methodRemoveNotification(notificationId, result);
        } else if ("removeAllNotifications".equals(call.method)) {
            methodRemoveAllNotification(result);
        } else if ("removeNotificationHashCode".equals(call.method)) {
            String chat = call.argument("code");
            methodRemoveNotificationHashCode(chat, result);
        }
        else {
            result.notImplemented();
        }
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        Log.i(FcmConstants.TAG, "GET NEW INTENT - " + intent.getAction());

        boolean wasCalled = false;
        if (intent.getAction() != null && FcmConstants.INTENT_NOTIFICATION_CLICK.equals(intent.getAction())) {
            wasCalled = processClick(intent, "onResume") != null;
        }

        if (registrar.activity() != null) {
            registrar.activity().setIntent(intent);
        }

        return wasCalled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(FcmConstants.TAG, "GET NEW INTENT IN onReceive - " + intent.getAction());
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Token broadcasts come from FcmService.onNewToken; the token is null if the extra is
        // missing.
        if (action.equals(FcmConstants.INTENT_TOKEN_ACTION)) {
            String token = intent.getStringExtra(FcmConstants.EXTRA_TOKEN_NAME);
            channel.invokeMethod("onToken", token);
        }
        // Foreground messages go to Dart as onClick. FcmService puts the whole payload under the
        // single extra data, so Dart receives a map with one data entry that holds the message
        // map.
        if (action.equals(FcmConstants.INTENT_NOTIFICATION_FOREGROUND)) {
            Bundle extras = intent.getExtras();
            HashMap<String, Object> data = new HashMap<>();
            if (extras == null) {
                channel.invokeMethod("onClick", data);
                return;
            }

            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    data.put(key, value);
                }
            }

            channel.invokeMethod("onClick", data);
        }
    }
}
