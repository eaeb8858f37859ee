/*
 * Runs a foreground service that keeps the active calls in a map keyed by UUID and turns start
 * commands and local broadcasts into actions on those calls. Start commands arrive through
 * onStartCommand and handleCommand, which build or look up a Call from the intent extras and then
 * refresh the foreground notification. Later commands find their call by a handle built from the
 * host, team and chat extras. Every Call.EventListener callback funnels into emitUpdateCall, which
 * informs the bound listener, sends a local EVENT_UPDATE_CALL broadcast and redraws the
 * notification. onCreate must run first, since it builds the map, the notification center, the
 * wake lock manager and the receivers.
 */
package ru.telralor.td.call.service.custom;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.telralor.td.call.notifications.VoIPNotificationCenter;
import ru.telralor.td.call.service.WakeLockManager;
import ru.telralor.td.call.service.custom.call.Call;
import ru.telralor.td.call.view.VoIPWindowActivity;
import ru.telralor.td.preferences.Preferences;

public class VoIPService extends Service implements Call.EventListener {

    /**
     * Used only as the prefix of the log tags.
     */
    private final String className = VoIPService.class.getSimpleName();
    /**
     * Built once at construction, so every bind receives the same binder instance.
     */
    private final IBinder binder = new VoIPServiceBinder(this);

    private VoIPNotificationCenter notificationCenter;
    private VoIPServiceEventReceiver eventReceiver;
    private WakeLockManager wakeLockManager;

    /**
     * Keyed by call UUID and created in onCreate; handle lookups scan the values one by one.
     */
    private Map<String, Call> calls;
    /**
     * Set by a bound client through setListener and cleared in onUnbind and onDestroy, which is
     * why emitUpdateCall checks it for null.
     */
    private ServiceStateListener listener;
    /**
     * The foreground notification and every later notify call use this one ID, so call updates
     * replace the foreground notification instead of adding a second one.
     */
    public static int NOTIFICATION_ID = 581021672;

    /**
     * Receives each update that passes through emitUpdateCall, including the first one for a new
     * call, which comes before that call is in the map.
     */
    public interface ServiceStateListener {
        void onCallStateUpdated(Call call);
    }

    /**
     * Holds the service through a weak reference, so getServiceInstance returns null once the
     * service object is no longer strongly reachable.
     */
    public class VoIPServiceBinder extends Binder {
        private WeakReference<VoIPService> service;

        VoIPServiceBinder(VoIPService service) {
            this.service = new WeakReference<>(service);
        }

        public VoIPService getServiceInstance() {
            return service.get();
        }
    }

    // ==============================================
    // Commands
    // ==============================================

    private Call emitIncomingCall(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "emitIncomingCall");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        String handle = retrieveHandleFromIntent(intent);
        if (handle == null) {
            Log.w("VoIPFlutterPlugin", TAG + "Unable to retrieve handle from intent");
            return null;
        }

        // The blocked flag is set before the duplicate check, so a repeated incoming command for a
        // known handle still sets it.
        Preferences.getInstance(this).setNotificationsIsBlocked(true);

        // A repeated incoming command for an existing handle returns the existing call, so
        // handleCommand rebuilds its notification without creating a second Call.
        Call call = getCallByHandle(handle);
        if (call != null) {
            Log.i("VoIPFlutterPlugin", TAG + String.format("Call(handle: %s) is already active", handle));
            return call;
        }

        // createCall puts the call into the map before create runs, so getCall and handle lookups
        // can already find it.
        call = createCall(intent, false);
        call.create();

