/* Stand-in for WebRTC's AudioTrack (see PeerConnectionFactory): no sound, only its settings. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1;

    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
