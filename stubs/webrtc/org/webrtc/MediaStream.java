/*
 * Stand-in for the WebRTC engine (org.webrtc), whose served Android artifact is native code that
 * cannot load on this JVM. Only the members the SDK calls; no audio is captured or sent.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final String id;
    public final List<AudioTrack> audioTracks = new ArrayList<>();

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }
}
