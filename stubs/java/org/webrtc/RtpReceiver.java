// Stand-in for WebRTC (org.webrtc.RtpReceiver); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** The receiving half of a transceiver; its track exists from the start, as in Unified Plan. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
