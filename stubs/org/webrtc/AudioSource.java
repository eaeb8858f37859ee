package org.webrtc;

/**
 * Stand-in for WebRTC's audio source (the microphone is a device): the constraints it was made
 * with.
 */
public class AudioSource {

    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