        return call;
    }

    private Call emitStartOutgoingCall(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "emitStartOutgoingCall");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        // Runs before createCall, so the new outgoing call is not yet in the map and is not ended
        // here; existing calls are ended with false as the second argument.
        endAllCalls("Starting outgoing call");

        Call call = createCall(intent, true);
        call.start();

        return call;
    }

    public void emitAnswerIncomingCall(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "emitAnswerIncomingCall");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        String handle = retrieveHandleFromIntent(intent);
        if (handle == null) {
            Log.w("VoIPFlutterPlugin", TAG + "Unable to retrieve handle from intent");
            return;
        }

        // The flag is cleared before the lookup, so an answer for an unknown or ineligible call
        // still clears it.
        Preferences.getInstance(this).setNotificationsIsBlocked(false);

        Call call = getCallByHandle(handle);
        if (call == null) {
            Log.i("VoIPFlutterPlugin", TAG + "There is no such call, handle: " + handle);
            return;
        }

        // Only a call that is buzzing, not yet connecting and not outgoing is started; for
        // example, a second answer tap during connecting stops at the next guard.
        if (!call.isBuzzing()) {
            Log.i("VoIPFlutterPlugin", TAG + "Call is not buzzing");
            return;
        }

        if (call.isConnecting()) {
            Log.i("VoIPFlutterPlugin", TAG + "Call is connecting");
            return;
        }

        if (call.isOutgoing()) {
            Log.i("VoIPFlutterPlugin", TAG + "Call is already active");
            return;
        }

        call.start();
    }

    public void emitBuzzCancel(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "emitBuzzCancel");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        String handle = retrieveHandleFromIntent(intent);
        if (handle == null) {
            Log.w("VoIPFlutterPlugin", TAG + "Unable to retrieve handle from intent");
            return;
        }

        // As with answering, the blocked flag is cleared even when no matching call is found.
        Preferences.getInstance(this).setNotificationsIsBlocked(false);

        Call call = getCallByHandle(handle);
        if (call == null) {
            Log.i("VoIPFlutterPlugin", TAG + "There is no such call, handle: " + handle);
            return;
        }

        // Buzz cancel only affects incoming calls that have no connected date yet; outgoing and
        // connected calls are left alone.
        if (call.isOutgoing()) {
            Log.i("VoIPFlutterPlugin", TAG + "Call is outgoing");
            return;
        }

        if (call.getConnectedDate() != null) {
            Log.i("VoIPFlutterPlugin", TAG + "Call is already ongoing");
            return;
        }

        // The declined flag chooses both the reason text and the second argument to end; the call
        // is ended only while it has no web socket.
        boolean declined = intent.getBooleanExtra("ru.telralor.td.EXTRA_DECLINED_FLAG", false);
        String reason = declined ? "Declined" : "Buzz cancel received";
        if (call.getWebSocket() == null) {
            call.end(reason, declined);
        }
    }

    public void emitHangUpCall(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "emitHangUpCall");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        // The force-stop flag bypasses the handle lookup entirely and calls stopSelf after
        // removing the foreground notification.
        boolean forceStopFlag = intent.getBooleanExtra("ru.telralor.td.EXTRA_FORCE_STOP_FLAG", false);
        if (forceStopFlag) {
            forceStop("Force stopped");
            return;
        }

        String handle = retrieveHandleFromIntent(intent);
        if (handle == null) {
            Log.w("VoIPFlutterPlugin", TAG + "Unable to retrieve handle from intent");
            return;
        }

        Call call = getCallByHandle(handle);
        if (call == null) {
            Log.i("VoIPFlutterPlugin", TAG + "There is no such call, handle: " + handle);
            return;
        }

        // The permission extra is appended with no separator; for example, an extra "X" gives the
        // reason "Hang UpX".
        String reason = "Hang Up";
        String extra = intent.getStringExtra("ru.telralor.td.EXTRA_PERMISSION_GRANTED");
        if (extra != null) {
            reason += extra;
        }
        call.end(reason, true);
    }

    public void emitRejectIncomingCall(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "emitRejectIncomingCall");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        String handle = retrieveHandleFromIntent(intent);
        if (handle == null) {
            Log.w("VoIPFlutterPlugin", TAG + "Unable to retrieve handle from intent");
            return;
        }

        Call call = getCallByHandle(handle);
        if (call == null) {
            Log.i("VoIPFlutterPlugin", TAG + "There is no such call, handle: " + handle);
            return;
        }

        // Unlike answer and buzz cancel, rejection clears the blocked flag only after the call has
        // been found.
        Preferences.getInstance(this).setNotificationsIsBlocked(false);

        call.end("Rejected", true);
    }

    /**
     * This and the toggles below look up by UUID, not by handle; an unknown UUID only logs and
     * does nothing.
     */
    public void recreateStream(String uuid) {
        Call call = calls.get(uuid);
        if (call == null) {
            String TAG = String.format("[%s.%s(%s)] ", className, "recreateStream", uuid);
            Log.i("VoIPFlutterPlugin", TAG + "Call is not exists");
            return;
        }

        call.recreateStream();
    }

    public void toggleMute(String uuid) {
        Call call = calls.get(uuid);
        if (call == null) {
            String TAG = String.format("[%s.%s(%s)] ", className, "toggleMute", uuid);
            Log.i("VoIPFlutterPlugin", TAG + "Call is not exists");
            return;
        }

        // Reads the current state and sets its inverse, so two toggles in a row bring the call
        // back to where it started.
        boolean muted = !call.isMuted();
        call.setMicrophoneMute(muted);
    }

    public void toggleRecord(String uuid) {
        Call call = calls.get(uuid);
        if (call == null) {
            String TAG = String.format("[%s.%s(%s)] ", className, "toggleRecord", uuid);
            Log.i("VoIPFlutterPlugin", TAG + "Call is not exists");
            return;
        }

        boolean recording = !call.isAudioRecording();
        call.setAudioRecording(recording);
    }

    public void toggleSpeaker(String uuid) {
        Call call = calls.get(uuid);
        if (call == null) {
            String TAG = String.format("[%s.%s(%s)] ", className, "toggleSpeaker", uuid);
            Log.i("VoIPFlutterPlugin", TAG + "Call is not exists");
            return;
        }

        boolean on = !call.isSpeakerOn();
        call.setSpeakerphoneOn(on);
    }

    // ==============================================

    private Call createCall(Intent intent, boolean isOutgoing) {
        // The service itself is passed for both of the last two parameters.
        Call call = new Call(intent, isOutgoing, this, this);
        // The update is sent before the map insert, so a listener that calls getCall with this
        // UUID during the callback gets null.
        emitUpdateCall(call);

        String uuid = call.getUUID();
        // An entry that already has the same UUID is replaced.
        calls.put(uuid, call);

        return call;
    }

    private void emitUpdateCall(Call call) {
        if (listener != null) {
            listener.onCallStateUpdated(call);
        }

        // LocalBroadcastManager delivers only within this process, to receivers registered for
        // this action.
        Intent intent = new Intent("EVENT_UPDATE_CALL");
        intent.putExtra("call", call);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Uses the shared notification ID, so the foreground notification is updated in place.
        notificationCenter.notify(NOTIFICATION_ID, call);
    }

    private void endAllCalls(String reason) {
        for (Call call : calls.values()) {
            endCall(call, reason);
        }
    }

    /**
     * Null-safe helper; every bulk end passes false as the second argument of end.
     */
    private void endCall(Call call, String reason) {
        if (call == null)  return;
        call.end(reason, false);
    }

    private void endCallsExcept(String uuid, String reason) {
        for (Call call : calls.values()) {
            // The UUID is compared ignoring case, and only that call is skipped.
            if (uuid.equalsIgnoreCase(call.getUUID()))  continue;
            endCall(call, reason);
        }
    }

    public void setListener(ServiceStateListener listener) {
        this.listener = listener;
    }

    public Call getCall(String uuid) {
        return calls.get(uuid);
    }

    private Call getCallByHandle(String handle) {
        String TAG = String.format("[%s.%s] ", className, "getCallByHandle");

        // A null or empty handle never matches any call.
        if (handle == null || handle.length() == 0) {
            Log.w("VoIPFlutterPlugin", TAG + "Handle is null or empty");
            return null;
        }

        // The first call whose handle matches, ignoring case, wins.
        for (Call call : calls.values()) {
            if (!handle.equalsIgnoreCase(call.getHandle()))  continue;
            return call;
        }

        return null;
    }

    private void requestEmitCall(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "requestEmitCall");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        String handle = retrieveHandleFromIntent(intent);
        if (handle == null) {
            Log.w("VoIPFlutterPlugin", TAG + "Unable to retrieve handle from intent");
            return;
        }

        Call call = getCallByHandle(handle);
        if (call == null) {
            Log.i("VoIPFlutterPlugin", TAG + "There is no such call, handle: " + handle);
            return;
        }

        emitUpdateCall(call);
    }

    private String retrieveHandleFromIntent(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "retrieveHandleFromIntent");

        // All three extras must be non-empty; if any is missing, every handle-based command
        // returns early.
        String host = intent.getStringExtra("ru.telralor.td.EXTRA_SOURCE_HOST_ADDRESS");
        if (host == null || host.isEmpty()) {
            Log.w("VoIPFlutterPlugin", TAG + "Host address is null or empty");
            return null;
        }

        String team = intent.getStringExtra("ru.telralor.td.EXTRA_SOURCE_TEAM");
        if (team == null || team.isEmpty()) {
            Log.w("VoIPFlutterPlugin", TAG + "Team is null or empty");
            return null;
        }

        String chat = intent.getStringExtra("ru.telralor.td.EXTRA_SOURCE_CHAT");
        if (chat == null || chat.isEmpty()) {
            Log.w("VoIPFlutterPlugin", TAG + "Chat is null or empty");
            return null;
        }

        return Call.createHandle(host, team, chat);
    }

    private void startForeground(Notification notification) {
        // onCreate passes null, so a dummy notification stands in until a real call notification
        // exists.
        if (notification == null)  notification = notificationCenter.createDummyNotification();
        // From Android Q, the phone-call foreground type is passed along with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int foregroundFlag = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
            startForeground(NOTIFICATION_ID, notification, foregroundFlag);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void stop(String reason) {
        stop(reason, STOP_FOREGROUND_REMOVE, false);
    }

    private void stopDetach(String reason) {
        stop(reason, STOP_FOREGROUND_DETACH, false);
    }

    private void forceStop(String reason) {
        stop(reason, STOP_FOREGROUND_REMOVE, true);
    }

    /**
     * A forced stop or a pre-O device calls stopSelf; otherwise the service only leaves the
     * foreground with the given flags. REMOVE drops the notification, while DETACH leaves it
     * shown.
     */
    private void stop(String reason, int flags, boolean forceStopSelf) {
        String TAG = String.format(Locale.US, "[%s.%s(flags: %d)] ", className, "stop", flags);
        if (forceStopSelf || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            stopSelf();
        } else {
            ServiceCompat.stopForeground(this, flags);
        }
        Log.i("VoIPFlutterPlugin", TAG + ((reason == null) ? "Called" : "Reason: " + reason));
    }

    void openCurrentCallWindow(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "openCurrentCallWindow");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        String handle = retrieveHandleFromIntent(intent);
        if (handle == null) {
            Log.w("VoIPFlutterPlugin", TAG + "Unable to retrieve handle from intent");
            return;
        }

        Call call = getCallByHandle(handle);
        if (call == null) {
            Log.i("VoIPFlutterPlugin", TAG + "There is no such call, handle: " + handle);
            return;
        }

        Intent launchIntent = new Intent(this, VoIPWindowActivity.class);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("CALL_DATA", call);
        startActivity(launchIntent);
    }

    // ======================================================
    // Life Cycle
    // ======================================================

    @Override
    public IBinder onBind(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "onBind");
        Log.i("VoIPFlutterPlugin", TAG + "Called");
        return binder;
    }

    @Override
    public void onCallConnected(Call call) {
        String TAG = String.format("[%s.%s] ", className, "onCallConnected");
        Log.i("VoIPFlutterPlugin", TAG + String.format("%s connected", call));
        emitUpdateCall(call);
    }

    @Override
    public void onCallCreated(Call call) {
        String TAG = String.format("[%s.%s] ", className, "onCallCreated");
        Log.i("VoIPFlutterPlugin", TAG + String.format("%s created", call));
        emitUpdateCall(call);
    }

    @Override
    public void onCallEnded(Call call, String reason) {
        String TAG = String.format("[%s.%s] ", className, "onCallEnded");
        Log.i("VoIPFlutterPlugin", TAG + String.format("%s ended", call));

        emitUpdateCall(call);

        // The wake lock is released for every ended call, even when other calls remain in the map.
        wakeLockManager.release();

        String uuid = call.getUUID();
        // The call is removed only after the update, so the listener and the broadcast still see
        // it as present.
        calls.remove(uuid);

        if (calls.isEmpty()) {
            // A missed call detaches, so its notification stays visible after the foreground
            // stops; otherwise the notification is removed.
            boolean detach = call.isMissed();

            String message = "Current call ended, detach: " + detach;
            if (detach) {
                stopDetach(message);
            } else {
                stop(message);
            }
        } else {
            StringBuilder identifiers = new StringBuilder();
            // The calls are copied into an array so the log joins them with commas; for example,
            // two calls A and B produce "A, B".
            Call[] values = calls.values().toArray(new Call[0]);
            for (int i = 0; i < values.length; i++) {
                identifiers.append(values[i]);
                if (i < values.length - 1)  identifiers.append(", ");
            }

            Log.i("VoIPFlutterPlugin", TAG + "Service is not going to stop, because there are some calls still active: " + identifiers.toString());
        }
    }

    @Override
    public void onCallIconChanged(Call call) {
        String TAG = String.format("[%s.%s] ", className, "onCallIconChanged");
        Log.i("VoIPFlutterPlugin", TAG + String.format("%s icon changed", call));
        emitUpdateCall(call);
    }

    @Override
    public void onCallMuted(Call call) {
        String TAG = String.format("[%s.%s] ", className, "onCallMuted");
        Log.i("VoIPFlutterPlugin", TAG + "Called, muted: " + call.isMuted());
        emitUpdateCall(call);
    }

    @Override
    public void onCallRecordingStateChanged(Call call) {
        String TAG = String.format("[%s.%s] ", className, "onCallRecordingStateChanged");
        Log.i("VoIPFlutterPlugin", TAG + "Called, recording: " + call.isAudioRecording());
        emitUpdateCall(call);
    }

    @Override
    public void onCallSpeakerStateChanged(Call call) {
        String TAG = String.format("[%s.%s] ", className, "onCallSpeakerStateChanged");
        Log.i("VoIPFlutterPlugin", TAG + "Called, speaker: " + call.isSpeakerOn());
        emitUpdateCall(call);
    }

    @Override
    public void onCallStartConnecting(Call call) {
        String TAG = String.format("[%s.%s] ", className, "onCallStartConnecting");
        String message = String.format("%s start connecting", call);
        Log.i("VoIPFlutterPlugin", TAG + message);

        // The other calls are ended with this message as their reason, so only the connecting call
        // is left.
        endCallsExcept(call.getUUID(), message);

        // The wake lock is taken after the other calls have been ended.
        wakeLockManager.acquire();

        emitUpdateCall(call);
    }

    @Override
    public void onCallUpdated(Call call) {
        String TAG = String.format("[%s.%s] ", className, "onCallUpdated");
        Log.i("VoIPFlutterPlugin", TAG + "Called");
        emitUpdateCall(call);
    }

    @Override
    public void onCreate() {
        Context context = getApplicationContext();
        // Must exist before the startForeground call at the end of onCreate and before any
        // emitUpdateCall.
        notificationCenter = new VoIPNotificationCenter(context);
        // Disposed and set to null in onDestroy.
        eventReceiver = new VoIPServiceEventReceiver(this);
        wakeLockManager = WakeLockManager.getInstance(context);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.telralor.td.INTENT_OPEN_CURRENT_CALL_WINDOW");
        filter.addAction("ru.telralor.td.INTENT_REQUEST_EMIT_CALL");
        // Registered only with the local broadcast manager, and unregistered in onDestroy.
        localBroadcastManager.registerReceiver(messageReceiver, filter);

        calls = new HashMap<>();

        // Enters the foreground at once with the dummy notification, before any command has
        // arrived.
        startForeground(null);
    }

    @Override
    public void onDestroy() {
        String TAG = String.format("[%s.%s] ", className, "onDestroy");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        // Ends the calls still in the map, then clears whatever is left.
        endAllCalls("Service destroyed");
        calls.clear();

        wakeLockManager.release();

        listener = null;

        eventReceiver.dispose();
        eventReceiver = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    public void handleCommand(Intent intent) {
        String action = intent.getAction();
        // Replaces a null action, because switching on a null String throws NullPointerException.
        if (action == null)  action = "NULL";

        String TAG = String.format("[%s.%s] ", className, "handleCommand");
        Log.i("VoIPFlutterPlugin", TAG + "Action: " + action);

        Call call = null;
        switch (action) {
            case "ru.telralor.td.INTENT_INCOMING_CALL": {
                call = emitIncomingCall(intent);
            }
            break;
            case "ru.telralor.td.INTENT_START_OUTGOING_CALL": {
                call = emitStartOutgoingCall(intent);
                // The window looks up the call by the same intent's handle, which the new call is
                // already stored under.
                openCurrentCallWindow(intent);
            }
            break;
            default: {
                String message = "Unknown action: " + action;
                Log.i("VoIPFlutterPlugin", TAG + message);
            }
        }

        // startForeground runs for every command, using the dummy notification when the action is
        // unknown or no call was produced.
        Notification notification = (call != null) ? notificationCenter.createNotification(call) : null;
        startForeground(notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        String TAG = String.format("[%s.%s] ", className, "onUnbind");
        Log.i("VoIPFlutterPlugin", TAG + "Called");
        listener = null;
        // Returning false means onRebind is not called for later binds; the listener is cleared so
        // no updates go to an unbound client.
        return false;
    }

    // ==========================
    // Event Receivers
    // ==========================

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Handles only the two actions registered in onCreate; any other action is logged and
        // ignored because the switch has no default.
        @Override
        public void onReceive(Context context, Intent intent) {
            String TAG = String.format("[(%s) %s] ", className, "messageReceiver.onReceive");
            String action = intent.getAction();
            if (action == null) {
                action = "NULL";
            }
            Log.i("VoIPFlutterPlugin", TAG + "Action: " + action);

            switch (action) {
                case "ru.telralor.td.INTENT_OPEN_CURRENT_CALL_WINDOW": {
                    openCurrentCallWindow(intent);
                }
                break;
                case "ru.telralor.td.INTENT_REQUEST_EMIT_CALL": {
                    requestEmitCall(intent);
                }
                break;
            }
        }
    };

}
