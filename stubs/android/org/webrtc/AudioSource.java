/* Stand-in for WebRTC's AudioSource (see PeerConnectionFactory): the microphone, which it never opens. */
package org.webrtc;

public class AudioSource {
    private volatile boolean disposed;

    AudioSource() { }

    public void dispose() { disposed = true; }
}
