package org.webrtc.audio;

import android.content.Context;

/**
 * Stand-in for WebRTC's Java audio device module (the microphone and speaker are devices): it
 * moves no audio, and like the real one refuses use after release.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {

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
