// Stand-in for WebRTC (org.webrtc.RtpTransceiver); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One m-section of a peer connection: the local track sent on it, if any, and a receiver whose
 * track exists from creation, as in Unified Plan. Its fields are kept by PeerConnection.
 */
public class RtpTransceiver {
    final String kind;
    final RtpReceiver receiver;
    String mid;
    MediaStreamTrack sender;
    List<String> streamIds = Collections.emptyList();
    // Protocol and formats of a rejected m-section; null while the section is in use.
    String rejected;
    String remoteDirection = "sendrecv";
    boolean receiving;

    RtpTransceiver(String kind) {
        this.kind = kind;
        String trackId = UUID.randomUUID().toString();
        // A kind other than audio or video (a data channel section, say) has no receiver and is
        // always rejected.
        receiver = kind.equals("audio") ? new RtpReceiver(new AudioTrack(trackId))
                : kind.equals("video") ? new RtpReceiver(new VideoTrack(trackId)) : null;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
