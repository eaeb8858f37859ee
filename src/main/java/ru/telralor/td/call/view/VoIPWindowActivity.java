/*
 * A call window that can show over the lock screen, displaying the caller name, a status text or
 * running duration, an avatar, and either the incoming or the ongoing control fragment. onCreate
 * reads a Call parcel from the intent, binds to VoIPService and draws the views. Once bound, the
 * activity becomes the service's state listener, so each onCallStateUpdated redraws through
 * updateViews on the UI thread, or closes the window when the call is null or ended. Fragment
 * button presses become VoIPService calls or action intents carrying host address, team and chat.
 * Mute, speaker and recording states are cached here so that only changes are pushed into
 * OngoingFragment.
 */
package ru.telralor.td.call.view;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.telralor.td.MainActivity;
import ru.telralor.td.R;
import ru.telralor.td.call.service.custom.VoIPService;
import ru.telralor.td.call.service.custom.VoIPServiceConnection;
import ru.telralor.td.call.service.custom.call.Call;

public class VoIPWindowActivity extends AppCompatActivity implements VoIPService.ServiceStateListener, IncomingFragment.OnFragmentInteractionListener, OngoingFragment.OnFragmentInteractionListener {

    /**
     * Class name used as a prefix in log messages.
     */
    private final String className = VoIPWindowActivity.class.getSimpleName();

    enum FragmentType {
        INCOMING,
        ONGOING
    }

    /**
     * Created at most once by setupTimer and cancelled in onDestroy.
     */
    @Nullable private Timer timer;
    /**
     * Set when the binding connects and cleared on disconnect; every control action checks it
     * before use.
     */
    @Nullable private VoIPService service;
    @Nullable private VoIPServiceConnection serviceConnection;
    @Nullable private BroadcastReceiver screenReceiver;
    /**
     * Remembers which fragment is shown, so setFragment replaces it only when the type changes.
     */
    @Nullable private FragmentType currentFragmentType;
    @Nullable private Fragment currentFragment;
    @Nullable private ImageView appButton;
    @Nullable private ImageView closeButton;

    /**
     * Call identity copied from the intent in onCreate: uuid keys the service toggles, and the
     * other three go into every action intent.
     */
    private String uuid;
    private String hostAddress;
    private String team;
    private String chat;

    /**
     * Last state applied to the fragment. It is compared with each Call update and also seeds the
     * arguments of a new OngoingFragment.
     */
    private boolean isMuted;
    private boolean isSpeakerOn;
    private boolean isAudioRecording;

    // region call control

    private void hangUpCall() {
        final Bundle args = new Bundle();
        args.putString("ru.telralor.td.EXTRA_SOURCE_HOST_ADDRESS", hostAddress);
        args.putString("ru.telralor.td.EXTRA_SOURCE_TEAM", team);
        args.putString("ru.telralor.td.EXTRA_SOURCE_CHAT", chat);
        // The hang-up intent reports the RECORD_AUDIO grant as the string "TRUE" or "FALSE", not
        // as a boolean extra.
        boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        args.putString("ru.telralor.td.EXTRA_PERMISSION_GRANTED", isPermissionGranted ? "TRUE" : "FALSE");

        final Intent intent = new Intent(this, VoIPService.class);
        intent.putExtras(args);
        intent.setAction("ru.telralor.td.INTENT_CALL_HANG_UP");

        // Without a bound service the intent cannot be delivered, so the window just closes;
        // answering below does the same.
        if (service != null) {
            service.emitHangUpCall(intent);
        } else {
            finish();
        }
    }

    private void answerIncomingCall() {
        final Bundle args = new Bundle();
        args.putString("ru.telralor.td.EXTRA_SOURCE_HOST_ADDRESS", hostAddress);
        args.putString("ru.telralor.td.EXTRA_SOURCE_TEAM", team);
        args.putString("ru.telralor.td.EXTRA_SOURCE_CHAT", chat);

        final Intent intent = new Intent(this, VoIPService.class);
        intent.putExtras(args);
        intent.setAction("ru.telralor.td.INTENT_INCOMING_CALL_ANSWER");

        if (service != null) {
            service.emitAnswerIncomingCall(intent);
        } else {
            finish();
        }
    }

