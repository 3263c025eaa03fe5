/* Stand-in for WebRTC's DataChannel (see PeerConnectionFactory): a type only; no channel is opened. */
package org.webrtc;

public class DataChannel {
    private DataChannel() { }
}
