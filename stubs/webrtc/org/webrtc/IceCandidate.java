/*
 * Stand-in for the WebRTC engine (org.webrtc), whose served Android artifact is native code that
 * cannot load on this JVM. Only the members the SDK calls; no audio is captured or sent.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
