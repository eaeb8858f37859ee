/*
 * Only the calling side is modelled: an offer goes out and an answer comes in, and video, data
 * channels, remote offers and ICE servers play no part, though WebRTC handles all of them.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for WebRTC's peer connection (the native media engine can't be loaded here). It moves
 * no audio, but runs the signalling as a real one does, calling back on its own signalling thread
 * in the same order: adding or removing a stream asks for renegotiation; an offer is built from
 * the connection's streams and tracks; once it is the local description, one host candidate on
 * the loopback address is gathered; an answer that it can read becomes the remote description,
 * and the connection then moves through connecting to connected. After close nothing more is
 * called back.
 */
public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final String uri;

        private IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public Boolean enableDtlsSrtp;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Random RANDOM = new Random();

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PeerConnection signaling");
        thread.setDaemon(true);
        return thread;
    });
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final long sessionId = Math.abs(RANDOM.nextLong());
    private final String iceUfrag = Long.toString(Math.abs(RANDOM.nextLong()), 36);
    private final String icePwd = Long.toString(Math.abs(RANDOM.nextLong()), 36) + Long.toString(Math.abs(RANDOM.nextLong()), 36);

    private volatile boolean closed;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private boolean gathered;
    private boolean connected;

    /**
     * The configuration is dropped, so the listed ICE servers yield no server-reflexive or relay
     * candidates as they would in WebRTC.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    private void post(Runnable task) {
        signalingThread.execute(() -> {
            if (!closed) {
                task.run();
            }
        });
    }

    /**
     * WebRTC refuses addStream under Unified Plan, the default set in RTCConfiguration here; this
     * stub takes the stream whatever the semantics.
     */
    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.add(stream);
        }
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.remove(stream);
        }
        post(observer::onRenegotiationNeeded);
    }

    /**
     * Constraints are ignored and onCreateFailure is never called.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer())));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            // WebRTC also sets a local answer after a remote offer; this stub takes only offers.
            if (description.type != SessionDescription.Type.OFFER) {
                sdpObserver.onSetFailure("Failed to set local " + description.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = description;
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                int port = 49152 + RANDOM.nextInt(16383);
                observer.onIceCandidate(new IceCandidate("audio", 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            String sdp = description.description;
            // Far looser than WebRTC's parser: any text starting with v=0 that has a media line
            // passes.
            if (sdp == null || !sdp.startsWith("v=0") || !sdp.contains("\nm=")) {
                sdpObserver.onSetFailure("Failed to set remote " + description.type.canonicalForm() + " sdp: SessionDescription is NULL or could not be parsed.");
                return;
            }
            // Remote offers are refused here, though WebRTC accepts them in the stable state.
            if (description.type != SessionDescription.Type.ANSWER || signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure("Failed to set remote " + description.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = description;
            setSignalingState(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (!connected && localDescription != null) {
                connected = true;
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                observer.onConnectionChange(PeerConnectionState.CONNECTING);
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
                observer.onConnectionChange(PeerConnectionState.CONNECTED);
            }
        });
    }

    /**
     * A remote candidate is taken only once a remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is never parsed or stored, so a malformed one still counts as added.
        return !closed && remoteDescription != null;
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        closed = true;
        signalingThread.shutdown();
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private String buildOffer() {
        List<MediaStream> streams;
        synchronized (localStreams) {
            streams = new ArrayList<>(localStreams);
        }
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE audio\r\n")
                .append("a=msid-semantic: WMS");
        boolean sending = false;
        for (MediaStream stream : streams) {
            sdp.append(' ').append(stream.getId());
            sending |= !stream.audioTracks.isEmpty();
        }
        sdp.append("\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=setup:actpass\r\n")
                .append("a=mid:audio\r\n")
                .append(sending ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                .append("a=rtcp-mux\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\n");
        for (MediaStream stream : streams) {
            for (AudioTrack track : stream.audioTracks) {
                long ssrc = track.id().hashCode() & 0xffffffffL;
                sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }
}
