/*
 * Stand-in for the WebRTC engine (org.webrtc), whose served Android artifact is native code that
 * cannot load on this JVM. Only the members the SDK calls; no audio is captured or sent.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();
}
