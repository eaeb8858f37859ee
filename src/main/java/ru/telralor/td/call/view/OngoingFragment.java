/*
 * Shows the in-call controls (hang up, mute, speaker, record) and a microphone-permission warning,
 * and forwards each press to the host activity through OnFragmentInteractionListener. The initial
 * icon states come from the "mute", "speaker" and "record" arguments read in onCreateView. After
 * that the host calls setMuted, setSpeakerOn and setAudioRecording to refresh the icons, which
 * only works while the inflated view is held in the view field. The mute button and the warning
 * label both request RECORD_AUDIO, and onRequestPermissionsResult then redraws the mute icon,
 * shows or hides the warning and tells the listener when access is granted.
 */
package ru.telralor.td.call.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.telralor.td.R;
import ru.telralor.td.preferences.Preferences;

public class OngoingFragment extends Fragment {

    /**
     * Request code shared by both permission requests; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private final int PERMISSION_REQUEST_AUDIO_RECORD = 144;

    private View view;
    private TextView noMicPermWarningLabel;
    private OnFragmentInteractionListener listener;
    private boolean isMuted;

    /**
     * A fragment with no activity counts as lacking permission, so callers fall back to the muted
     * icon and the visible warning.
     */
    private boolean noMicrophonePermission() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return true;
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the interface, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View localView = inflater.inflate(R.layout.fragment_ongoing_call, container, false);

        Button hangUpButton = localView.findViewById(R.id.hangUpButton);
        if (hangUpButton != null) {
            hangUpButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onHangUpButtonPressed();
                }
            });
        }

        final boolean noMicPerm = noMicrophonePermission();

        final Bundle args = getArguments();
        // Missing arguments and a missing key both give false. isMuted keeps the real mute state,
        // which can differ from the icon shown.
        isMuted = args != null && args.getBoolean("mute");

        ImageView muteButton = localView.findViewById(R.id.muteButton);
        if (muteButton != null) {
            muteButton.setOnClickListener(v -> {
                if (listener != null) {
                    // Permission is checked again on every tap rather than reusing the value from
                    // creation. Without it the tap only requests access and does not toggle mute.
                    if(noMicrophonePermission()) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_AUDIO_RECORD);
                    } else {
                        listener.onMuteButtonPressed();
                    }
                }
            });
            // Without microphone permission the icon shows muted even when isMuted is false.
            muteButton.setImageResource(noMicPerm || isMuted ? R.drawable.ic_mute_on_24dp : R.drawable.ic_mute_24dp);
        }

        ImageView speakerButton = localView.findViewById(R.id.speakerButton);
        if (speakerButton != null) {
            speakerButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSpeakerButtonPressed();
                }
            });
            final boolean isOn = args != null && args.getBoolean("speaker");
            speakerButton.setImageResource(isOn ? R.drawable.ic_speaker_on_24dp : R.drawable.ic_speaker_24dp);
        }

        ImageView recordButton = localView.findViewById(R.id.recordButton);
        if (recordButton != null) {
            recordButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onRecordButtonPressed();
                }
            });
            final boolean isOn = args != null && args.getBoolean("record");
            recordButton.setImageResource(isOn ? R.drawable.ic_call_record_on_24dp : R.drawable.ic_call_record_24dp);
            // When Preferences report recording disabled, the button is removed from layout with
            // GONE, though its icon is still set.
            recordButton.setVisibility(Preferences.getInstance(getContext()).isAudioRecordEnable() ? View.VISIBLE : View.GONE);
        }

        noMicPermWarningLabel = localView.findViewById(R.id.noMicPermWarn);
        if (noMicPermWarningLabel != null) {
            noMicPermWarningLabel.setOnClickListener(v -> {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_AUDIO_RECORD);
            });
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
            // when the label toggles.
            noMicPermWarningLabel.setVisibility(noMicPerm ? View.VISIBLE : View.INVISIBLE);
        }

        // Kept so that the setters and the permission callback can look up child views after
        // creation.
        this.view = localView;
        return localView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            // Clears every child of the container the view was placed in, not just this fragment's
            // view.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every listener-based click handler checks for null, so presses after detaching no longer
        // reach the activity.
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_AUDIO_RECORD) return;
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        // An empty grantResults array, as from an interrupted request, counts as denied.
        final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            Toast.makeText(activity, R.string.permission_granted, Toast.LENGTH_LONG).show();
            // Re-applies the stored mute state now that permission no longer forces the muted
            // icon; for example, isMuted false switches the icon to unmuted.
            setMuted(isMuted);
            if (listener != null) {
                listener.onPermissionGranted();
            }
        } else {
            // On denial the warning switches to a different, centered message.
            noMicPermWarningLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            noMicPermWarningLabel.setText(R.string.no_mic_access_user);
            Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_LONG).show();
        }
        // Same view id as noMicPermWarningLabel, looked up again from the stored view.
        TextView warnLabel = view.findViewById(R.id.noMicPermWarn);
        if (warnLabel != null) {
            warnLabel.setVisibility(granted ? View.INVISIBLE : View.VISIBLE);
        }
    }

    void setAudioRecording(boolean isRecording) {
        final View localView = view;
        // Does nothing before onCreateView has stored the view; only the icon changes.
        if (localView == null) return;
        ImageView recordButton = localView.findViewById(R.id.recordButton);
        recordButton.setImageResource(isRecording ? R.drawable.ic_call_record_on_24dp : R.drawable.ic_call_record_24dp);
    }

    void setMuted(boolean isMuted) {
        final View localView = view;
        if (localView == null) return;
        this.isMuted = isMuted;
        // The field keeps the real state while the local copy also reflects missing permission;
        // for example, setMuted(false) without access stores false but still shows the muted icon.
        isMuted |= noMicrophonePermission();
        final ImageView muteButton = localView.findViewById(R.id.muteButton);
        muteButton.setImageResource(isMuted ? R.drawable.ic_mute_on_24dp : R.drawable.ic_mute_24dp);
    }

    void setSpeakerOn(boolean isOn) {
        final View localView = view;
        if (localView == null) return;
        ImageView speakerButton = localView.findViewById(R.id.speakerButton);
        speakerButton.setImageResource(isOn ? R.drawable.ic_speaker_on_24dp : R.drawable.ic_speaker_24dp);
    }

    /**
     * Callbacks the hosting activity must implement; every control on this screen reports through
     * them.
     */
    public interface OnFragmentInteractionListener {
        void onHangUpButtonPressed();
        void onMuteButtonPressed();
        void onSpeakerButtonPressed();
        void onRecordButtonPressed();
        void onPermissionGranted();
    }

}