    /**
     * With notifyToService true (used from onDestroy), sends CANCEL_REMOTE with the declined flag
     * through emitBuzzCancel; with false (Decline button), sends REJECT through
     * emitRejectIncomingCall. Nothing is sent without a service.
     */
    private void rejectIncomingCall(boolean notifyToService) {
        // The receiver field is cleared here so that onDestroy does not unregister it a second
        // time.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        final Bundle args = new Bundle();
        args.putString("ru.telralor.td.EXTRA_SOURCE_HOST_ADDRESS", hostAddress);
        args.putString("ru.telralor.td.EXTRA_SOURCE_TEAM", team);
        args.putString("ru.telralor.td.EXTRA_SOURCE_CHAT", chat);

        final Intent intent = new Intent(this, VoIPService.class);
        if(notifyToService) {
            intent.setAction("ru.telralor.td.INTENT_INCOMING_CALL_CANCEL_REMOTE");
            intent.putExtra("ru.telralor.td.EXTRA_DECLINED_FLAG", true);
        } else {
            intent.setAction("ru.telralor.td.INTENT_INCOMING_CALL_REJECT");
        }
        intent.putExtras(args);

        if (service != null) {
            if(notifyToService) {
                service.emitBuzzCancel(intent);
            } else {
                service.emitRejectIncomingCall(intent);
            }
        }
    }

    // endregion

    // region UI setup

    private void setDescription(Call call) {
        // Picks the status text in priority order: missed, ringing, connecting, ended. Any other
        // state counts as active and shows a running timer instead.
        final TextView descriptionLabel = findViewById(R.id.description);
        if (descriptionLabel == null) {
            return;
        }

        final String description;
        if (call.isMissed()) {
            description = getString(R.string.text_missed_call);
        } else if (call.isBuzzing()) {
            description = getString(R.string.text_incoming_call);
        } else if (call.isConnecting()) {
            final int descriptionResId;
            // Only outgoing calls in a direct chat read "calling"; all other connecting calls read
            // "connecting".
            if (call.isOutgoing() && call.isDirectChat()) {
                descriptionResId = R.string.text_call_calling;
            } else {
                descriptionResId = R.string.text_call_connecting;
            }
            description = getString(descriptionResId);
        } else if (call.isEnded()) {
            description = getString(R.string.text_call_completed);
        } else {
            // Returns without setting text because the timer task writes the label; setupTimer
            // ignores repeated calls once a timer exists.
            setupTimer(call.getStartDate(), descriptionLabel);
            return;
        }

        descriptionLabel.setText(description);
    }

