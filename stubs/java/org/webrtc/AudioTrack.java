// Stand-in for WebRTC (org.webrtc.AudioTrack); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** An audio track. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
