// Stand-in for WebRTC (org.webrtc.IceCandidate); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

/** An ICE candidate line and the m-section it belongs to. */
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
