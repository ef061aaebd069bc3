// Stand-in for WebRTC (org.webrtc.MediaStreamTrack); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** A local or remote track. Disabling a track keeps it negotiated, as in WebRTC. */
public abstract class MediaStreamTrack {
    final String id;
    final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** No native track is held, so there is nothing to free beyond what subclasses keep. */
    public void dispose() {
    }
}
