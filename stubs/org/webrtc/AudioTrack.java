package org.webrtc;

/**
 * Stand-in for WebRTC's audio track (the microphone is a device): an id, no audio.
 */
public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
