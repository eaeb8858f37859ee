package org.webrtc.audio;

import android.content.Context;

/**
 * Stand-in for WebRTC's Java audio device module (the microphone and speaker are devices): it
 * keeps the mute state and refuses use after release.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {

    private boolean microphoneMuted;
    private boolean released;

    private JavaAudioDeviceModule() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        if (released) {
            throw new IllegalStateException("AudioDeviceModule has been released");
        }
        microphoneMuted = mute;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    @Override
    public void release() {
        released = true;
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
