/*
 * Stand-in for the WebRTC engine (org.webrtc), whose served Android artifact is native code that
 * cannot load on this JVM. Only the members the SDK calls; no audio is captured or sent.
 */
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive");

        final String sdp;

        RtpTransceiverDirection(String sdp) {
            this.sdp = sdp;
        }
    }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    String mid;
    final RtpTransceiverDirection direction;
    private final RtpSender sender;
    private final RtpReceiver receiver;

    RtpTransceiver(String mid, RtpTransceiverDirection direction, MediaStreamTrack sent, MediaStreamTrack received) {
        this.mid = mid;
        this.direction = direction;
        this.sender = new RtpSender(sent);
        this.receiver = new RtpReceiver(received);
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    /**
     * Always audio in this stub, unlike WebRTC, which reports the transceiver's actual media type.
     */
    public MediaStreamTrack.MediaType getMediaType() {
        return MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }
}
