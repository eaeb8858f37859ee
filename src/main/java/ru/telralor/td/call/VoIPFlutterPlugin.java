package ru.telralor.td.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.b;

import h.n.a.a;

import java.util.Map;

import m.a.c.a.j_2;
import m.a.c.a.k_2;
import m.a.c.a.m_2;

import ru.telralor.td.call.notifications.VoIPNotificationChannels;
import ru.telralor.td.call.service.custom.VoIPService;
import ru.telralor.td.call.service.custom.call.Call;

/**
 * Bridges the PLUGIN_KEY channel and VoIPService: method calls are sent out as intents, and
 * EVENT_UPDATE_CALL broadcasts come back as "onCallDataChanged".
 */
public class VoIPFlutterPlugin implements k_2.c, m_2.b {

    /**
     * Passed as the channel name in registerWith, so the other end must use exactly this string.
     */
    public static final String PLUGIN_KEY = "ru.telralor.td/android_calls";

    private final String className = VoIPFlutterPlugin.class.getSimpleName();

    private final m_2.c registrar;
    private final k_2 channel;
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!VoIPPluginConstants.EVENT_UPDATE_CALL.equals(intent.getAction())) {
                return;
            }
            // Without the plugin's class loader, the Call parcelable in the extras cannot be
            // unmarshalled.
            intent.setExtrasClassLoader(Call.class.getClassLoader());
            Call call = intent.getParcelableExtra("call");
            // A broadcast with no "call" extra is still forwarded, with null data.
            Map<String, Object> data = call != null ? call.toMap() : null;
            channel.a("onCallDataChanged", data);
        }
    };

    private VoIPFlutterPlugin(m_2.c registrar, k_2 channel) {
        this.registrar = registrar;
        this.channel = channel;

        Context context = this.registrar.a();
        // Notification channels exist only on Android O and later
        if (Build.VERSION.SDK_INT >= 26) {
            VoIPNotificationChannels.createChannels(context);
        }
        // dispose() passes this same instance, so messageReceiver must not be reassigned after
        // construction.
        a.a(context).a(messageReceiver, new IntentFilter(VoIPPluginConstants.EVENT_UPDATE_CALL));
    }

    /**
     * Every argument read here is cast to String, so a value of any other type throws
     * ClassCastException.
     */
    private Bundle createBundle(j_2 call) {
        Bundle bundle = new Bundle();
        bundle.putString(VoIPPluginConstants.EXTRA_SOURCE_HOST_ADDRESS, (String) call.a("host"));
        bundle.putString(VoIPPluginConstants.EXTRA_SOURCE_TEAM, (String) call.a("team"));
        bundle.putString(VoIPPluginConstants.EXTRA_SOURCE_CHAT, (String) call.a("chat"));
        return bundle;
    }

    /**
     * Plugin registration.
     */
    public static VoIPFlutterPlugin registerWith(m_2.c registrar) {
        k_2 channel = new k_2(registrar.e(), PLUGIN_KEY);
        VoIPFlutterPlugin plugin = new VoIPFlutterPlugin(registrar, channel);
        registrar.a(plugin);
        channel.a(plugin);

        return plugin;
    }

    /**
     * callerName and icon are optional and are put only when non-null. This always returns true
     * and does not report whether the service started.
     */
    private boolean startOutgoingCall(j_2 call) {
        Bundle bundle = createBundle(call);

        String callerName = (String) call.a("callerName");
        if (callerName != null) {
            bundle.putString(VoIPPluginConstants.EXTRA_DISPLAY_NAME, callerName);
        }

        String icon = (String) call.a("icon");
        if (icon != null) {
            bundle.putString(VoIPPluginConstants.EXTRA_ICON, icon);
        }

        Context context = this.registrar.a();
        Intent startVoIPIntent = new Intent(context, VoIPService.class);
        startVoIPIntent.setAction(VoIPPluginConstants.INTENT_START_OUTGOING_CALL);
        startVoIPIntent.putExtras(bundle);
        b.a(context, startVoIPIntent);
        return true;
    }

    /**
     * The anonymous receiver holds a reference to this plugin, so this must be called before the
     * plugin is dropped.
     */
    public void dispose() {
        Context context = this.registrar.a();
        a.a(context).a(messageReceiver);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public void onMethodCall(j_2 call, k_2.d result) {
        switch (call.a) {
            case "isAvailable":
                result.a(true);
                break;
            case "startCall":
                result.a(startOutgoingCall(call));
                break;
            // Unlike openVoIPActivity and requestActiveCall, no host/team/chat bundle is attached
            // here.
            case "endCall": {
                Context context = this.registrar.a();
                Intent callHangUpIntent = new Intent(context, VoIPService.class);
                callHangUpIntent.setAction(VoIPPluginConstants.INTENT_CALL_HANG_UP);
                b.a(context, callHangUpIntent);
                result.a(true);
                break;
            }
            // This is sent through a.a(context).a, not b.a as in startCall and endCall.
            case "openVoIPActivity": {
                Context context = this.registrar.a();
                Intent callWindowIntent = new Intent(context, VoIPService.class);
                callWindowIntent.setAction(VoIPPluginConstants.INTENT_OPEN_CURRENT_CALL_WINDOW);
                callWindowIntent.putExtras(createBundle(call));
                a.a(context).a(callWindowIntent);
                result.a(true);
                break;
            }
            case "requestActiveCall": {
                Context context = this.registrar.a();
                Intent callWindowIntent = new Intent(context, VoIPService.class);
                callWindowIntent.setAction(VoIPPluginConstants.INTENT_REQUEST_EMIT_CALL);
                callWindowIntent.putExtras(createBundle(call));
                a.a(context).a(callWindowIntent);
                result.a(true);
                break;
            }
            default:
                // With method "foo" this logs "[VoIPFlutterPlugin.onMethodCall] Unknown method:
                // foo".
                Log.w(VoIPPluginConstants.TAG, String.format("[%s.%s] ", className, "onMethodCall") + "Unknown method: " + call.a);
                result.a();
        }
    }
}
