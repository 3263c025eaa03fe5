/*
 * Stand-in for WebRTC's JavaAudioDeviceModule (see org.webrtc.PeerConnectionFactory). A JVM has no
 * phone microphone or speaker: the module keeps the options it was built with and opens nothing.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    private final boolean echoCanceler;
    private final boolean noiseSuppressor;

    private JavaAudioDeviceModule(Builder builder) {
        echoCanceler = builder.echoCanceler;
        noiseSuppressor = builder.noiseSuppressor;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private boolean echoCanceler;
        private boolean noiseSuppressor;

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            echoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            noiseSuppressor = use;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
