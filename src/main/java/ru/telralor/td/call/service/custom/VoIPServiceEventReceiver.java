/*
 * Listens for the four call-control broadcast actions and passes each one to the matching emit
 * method of the owning VoIPService. The constructor registers the receiver with that service
 * straight away, so an instance is live as soon as it is built. dispose unregisters it and clears
 * the service reference, after which onReceive ignores anything that still arrives. Only the
 * answer action has a follow-up step: it opens the current call window when the intent says it
 * came from the notification.
 */
package ru.telralor.td.call.service.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class VoIPServiceEventReceiver extends BroadcastReceiver {

    private final String className = VoIPServiceEventReceiver.class.getSimpleName();

    /**
     * Null marks the receiver as disposed; both dispose and onReceive check it first.
     */
    private VoIPService service;

    VoIPServiceEventReceiver(VoIPService service) {
        this.service = service;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.telralor.td.INTENT_INCOMING_CALL_CANCEL_REMOTE");
        intentFilter.addAction("ru.telralor.td.INTENT_INCOMING_CALL_REJECT");
        intentFilter.addAction("ru.telralor.td.INTENT_INCOMING_CALL_ANSWER");
        intentFilter.addAction("ru.telralor.td.INTENT_CALL_HANG_UP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.service.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 a registered receiver is exported: only senders holding the app's
            // signature permission (its own notifications and broadcasts) reach it.
            this.service.registerReceiver(this, intentFilter, "ru.telralor.td.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * A second call returns early because the first one nulled the service, so unregisterReceiver
     * runs at most once per instance.
     */
    public void dispose() {
        if (service == null) { return; }

        service.unregisterReceiver(this);
        service = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service == null) { return; }

        // Process broadcast
        String action = intent.getAction();
        // Switching on a null String would throw NullPointerException; the placeholder matches no
        // case, so an intent without an action is only logged.
        if (action == null) { action = "NULL"; }

        String TAG = String.format("[%s.%s] ", className, "onReceive");
        Log.i("VoIPFlutterPlugin", TAG + "Action: " + action);

        switch (action) {
            case "ru.telralor.td.INTENT_INCOMING_CALL_CANCEL_REMOTE":
                service.emitBuzzCancel(intent);
                break;
            // Нажатие на кнопку "Отклонить"
            case "ru.telralor.td.INTENT_INCOMING_CALL_REJECT":
                service.emitRejectIncomingCall(intent);
                break;
            // Нажатие на кнопку "Ответить" или тапнули на нотификацию
            case "ru.telralor.td.INTENT_INCOMING_CALL_ANSWER":
                service.emitAnswerIncomingCall(intent);
                // A missing extra reads as false, so an answer sent without it only emits the
                // answer event and leaves the call window alone.
                boolean fromNotification = intent.getBooleanExtra("ru.telralor.td.EXTRA_ANSWER_FROM_NOTIFICATION", false);
                if (fromNotification) {
                    service.openCurrentCallWindow(intent);
                }
                break;
            // Нажатие на кнопку "Положить трубку"
            case "ru.telralor.td.INTENT_CALL_HANG_UP":
                service.emitHangUpCall(intent);
                break;
        }
    }

}
