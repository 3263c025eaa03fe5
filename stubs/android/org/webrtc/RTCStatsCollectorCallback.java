/* Stand-in for WebRTC's RTCStatsCollectorCallback (see PeerConnectionFactory). */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
