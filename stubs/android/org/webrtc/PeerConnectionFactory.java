/*
 * Stand-in for WebRTC's PeerConnectionFactory. The served org.webrtc package is Android native code
 * that a JVM can't load, so the voice engine is replaced by plain Java: no microphone, speaker or
 * network transport, only what VoiceCall drives (signalling states, descriptions, candidates,
 * connection state, remote track, stats). Its callbacks arrive on one signalling thread.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private final ExecutorService signalling = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-señalización");
        thread.setDaemon(true);
        return thread;
    });

    private PeerConnectionFactory() { }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer, signalling);
    }

    public static class InitializationOptions {
        private InitializationOptions() { }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public Builder setAudioDeviceModule(AudioDeviceModule audio) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }
}
