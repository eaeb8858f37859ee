/*
 * Represents one call to the Android Telecom framework and marks it as VoIP so the system uses
 * VoIP audio mode. Each Telecom callback (answer, reject, hold, unhold, disconnect, audio state
 * change, showing the incoming UI) is logged under the shared "VoIPFlutterPlugin" tag with the
 * class name prefix, then passed unchanged to the base Connection.
 */
package ru.telralor.td.call.service;

import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.util.Log;

public class VoIPConnection extends Connection {
    private final String className = VoIPConnection.class.getSimpleName();

    /**
     * Package-private, so only code in this package can construct one.
     */
    VoIPConnection() {
        setAudioModeIsVoip(true);
    }

    @Override
    public void onAnswer() {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onAnswer] Called");
        super.onAnswer();
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onCallAudioStateChanged] Called. State: " + state);
        super.onCallAudioStateChanged(state);
    }

    @Override
    public void onDisconnect() {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onDisconnect] Called");
        super.onDisconnect();
    }

    @Override
    public void onHold() {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onHold] Called");
        super.onHold();
    }

    @Override
    public void onReject() {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onReject] Called");
        super.onReject();
    }

    @Override
    public void onShowIncomingCallUi() {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onShowIncomingCallUi] Called");
        super.onShowIncomingCallUi();
    }

    @Override
    public void onUnhold() {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onUnhold] Called");
        super.onUnhold();
    }
}
