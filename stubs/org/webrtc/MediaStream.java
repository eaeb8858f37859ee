/*
 * Holds audio tracks only; dispose drops them, whereas WebRTC's disposes each track.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's media stream: an id and its audio tracks.
 */
public class MediaStream {

    public final List<AudioTrack> audioTracks = new ArrayList<>();
    private final String id;
    private boolean disposed;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        if (disposed) {
            throw new IllegalStateException("MediaStream has been disposed.");
        }
        return audioTracks.add(track);
    }

    public void dispose() {
        if (disposed) {
            throw new IllegalStateException("MediaStream has been disposed.");
        }
        disposed = true;
        audioTracks.clear();
    }
}
