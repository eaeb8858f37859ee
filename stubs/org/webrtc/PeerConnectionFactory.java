/*
 * Initialisation options, factory options, the audio device module and audio constraints are all
 * ignored here, unlike WebRTC, which applies them to its native engine.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Stand-in for WebRTC's peer connection factory (the native media engine can't be loaded here).
 * Like the real one it must be initialised before a factory is built, and refuses use once
 * disposed.
 */
public class PeerConnectionFactory {

    private static volatile boolean initialized;
    private boolean disposed;

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    /**
     * The source is ignored, so this track is tied to no source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id);
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    public static class Options {
    }

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }
}
