/*
 * Stand-in for the WebRTC engine (org.webrtc), whose served Android artifact is native code that
 * cannot load on this JVM. Only the members the SDK calls; no audio is captured or sent.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
