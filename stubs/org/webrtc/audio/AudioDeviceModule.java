package org.webrtc.audio;

/**
 * Stand-in for WebRTC's audio device module (the microphone and speaker are devices).
 */
public interface AudioDeviceModule {
    void setMicrophoneMute(boolean mute);

    void release();
}
