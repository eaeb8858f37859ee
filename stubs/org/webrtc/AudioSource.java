package org.webrtc;

/**
 * Stand-in for WebRTC's audio source (the microphone is a device); like the real one it refuses
 * a second dispose.
 */
public class AudioSource {

    private boolean disposed;

    public void dispose() {
        if (disposed) {
            throw new IllegalStateException("MediaSource has been disposed.");
        }
        disposed = true;
    }
}
