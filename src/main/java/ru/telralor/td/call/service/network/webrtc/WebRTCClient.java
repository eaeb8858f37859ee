/*
 * Runs an audio-only WebRTC call on Android. The constructor builds a peer connection factory on a
 * Java audio device module. connect routes audio, builds a peer connection that uses public STUN
 * servers, and attaches a local microphone stream. createOffer and setRemoteDescription carry out
 * the SDP exchange and report through EventListener. localStream, audioSource, localTracks and
 * peerConnectionObserver hold the per-call state: disconnect clears it so connect can run again,
 * and dispose also frees the audio device module and the factory.
 */
package ru.telralor.td.call.service.network.webrtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import ru.telralor.td.call.model.server.AnswerPacket;

/**
 * Holds one factory, at most one peer connection through its observer, and one local audio stream.
 * connect and disconnect may repeat, while dispose also releases the audio device module and the
 * factory.
 */
public class WebRTCClient {
    private final String className = WebRTCClient.class.getSimpleName();

    /**
     * Checked before every microphone track is built; without it addAudioTrack creates no track.
     */
    private final String AUDIO_PERMISSION = Manifest.permission.RECORD_AUDIO;

    private final Context context;
    private final PeerConnectionFactory factory;
    /**
     * Local tracks keyed by track id, so new ids can be checked for collisions; cleared on
     * disconnect.
     */
    private final Map<String, MediaStreamTrack> localTracks;
    /**
     * Kept as a field because setMicrophoneMute works on this module and dispose must release it.
     */
    private AudioDeviceModule audioDeviceModule;
    /**
     * Source behind the current local audio track; getUserAudio replaces it and disconnect
     * releases it.
     */
    private AudioSource audioSource;
    private MediaStream localStream;
    /**
     * Replaced on each createPeerConnection; the peer connection and the remote tracks are reached
     * through it.
     */
    private PeerConnectionObserver peerConnectionObserver;

    /**
     * Every callback checks this for null before use, so a null listener only mutes the error and
     * SDP events.
     */
    private EventListener listener;

    /**
     * Builds the factory at once, so a client is ready for connect as soon as it is constructed.
     */
    public WebRTCClient(Context context, EventListener listener) {
        this.context = context;
        this.listener = listener;

        localTracks = new HashMap<>();

        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(this.context)
                        .setEnableInternalTracer(true)
                        .createInitializationOptions();

        // Initialization must come before the factory builder below.
        PeerConnectionFactory.initialize(initializationOptions);

        // Asks for hardware echo cancellation and noise suppression, alongside the software
        // constraints added per source.
        audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();
    }

