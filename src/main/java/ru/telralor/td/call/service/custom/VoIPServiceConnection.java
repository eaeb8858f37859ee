package ru.telralor.td.call.service.custom;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class VoIPServiceConnection implements ServiceConnection {

    private final String className = "VoIPServiceConnection";

    private final Context context;
    private final Class<? extends Service> service;

    /**
     * Guards against a second bindService call while one bind is still waiting for
     * onServiceConnected.
     */
    private boolean attemptingToBind = false;
    private boolean bound = false;

    public VoIPServiceConnection(Context context, Class<? extends Service> service) {
        this.context = context;
        this.service = service;
    }

    public void bindToService() {
        String TAG = String.format("[%s.%s] ", className, "bindToService");
        Log.i("VoIPFlutterPlugin", TAG + "Called, is in attempt: " + attemptingToBind);
        if (!attemptingToBind) {
            attemptingToBind = true;
            Intent intent = new Intent(context, service);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        String TAG = String.format("[%s.%s] ", className, "onServiceConnected");
        Log.i("VoIPFlutterPlugin", TAG + "Called");
        attemptingToBind = false;
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        String TAG = String.format("[%s.%s] ", className, "onServiceDisconnected");
        Log.i("VoIPFlutterPlugin", TAG + "Called");
        // A bind made with BIND_AUTO_CREATE stays registered, and the system calls
        // onServiceConnected again when the service comes back, so it counts as an attempt again.
        bound = false;
        attemptingToBind = true;
    }

    public void unbindFromService() {
        String TAG = String.format("[%s.%s] ", className, "unbindFromService");
        Log.i("VoIPFlutterPlugin", TAG + "Called, is bound already: " + bound);
        // A bind is registered from bindService on, whether or not onServiceConnected has come,
        // so either flag means there is one to undo.
        if (bound || attemptingToBind) {
            context.unbindService(this);
            bound = false;
        }
        attemptingToBind = false;
    }
}
