/*
 * Stand-in for WebRTC's PeerConnection (see PeerConnectionFactory). It keeps the offer/answer
 * signalling states, writes descriptions and one host candidate per local description, reports
 * CONNECTED once both descriptions are set, hands a remote track to onAddTrack, and answers
 * getStats. No audio is carried: the levels it reports are silence.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onConnectionChange(PeerConnectionState state);
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private final Observer observer;
    private final Executor signalling;
    private final String session = UUID.randomUUID().toString().replace("-", "");
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private RTCConfiguration configuration;
    private SignalingState signalingState = SignalingState.STABLE;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private SessionDescription local, remote;
    private AudioTrack remoteTrack;
    private int version;

    PeerConnection(RTCConfiguration configuration, Observer observer, Executor signalling) {
        this.configuration = configuration;
        this.observer = observer;
        this.signalling = signalling;
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    /**
     * The configuration is stored but never read here, so ICE servers and the gathering policy
     * change nothing; WebRTC uses them when gathering candidates, and its setConfiguration returns
     * a boolean.
     */
    public synchronized void setConfiguration(RTCConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * This stub returns nothing; WebRTC's addTrack returns the RtpSender for the track.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (this) {
            if (state == PeerConnectionState.CLOSED) throw new IllegalStateException("PeerConnection closed");
            tracks.add(track);
        }
        later(observer::onRenegotiationNeeded);
    }

    /**
     * The constraints are ignored in this stub; WebRTC reads them when it builds the offer.
     */
    public void createOffer(SdpObserver result, MediaConstraints constraints) {
        later(() -> {
            String sdp = describe("offer");
            if (sdp == null) result.onCreateFailure("PeerConnection closed");
            else result.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver result, MediaConstraints constraints) {
        later(() -> {
            String sdp = signalingState() == SignalingState.HAVE_REMOTE_OFFER ? describe("answer") : null;
            if (sdp == null) result.onCreateFailure("no remote offer to answer");
            else result.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver result, SessionDescription description) {
        later(() -> {
            if (!apply(description, true)) { result.onSetFailure("wrong state for a local " + description.type); return; }
            result.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 "
                    + session.substring(0, 12) + ".local 50000 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connect();
        });
    }

    public void setRemoteDescription(SdpObserver result, SessionDescription description) {
        later(() -> {
            // Only the leading v=0 is checked here, whereas WebRTC parses the whole SDP and
            // rejects a malformed one.
            if (description.description == null || !description.description.startsWith("v=0")) {
                result.onSetFailure("invalid SDP");
                return;
            }
            AudioTrack added;
            synchronized (this) {
                if (!apply(description, false)) { result.onSetFailure("wrong state for a remote " + description.type); return; }
                added = remoteTrack == null ? remoteTrack = new AudioTrack("remoto-" + session) : null;
            }
            result.onSetSuccess();
            if (added != null) {
                observer.onAddTrack(new RtpReceiver(added), new MediaStream[]{new MediaStream("voz")});
            }
            connect();
        });
    }

    /**
     * Candidates are only stored, never used, and nothing is returned; WebRTC's addIceCandidate
     * returns whether the candidate was accepted.
     */
    public synchronized void addIceCandidate(IceCandidate candidate) {
        if (remote != null) remoteCandidates.add(candidate);
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        later(() -> {
            Map<String, RTCStats> entries = new LinkedHashMap<>();
            synchronized (this) {
                if (!tracks.isEmpty()) entries.put("source", stats("media-source"));
                if (state == PeerConnectionState.CONNECTED) entries.put("inbound", stats("inbound-rtp"));
            }
            callback.onStatsDelivered(new RTCStatsReport(entries));
        });
    }

    public synchronized void dispose() {
        state = PeerConnectionState.CLOSED;
        signalingState = SignalingState.CLOSED;
        tracks.clear();
    }

    private static RTCStats stats(String type) {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("kind", "audio");
        members.put("audioLevel", 0.0);
        return new RTCStats(type, members);
    }

    /** Callbacks never run inside the caller, as with the native engine. Closed: nothing runs. */
    private void later(Runnable task) {
        signalling.execute(() -> {
            synchronized (this) {
                if (state == PeerConnectionState.CLOSED) return;
            }
            task.run();
        });
    }

    private synchronized String describe(String kind) {
        if (state == PeerConnectionState.CLOSED) return null;
        return "v=0\r\no=- " + session + " " + (++version) + " IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n"
                + "a=setup:" + (kind.equals("offer") ? "actpass" : "active") + "\r\n"
                + "a=" + (tracks.isEmpty() ? "recvonly" : "sendrecv") + "\r\na=rtpmap:111 opus/48000/2\r\n";
    }

    /** The offer/answer state machine; false when the description doesn't fit the state. */
    private synchronized boolean apply(SessionDescription description, boolean isLocal) {
        boolean offer = description.type == SessionDescription.Type.OFFER;
        SignalingState next;
        if (signalingState == SignalingState.STABLE && offer)
            next = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        else if (!offer && signalingState == (isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER))
            next = SignalingState.STABLE;
        else return false;
        if (isLocal) local = description;
        else remote = description;
        signalingState = next;
        later(() -> observer.onSignalingChange(next));
        return true;
    }

    /** Once both sides are described and the exchange is done, the link comes up. */
    private void connect() {
        // CONNECTED is reached as soon as both descriptions are set, with no connectivity check;
        // WebRTC reaches it only after ICE checks succeed.
        synchronized (this) {
            if (local == null || remote == null || signalingState != SignalingState.STABLE
                    || state == PeerConnectionState.CONNECTED) return;
            state = PeerConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
}
