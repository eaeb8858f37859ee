package org.webrtc;

/**
 * Stand-in for WebRTC's audio track (the microphone is a device): an id and its source.
 */
public class AudioTrack extends MediaStreamTrack {

    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }
}
