/*
 * Connects a Flutter method channel to the VoIP service in both directions. Calls from Flutter
 * arrive at onMethodCall, which packs the host, team and chat arguments into a Bundle. Depending
 * on the method, it then starts the service in the foreground, broadcasts to the app's own
 * package, or sends a local broadcast. In the other direction, the constructor registers a local
 * receiver for EVENT_UPDATE_CALL, which turns the parcelled Call into a map and pushes it to
 * Flutter as onCallDataChanged. The plugin can only be built through registerWith, and dispose
 * must be called to unregister that receiver.
 */
package ru.telralor.td.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import ru.telralor.td.call.notifications.VoIPNotificationChannels;
import ru.telralor.td.call.service.custom.VoIPService;
import ru.telralor.td.call.service.custom.call.Call;

public class VoIPFlutterPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.NewIntentListener {

    /**
     * The Dart side must open its channel with this exact name, or its calls never reach
     * onMethodCall.
     */
    public static final String PLUGIN_KEY = "ru.telralor.td/android_calls";

    private final String className = VoIPFlutterPlugin.class.getSimpleName();

    private final PluginRegistry.Registrar registrar;
    private final MethodChannel channel;
    /**
     * Runs once for each local EVENT_UPDATE_CALL broadcast and forwards the call's state to
     * Flutter.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!VoIPPluginConstants.EVENT_UPDATE_CALL.equals(intent.getAction())) {
                return;
            }
            // The extras are unparcelled with Call's own class loader; without it the app class
            // may not be found when getParcelableExtra reads the bundle.
            intent.setExtrasClassLoader(Call.class.getClassLoader());
            Call call = intent.getParcelableExtra("call");
            // A missing or unreadable extra still notifies Flutter, with null arguments, rather
            // than being dropped.
            Map<String, Object> data = call != null ? call.toMap() : null;
            channel.invokeMethod("onCallDataChanged", data);
        }
    };

    private VoIPFlutterPlugin(PluginRegistry.Registrar registrar, MethodChannel channel) {
        this.registrar = registrar;
        this.channel = channel;

        Context context = this.registrar.context();
        // Notification channels exist only on Android O and later
        if (Build.VERSION.SDK_INT >= 26) {
            VoIPNotificationChannels.createChannels(context);
        }
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // that same manager in this process reach it; a plain Context.sendBroadcast of this action
        // would not.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter(VoIPPluginConstants.EVENT_UPDATE_CALL));
    }

    /**
     * Any argument missing from the method call is stored as a null string under its key, not left
     * out.
     */
    private Bundle createBundle(MethodCall call) {
        Bundle bundle = new Bundle();
        bundle.putString(VoIPPluginConstants.EXTRA_SOURCE_HOST_ADDRESS, call.argument("host"));
        bundle.putString(VoIPPluginConstants.EXTRA_SOURCE_TEAM, call.argument("team"));
        bundle.putString(VoIPPluginConstants.EXTRA_SOURCE_CHAT, call.argument("chat"));
        return bundle;
    }

    /**
     * Plugin registration.
     */
    public static VoIPFlutterPlugin registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), PLUGIN_KEY);
        VoIPFlutterPlugin plugin = new VoIPFlutterPlugin(registrar, channel);
        registrar.addNewIntentListener(plugin);
        channel.setMethodCallHandler(plugin);

        return plugin;
    }

    /**
     * callerName and icon are put in the bundle only when non-null, so the service sees them as
     * absent rather than null. The method returns true once the start has been requested.
     */
    private boolean startOutgoingCall(MethodCall call) {
        Bundle bundle = createBundle(call);

        String callerName = call.argument("callerName");
        if (callerName != null) {
            bundle.putString(VoIPPluginConstants.EXTRA_DISPLAY_NAME, callerName);
        }

        String icon = call.argument("icon");
        if (icon != null) {
            bundle.putString(VoIPPluginConstants.EXTRA_ICON, icon);
        }

        Context context = this.registrar.context();
        Intent startVoIPIntent = new Intent(context, VoIPService.class);
        startVoIPIntent.setAction(VoIPPluginConstants.INTENT_START_OUTGOING_CALL);
        startVoIPIntent.putExtras(bundle);
        // On Android O and later this uses startForegroundService, so the started service must
        // promptly call startForeground or the system stops it.
        ContextCompat.startForegroundService(context, startVoIPIntent);
        return true;
    }

    /**
     * Must be called once the plugin is no longer used; otherwise the singleton manager keeps the
     * receiver, and through it this plugin and its channel.
     */
    public void dispose() {
        Context context = this.registrar.context();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    /**
     * Returning false leaves the intent unhandled, so other listeners still receive it.
     */
    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "isAvailable":
                result.success(true);
                break;
            case "startCall":
                result.success(startOutgoingCall(call));
                break;
            // Sent to the app's own package as the notification's Hang Up action is, with the
            // call's host/team/chat bundle.
            case "endCall": {
                Context context = this.registrar.context();
                // The intent has no component, only a package and an action, so every receiver in
                // this app registered for INTENT_CALL_HANG_UP gets it.
                Intent callHangUpIntent = new Intent();
                callHangUpIntent.setPackage(context.getPackageName());
                callHangUpIntent.setAction(VoIPPluginConstants.INTENT_CALL_HANG_UP);
                callHangUpIntent.putExtras(createBundle(call));
                context.sendBroadcast(callHangUpIntent);
                result.success(true);
                break;
            }
            // This is sent through LocalBroadcastManager.sendBroadcast, not ContextCompat.startForegroundService as in startCall.
            case "openVoIPActivity": {
                Context context = this.registrar.context();
                // LocalBroadcastManager matches receivers by intent filter, so the VoIPService
                // component set here does not decide delivery.
                Intent callWindowIntent = new Intent(context, VoIPService.class);
                callWindowIntent.setAction(VoIPPluginConstants.INTENT_OPEN_CURRENT_CALL_WINDOW);
                callWindowIntent.putExtras(createBundle(call));
                LocalBroadcastManager.getInstance(context).sendBroadcast(callWindowIntent);
                result.success(true);
                break;
            }
            case "requestActiveCall": {
                Context context = this.registrar.context();
                Intent callWindowIntent = new Intent(context, VoIPService.class);
                // This is delivered the same way as openVoIPActivity and differs only in its
                // action.
                callWindowIntent.setAction(VoIPPluginConstants.INTENT_REQUEST_EMIT_CALL);
                callWindowIntent.putExtras(createBundle(call));
                LocalBroadcastManager.getInstance(context).sendBroadcast(callWindowIntent);
                result.success(true);
                break;
            }
            default:
                // Unknown names are logged, then answered with notImplemented, which Flutter
                // raises on the Dart side as a MissingPluginException.
                Log.w(VoIPPluginConstants.TAG, String.format("[%s.%s] ", className, "onMethodCall") + "Unknown method: " + call.method);
                result.notImplemented();
        }
    }
}
