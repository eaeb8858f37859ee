package org.webrtc;

/**
 * Stand-in for WebRTC's audio source (the microphone is a device).
 */
public class AudioSource {
}