    private void setFragment(FragmentType fragmentType) {
        // Prevent changing it to the same value
        if (currentFragmentType == fragmentType) {
            return;
        }

        currentFragmentType = fragmentType;
        currentFragment = null;
        final int id = R.id.fragment_container;

        switch (currentFragmentType) {
            case INCOMING:
                currentFragment = new IncomingFragment();
                break;
            case ONGOING:
                currentFragment = new OngoingFragment();
                // The cached states go in as arguments so a new fragment starts with icons that
                // match the call.
                final Bundle args = new Bundle();
                args.putBoolean("mute", isMuted);
                args.putBoolean("speaker", isSpeakerOn);
                args.putBoolean("record", isAudioRecording);
                currentFragment.setArguments(args);
                break;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Replaces whatever fragment currently occupies fragment_container.
        transaction.replace(id, currentFragment);
        transaction.commit();
    }

    private void setupListeners(Call call) {
        this.closeButton = findViewById(R.id.closeButton);
        if (this.closeButton != null) {
            // Closing finishes the activity, and onDestroy then cancels the call through
            // rejectIncomingCall(true).
            this.closeButton.setOnClickListener(v -> finish());
        }
        this.appButton = findViewById(R.id.appButton);
        if (this.appButton != null) {
            this.appButton.setOnClickListener(v -> {
                Intent intent = new Intent(this, MainActivity.class);
                // A new-task flag is needed to start MainActivity as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });
        }
    }

    private void setupTimer(Date date, TextView timerLabel) {
        // Starts at most one timer per activity; a null date or label starts none.
        if (timer != null || timerLabel == null || date == null) {
            return;
        }

        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                final long start = date.getTime();
                long now = (new Date()).getTime();

                // Clamps a start time in the future to zero so the display never goes negative.
                long diff = Math.max(now - start, 0L);
                // Worked example: 3725000 ms becomes 3725 s; 3725 % 60 gives 5 seconds; 62 minutes
                // % 60 gives 2; 62 / 60 gives 1 hour; the result is "01:02:05".
                diff /= 1000;

                final int seconds = (int) (diff % 60);

                diff /= 60;

                final int minutes = (int) (diff % 60);

                diff /= 60;

                final int hours = (int) diff;

                final String secondsString = seconds >= 10 ? String.valueOf(seconds) : "0" + seconds;
                final String minutesString = minutes >= 10 ? String.valueOf(minutes) : "0" + minutes;
                final String hoursString = hours >= 10 ? String.valueOf(hours) : "0" + hours;

                String durationString = minutesString + ":" + secondsString;
                // Hours are shown only when non-zero, so 65 s displays as "01:05".
                if (hours > 0) {
                    durationString = hoursString + ":" + durationString;
                }

                final String string = durationString;

                final Runnable runnable = () -> timerLabel.setText(string);
                // The Timer runs on its own thread, so the TextView is updated on the UI thread.
                runOnUiThread(runnable);
            }
        };

        timer = new Timer();
        // The first tick runs immediately, then one every 1000 ms.
        timer.scheduleAtFixedRate(task, 0, 1000);
    }

    private void trySetAvatar(Call call) {
        final Bitmap bitmap = call.getIconBitmap();
        if (bitmap != null) {
            ImageView avatar = findViewById(R.id.avatar);
            if (avatar != null) {
                avatar.setImageBitmap(bitmap);
            }
        }
    }

    private void updateViews(Call call) {
        // A null call, such as one with no CALL_DATA or unknown to the service, leaves the views
        // as they are.
        if (call == null) return;

        final TextView titleLabel = findViewById(R.id.title);
        if (titleLabel != null) {
            titleLabel.setText(call.getCallerName());
        }

        setDescription(call);
        trySetAvatar(call);

        // A ringing call gets the incoming controls and every other state the ongoing ones;
        // repeated types are ignored by setFragment.
        setFragment(call.isBuzzing() ? FragmentType.INCOMING : FragmentType.ONGOING);

        // The cache is updated even when the incoming fragment is shown, so a later
        // OngoingFragment receives the current value through its arguments.
        final boolean newMuted = call.isMuted();
        if (isMuted != newMuted) {
            if (currentFragment instanceof OngoingFragment) {
                ((OngoingFragment) currentFragment).setMuted(newMuted);
            }
            isMuted = newMuted;
        }

        final boolean newSpeakerOn = call.isSpeakerOn();
        if (isSpeakerOn != newSpeakerOn) {
            if (currentFragment instanceof OngoingFragment) {
                ((OngoingFragment) currentFragment).setSpeakerOn(newSpeakerOn);
            }
            isSpeakerOn = newSpeakerOn;
        }

        final boolean newRecording = call.isAudioRecording();
        if (isAudioRecording != newRecording) {
            if (currentFragment instanceof OngoingFragment) {
                ((OngoingFragment) currentFragment).setAudioRecording(newRecording);
            }
            isAudioRecording = newRecording;
        }

        // The close and app buttons are hidden while the call is ringing and shown in every other
        // state.
        if (call.isBuzzing()) {
            closeButton.setVisibility(View.INVISIBLE);
            appButton.setVisibility(View.INVISIBLE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
            appButton.setVisibility(View.VISIBLE);
        }
    }

    // region definitions

    @Override
    public void onCallStateUpdated(Call call) {
        final String message = call != null
                ? "Call state: " + call.getStateString()
                : "Call is null";
        Log.i("VoIPFlutterPlugin", "[" + className + ".onCallStateUpdated] " + message);
        // Callers may be on any thread, so redraws are posted to the UI thread; a null or ended
        // call closes the window.
        if (call != null && !call.isEnded()) {
            runOnUiThread(() -> updateViews(call));
        } else {
            finish();
        }
    }

    @Override
    public void onAnswerButtonPressed() {
        answerIncomingCall();
    }

    @Override
    public void onDeclineButtonPressed() {
        rejectIncomingCall(false);
    }

    @Override
    public void onHangUpButtonPressed() {
        hangUpCall();
    }

    @Override
    public void onMuteButtonPressed() {
        // The cached state is not changed here; it changes only when a later Call update reports
        // the new value.
        if (service != null) {
            service.toggleMute(uuid);
        }
    }

    @Override
    public void onSpeakerButtonPressed() {
        if (service != null) {
            service.toggleSpeaker(uuid);
        }
    }

    @Override
    public void onRecordButtonPressed() {
        if (service != null) {
            service.toggleRecord(uuid);
        }
    }

    @Override
    public void onPermissionGranted() {
        if (service != null) {
            // Called by OngoingFragment after RECORD_AUDIO is granted, so the service can rebuild
            // this call's stream.
            service.recreateStream(uuid);
        }
    }

    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("VoIPFlutterPlugin", "[" + className + ".onCreate] Called");

        final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Turning the screen off closes the window, and onDestroy then sends the cancel.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action == null) {
                    return;
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    finish();
                }
            }
        };
        registerReceiver(screenReceiver, screenFilter);

        // Translucent status and navigation bars are applied from KitKat on.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        // From API 27 on, the activity methods replace the lock-screen window flags used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            final KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) {
                km.requestDismissKeyguard(this, null);
            }
        } else {
            flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }
        getWindow().addFlags(flags);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        Log.i("VoIPFlutterPlugin", "[" + className + ".onCreate] Action: " + action);

        // Sets the class loader so the Call parcel can be read from the extras.
        intent.setExtrasClassLoader(Call.class.getClassLoader());
        Call call = intent.getParcelableExtra("CALL_DATA");
        // Without the parcel, the identity fields stay null and the cached states stay false.
        if (call != null) {
            uuid = call.getUUID();
            hostAddress = call.getHostAddress();
            team = call.getTeam();
            chat = call.getChat();

            isMuted = call.isMuted();
            isAudioRecording = call.isAudioRecording();
            isSpeakerOn = call.isSpeakerOn();
        }

        // On connect, registers this activity as the listener and redraws from the service's
        // current Call for uuid; a disconnect closes the window.
        serviceConnection = new VoIPServiceConnection(this, VoIPService.class) {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                super.onServiceConnected(name, binder);
                final VoIPService.VoIPServiceBinder serviceBinder = (VoIPService.VoIPServiceBinder) binder;
                service = serviceBinder.getServiceInstance();
                service.setListener(VoIPWindowActivity.this);
                final Call call = service.getCall(uuid);
                updateViews(call);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                super.onServiceDisconnected(name);
                service = null;
                finish();
            }
        };
        serviceConnection.bindToService();
        // Volume keys adjust the voice-call stream while this window is shown.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Must come before setupListeners and updateViews: both use findViewById, and updateViews
        // dereferences the close and app buttons that setupListeners assigns.
        setContentView(R.layout.activity_call_window);

        setupListeners(call);
        updateViews(call);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("VoIPFlutterPlugin", "[" + className + ".onStart] Called");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("VoIPFlutterPlugin", "[" + className + ".onPause] Called");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("VoIPFlutterPlugin", "[" + className + ".onStop] Called");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("VoIPFlutterPlugin", "[" + className + ".onDestroy] Called");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        serviceConnection.unbindFromService();
        // Runs after unbinding and still uses the service reference held in the field.
        rejectIncomingCall(true);
    }
}
