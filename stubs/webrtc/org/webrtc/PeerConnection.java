/*
 * Stand-in for the WebRTC engine (org.webrtc), whose served Android artifact is native code that
 * cannot load on this JVM. Only the members the SDK calls; no audio is captured or sent.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Negotiates in SDP text only: an offer or answer has an m=audio section for each transceiver, with
 * its mid and direction. A remote description adds a receiving transceiver for each section it has
 * none for, and once both descriptions are set the ICE connection counts as CONNECTED.
 */
public class PeerConnection {
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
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
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public int iceCandidatePoolSize;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        default void onSignalingChange(SignalingState state) {}

        default void onIceConnectionChange(IceConnectionState state) {}

        default void onIceConnectionReceivingChange(boolean receiving) {}

        default void onIceGatheringChange(IceGatheringState state) {}

        default void onIceCandidate(IceCandidate candidate) {}

        default void onIceCandidatesRemoved(IceCandidate[] candidates) {}

        default void onAddStream(MediaStream stream) {}

        default void onRemoveStream(MediaStream stream) {}

        default void onDataChannel(DataChannel channel) {}

        default void onRenegotiationNeeded() {}

        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}

        default void onTrack(RtpTransceiver transceiver) {}

        default void onConnectionChange(PeerConnectionState state) {}
    }

    private static final Pattern SECTION = Pattern.compile("m=audio[^\\n]*\\n(?:a=mid:(\\S+)\\s*\\n)?(?:a=(\\w+))?");

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(null, init.direction, track, null);
        transceivers.add(transceiver);
        observer.onRenegotiationNeeded();
        return transceiver;
    }

    /**
     * Constraints are ignored, and the observer is called on this thread before the method
     * returns, while the real engine reads constraints such as OfferToReceiveAudio and reports on
     * its own signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp;
        synchronized (this) {
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null) transceiver.mid = String.valueOf(transceivers.indexOf(transceiver));
            }
            sdp = describe();
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription remote = remoteDescription;
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    /**
     * Only a leading v=0 is checked, and only m=audio sections with an a=mid line are read; the
     * real engine parses the whole SDP and rejects malformed text.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (description.description == null || !description.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("not an SDP text");
            return;
        }
        List<RtpTransceiver> added = new ArrayList<>();
        synchronized (this) {
            Matcher section = SECTION.matcher(description.description);
            while (section.find()) {
                String mid = section.group(1);
                if (mid == null || findByMid(mid) != null) continue;
                String direction = section.group(2);
                boolean remoteSends = "sendonly".equals(direction) || "sendrecv".equals(direction);
                RtpTransceiver transceiver = new RtpTransceiver(mid,
                        remoteSends ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : RtpTransceiver.RtpTransceiverDirection.INACTIVE,
                        null, remoteSends ? new AudioTrack("remote_audio_" + mid) : null);
                transceivers.add(transceiver);
                if (remoteSends) added.add(transceiver);
            }
            remoteDescription = description;
        }
        sdpObserver.onSetSuccess();
        for (RtpTransceiver transceiver : added) {
            observer.onTrack(transceiver);
        }
        checkConnected();
    }

    public void dispose() {
        synchronized (this) {
            transceivers.clear();
        }
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    private RtpTransceiver findByMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.mid)) return transceiver;
        }
        return null;
    }

    /**
     * The text has no ICE credentials, fingerprint or candidates, and no onIceCandidate call is
     * ever made, unlike the real engine, which gathers candidates and reports each one.
     */
    private synchronized String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null) continue;
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("a=mid:").append(transceiver.mid).append("\r\n")
                    .append("a=").append(transceiver.direction.sdp).append("\r\n");
        }
        return sdp.toString();
    }

    private void checkConnected() {
        synchronized (this) {
            if (connected || localDescription == null || remoteDescription == null) return;
            connected = true;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
}
