/*
 * Receives PeerConnection callbacks for one connection and forwards connection-state changes and
 * gathered ICE candidates to the WebRTCClient's listener, and asks the client to create an offer
 * whenever renegotiation is needed. The PeerConnection is attached after construction through
 * setPeerConnection and must be set before dispose or a renegotiation callback, since both use it
 * without a null check. The remote stream and track maps are handed out by reference and only
 * emptied here; stream and track additions are merely logged.
 */
package ru.telralor.td.call.service.network.webrtc;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.CalledByNative;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

public class PeerConnectionObserver implements PeerConnection.Observer {
    private final String className = PeerConnectionObserver.class.getSimpleName();

    private final String id;
    private final WebRTCClient client;

    /**
     * Nothing in this class adds entries; callers fill them through the getters, and close empties
     * both.
     */
    private final Map<String, MediaStream> remoteStreams;
    private final Map<String, MediaStreamTrack> remoteTracks;

    private PeerConnection peerConnection;


    PeerConnectionObserver(final String id,
                           final WebRTCClient client) {
        this.id = id;
        this.client = client;

        this.remoteStreams = new HashMap<>();
        this.remoteTracks = new HashMap<>();
    }

    /**
     * Closes the connection before clearing the maps; dispose then releases the native object,
     * after which peerConnection must not be used.
     */
    private void close() {
        peerConnection.close();
        remoteStreams.clear();
        remoteTracks.clear();
    }

    void dispose() {
        close();
        peerConnection.dispose();
    }

    PeerConnection getPeerConnection() {
        return peerConnection;
    }

    void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    Map<String, MediaStream> getRemoteStreams() {
        return remoteStreams;
    }

    Map<String, MediaStreamTrack> getRemoteTracks() {
        return remoteTracks;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    }

    @Override
    @CalledByNative("Observer")
    public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
        PeerConnection.Observer.super.onStandardizedIceConnectionChange(newState);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        // The listener is read from the client on each event, so a listener set or replaced on the
        // client later still receives updates.
        WebRTCClient.EventListener listener = client.getListener();
        if (listener != null)
            listener.onWebRTCConnectionChange(newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Null candidates are ignored, so the listener never receives null.
        if (iceCandidate == null)
            return;

        WebRTCClient.EventListener listener = client.getListener();
        if (listener != null)
            listener.onWebRTCIceCandidate(iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onAddStream] "
                + "Stream: " + stream.getId());
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onRemoveStream] "
                + "Stream: " + stream.getId());
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onRenegotiationNeeded] Called");
        // Offers are created for this observer's own connection, which must already be attached.
        client.createOffer(peerConnection);
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        Log.i("VoIPFlutterPlugin", "[" + className + ".onAddTrack] "
                + "Streams: " + mediaStreams.length);
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
    }
}
