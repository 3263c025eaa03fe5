/* Stand-in for WebRTC's SdpObserver (see PeerConnectionFactory): results of offers and answers. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
