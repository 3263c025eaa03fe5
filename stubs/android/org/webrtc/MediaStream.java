/* Stand-in for WebRTC's MediaStream (see PeerConnectionFactory): the stream a remote track belongs to. */
package org.webrtc;

public class MediaStream {
    final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
