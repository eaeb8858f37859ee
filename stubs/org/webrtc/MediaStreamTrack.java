package org.webrtc;

/**
 * Stand-in for WebRTC's media track: an id, no media.
 */
public class MediaStreamTrack {

    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
