/* Stand-in for WebRTC's AudioDeviceModule (see org.webrtc.PeerConnectionFactory): the sound device. */
package org.webrtc.audio;

public interface AudioDeviceModule {
}