    /**
     * Returns false and leaves the stream unchanged when the record-audio permission is missing or
     * no track could be made; createStream then discards the stream.
     */
    private boolean addAudioTrack(MediaStream stream) {
        boolean isAudioGranted = (ContextCompat.checkSelfPermission(context, AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED);

        Log.i("VoIPFlutterPlugin", className + ".addAudioTrack(stream): " + (isAudioGranted ? "granted" : "denied"));
        if (!isAudioGranted) {
            return false;
        }

        AudioTrack audioTrack = getUserAudio();
        if (audioTrack == null) {
            return false;
        }

        stream.addTrack(audioTrack);
        // Recorded here so that getNextTrackUUID can avoid reusing the id of a live local track.
        localTracks.put(audioTrack.id(), audioTrack);
        Log.i("VoIPFlutterPlugin", className + ".addAudioTrack(stream): Track was added");
        return true;
    }

    /**
     * All keys are optional, so the source is still created if it cannot honour one of them.
     */
    private void addDefaultAudioConstraints(MediaConstraints audioConstraints) {
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
    }

    /**
     * The observer is created before the connection because the factory needs it as the callback
     * target, and it only gets the connection back afterwards.
     */
    private PeerConnection createPeerConnection() {
        String id = getNextStreamUUID();
        peerConnectionObserver = new PeerConnectionObserver(id, this);

        // Each URL becomes its own ICE server with no credentials, used only for finding the
        // public address.
        String[] stunServers = new String[] {
                "stun:stun.vendor.example:80",
                "stun:stun.l.google.com:19302",
                "stun:stun1.l.google.com:19302",
                "stun:stun2.l.google.com:19302",
                "stun:stun3.l.google.com:19302",
                "stun:stun4.l.google.com:19302"
        };

        List<PeerConnection.IceServer> iceServers = new ArrayList<>(stunServers.length);
        for(String stunServer : stunServers) {
            PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(stunServer).createIceServer();
            iceServers.add(iceServer);
        }

        PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(iceServers);
        // Plan B fits the whole-stream addStream and removeStream calls this class makes.
        conf.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        conf.enableDtlsSrtp = true;

        PeerConnection peerConnection = factory.createPeerConnection(conf, peerConnectionObserver);
        // From here on, the rest of the class reaches the connection only through the observer.
        peerConnectionObserver.setPeerConnection(peerConnection);

        return peerConnection;
    }

    /**
     * Returns either a stream holding one microphone track or null; a stream without audio is
     * disposed rather than returned.
     */
    private MediaStream createStream() {
        String id = getNextStreamUUID();
        MediaStream stream = factory.createLocalMediaStream(id);
        if (stream == null) {
            return null;
        }
        if (!addAudioTrack(stream)) {
            stream.dispose();
            return null;
        }

        return stream;
    }

    /**
     * Retries only while the random id equals the current local stream's id; with no stream the
     * first UUID is kept.
     */
    private String getNextStreamUUID() {
        String s;
        boolean exist;
        do {
            s = UUID.randomUUID().toString();
            exist = localStream != null && localStream.getId().equals(s);
        } while (exist);
        return s;
    }

    /**
     * Loops until the id matches no local track and no remote track known to the current observer.
     */
    private String getNextTrackUUID() {
        String s;
        boolean exist;
        do {
            s = UUID.randomUUID().toString();
            exist = (getTrackForId(s) != null);
        } while (exist);
        return s;
    }

    /**
     * Local tracks are checked first, then remote tracks, which can be looked up only while a
     * connection observer exists.
     */
    private MediaStreamTrack getTrackForId(String id) {
        MediaStreamTrack track = localTracks.get(id);
        if (track == null && peerConnectionObserver != null) {
            track = peerConnectionObserver.getRemoteTracks().get(id);
        }
        return track;
    }

    /**
     * The track id is picked before the source is swapped, and the new track is bound to the newly
     * created source.
     */
    private AudioTrack getUserAudio() {
        MediaConstraints audioConstraints = new MediaConstraints();
        addDefaultAudioConstraints(audioConstraints);
        Log.i("VoIPFlutterPlugin", "getUserMedia(audio): " + audioConstraints);

        String trackId = getNextTrackUUID();
        // One source is kept at a time: the previous one is released before a new one is made.
        if (audioSource != null) {
            audioSource.dispose();
        }
        audioSource = factory.createAudioSource(audioConstraints);
        return factory.createAudioTrack(trackId, audioSource);
    }

    /**
     * Below API 23 this is always false, because the device query is not available there.
     * Otherwise any SCO input makes it true.
     */
    private boolean isBluetoothMicrophone(AudioManager audioManager) {
        boolean bluetoothMicrophone = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for(AudioDeviceInfo device: devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    bluetoothMicrophone = true;
                }
            }
        }
        return bluetoothMicrophone;
    }

    /**
     * Errors thrown while building the connection reach the listener as onWebRTCConnectError
     * instead of propagating to the caller.
     */
    public void connect() {
        String TAG = String.format("[%s.%s] ", className, "connect");
        Log.i("VoIPFlutterPlugin", TAG + "Called");

        try {
            // Puts the AudioManager in communication mode on the earpiece before the connection is
            // built. With a Bluetooth input this also starts SCO.
            setSpeakerphoneOn(false);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Repeats the SCO start already done by setSpeakerphoneOn(false), so SCO is requested
            // whether or not that call succeeded.
            if (audioManager != null && isBluetoothMicrophone(audioManager)) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            }

            PeerConnection peerConnection = createPeerConnection();
            MediaStream mediaStream = createStream();

            // Without a stream the connection is still kept, only without local audio, and just a
            // warning is logged.
            if (mediaStream != null) {
                localStream = mediaStream;
                peerConnection.addStream(localStream);
            } else {
                Log.w("VoIPFlutterPlugin", TAG + "Stream is not created");
            }

        } catch (Exception e) {
            if (listener != null) {
                listener.onWebRTCConnectError(e.toString());
            }
        }
    }

    /**
     * Audio is requested from the remote side and video is refused. The resulting local SDP is
     * applied and then passed to the listener as a string.
     */
    void createOffer(final PeerConnection peerConnection) {
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        peerConnection.createOffer(new SdpObserver() {
            // Filled in onCreateSuccess and read in onSetSuccess; this works because the same
            // observer is handed to setLocalDescription, so the set result arrives after the
            // creation result.
            String sessionDescription;

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                this.sessionDescription = sessionDescription.description;
                String TAG = String.format("[%s.%s] ", className, "createOffer (SdpObserver.onCreateSuccess)");
                Log.i("VoIPFlutterPlugin", TAG + "Called");

                // Passing this observer lets its onSetSuccess report the description stored just
                // above.
                peerConnection.setLocalDescription(this, sessionDescription);
            }

            // Both failure paths, creating the offer and applying it, end in the same
            // connect-error event.
            @Override
            public void onCreateFailure(String error) {
                if (listener != null) {
                    listener.onWebRTCConnectError(error);
                }
            }

            @Override
            public void onSetSuccess() {
                String TAG = String.format("[%s.%s] ", className, "createOffer (SdpObserver.onSetSuccess)");
                Log.i("VoIPFlutterPlugin", TAG + "Called");

                if (listener != null) {
                    listener.onWebRTCLocalDescriptionChanged(sessionDescription);
                }
            }

            @Override
            public void onSetFailure(String error) {
                if (listener != null) {
                    listener.onWebRTCConnectError(error);
                }
            }
        }, mediaConstraints);
    }

    /**
     * Each step checks its own field for null, so calling this twice, or before connect, does
     * nothing harmful. Afterwards connect can be called again.
     */
    public void disconnect() {
        if (peerConnectionObserver != null) {
            peerConnectionObserver.dispose();
            peerConnectionObserver = null;
        }

        if (localStream != null) {
            try {
                // An IllegalStateException here is logged, and the field is still cleared, so the
                // rest of the teardown runs.
                localStream.dispose();
            } catch (IllegalStateException ex) {
                Log.w("VoIPFlutterPlugin", "[" + className + ".disconnect] Error: " + ex);
            }
            localStream = null;
        }

        // Disposing the stream releases its tracks but not their source.
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        // Turns off the SCO routing that connect may have started; failures are only logged.
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && isBluetoothMicrophone(audioManager)) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", "[disposeBluetoothMicrophone] Error: " + e);
        }

        // Cleared last so the next connection's track-id checks start empty.
        localTracks.clear();
    }

    /**
     * Any exception from releasing the module or the factory is logged, not thrown.
     */
    public void dispose() {
        // Connection state is released before the audio device module and the factory.
        disconnect();

        try {
            if (audioDeviceModule != null) {
                audioDeviceModule.release();
            }
            factory.dispose();
        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", "[" + className + ".dispose] Error: " + e);
        }

    }

    EventListener getListener() {
        return listener;
    }

    /**
     * Does nothing without a live connection. The old stream is taken off the connection before it
     * is disposed, and createStream also replaces the audio source, so the new track gets a fresh
     * source.
     */
    public void recreateStream() {
        if (peerConnectionObserver == null) {
            return;
        }
        PeerConnection peerConnection = peerConnectionObserver.getPeerConnection();
        if (peerConnection == null) {
            return;
        }

        try {
            if (localStream != null) {
                peerConnection.removeStream(localStream);

                localStream.dispose();
                localStream = null;
            }

            localStream = createStream();

            if (localStream != null) {
                peerConnection.addStream(localStream);
            } else {
                // Thrown only to reach the shared logging below, so a failed rebuild leaves the
                // connection with no local stream and localStream null.
                throw new Exception("Unable to recreate stream");
            }

        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", "[recreateStream] Error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Mutes at the audio device module rather than on a track, so the connection and the stream
     * stay unchanged. Returns false only when the call throws.
     */
    public boolean setMicrophoneMute(boolean mute) {
        try {
            audioDeviceModule.setMicrophoneMute(mute);
            return true;
        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", "[setMicrophoneMute] Error: " + e);
        }
        return false;
    }

    /**
     * Returns silently when there is no connection or the packet has no jsep. Otherwise the SDP
     * type string is mapped by its canonical form, for example "answer" gives ANSWER.
     */
    public void setRemoteDescription(final AnswerPacket packet) {
        if (peerConnectionObserver == null) {
            return;
        }
        PeerConnection peerConnection = peerConnectionObserver.getPeerConnection();
        if (peerConnection == null) {
            return;
        }
        AnswerPacket.JSEPModel jsep = packet.jsep;
        if (jsep == null) {
            return;
        }

        SessionDescription sessionDescription = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(jsep.type),
                jsep.sdp);

        // Only the set callbacks matter here; the create callbacks are left empty because setting
        // a description creates nothing.
        peerConnection.setRemoteDescription(new SdpObserver() {

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetSuccess() {
                // Checked again because disconnect may have run between the call and this
                // callback.
                if (peerConnectionObserver == null) {
                    return;
                }
                PeerConnection peerConnection = peerConnectionObserver.getPeerConnection();
                if (peerConnection == null) {
                    return;
                }

                // Candidates from the packet are added only after the remote description is in
                // place, since the connection needs it before it accepts remote candidates.
                List<AnswerPacket.CandidateModel> candidates = packet.candidates;
                if (candidates != null) {
                    for (AnswerPacket.CandidateModel candidate : candidates) {
                        peerConnection.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
                    }
                }

                if (listener != null) {
                    listener.onWebRTCRemoteDescriptionChanged();
                }
            }

            @Override
            public void onSetFailure(String error) {
                if (listener != null) {
                    listener.onWebRTCConnectError(error);
                }
            }
        }, sessionDescription);
    }

    /**
     * Returns true when no AudioManager is available and false only on an exception. Example:
     * on=true with a Bluetooth SCO input switches the mode to communication, enables the speaker
     * and stops SCO.
     */
    public boolean setSpeakerphoneOn(boolean on) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return true;
            }

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(on);

            if (isBluetoothMicrophone(audioManager)) {
                if (on) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                } else {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", "[setSpeakerphoneOn] Error: " + e);
        }
        return false;
    }

    /**
     * Callbacks may come on WebRTC's own threads, from the SDP observers, or in the case of
     * connect errors on the caller's thread.
     */
    public interface EventListener {
        public void onWebRTCConnectError(String error);
        public void onWebRTCIceCandidate(IceCandidate iceCandidate);
        public void onWebRTCConnectionChange(PeerConnection.PeerConnectionState newState);
        public void onWebRTCRemoteDescriptionChanged();
        public void onWebRTCLocalDescriptionChanged(String sessionDescription);
    }
}
