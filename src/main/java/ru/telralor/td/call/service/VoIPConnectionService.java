/*
 * Telecom service that the system calls to create incoming and outgoing connections and to report
 * when creating them failed. Each override logs the call with the class name prefix, then returns
 * or defers to the ConnectionService base result, so creating connections stays with the framework
 * defaults.
 */
package ru.telralor.td.call.service;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

public class VoIPConnectionService extends ConnectionService {
    private final String className = VoIPConnectionService.class.getSimpleName();

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onCreateIncomingConnection] Called");
        return super.onCreateIncomingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onCreateIncomingConnectionFailed] Called");
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onCreateOutgoingConnection] Called");
        return super.onCreateOutgoingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onCreateOutgoingConnectionFailed] Called");
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
    }
}
