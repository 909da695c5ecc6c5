/*
 * Stand-in for the WebRTC engine (org.webrtc), whose served Android artifact is native code that
 * cannot load on this JVM. Only the members the SDK calls; no audio is captured or sent.
 */
package org.webrtc;

public class DataChannel {
    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
